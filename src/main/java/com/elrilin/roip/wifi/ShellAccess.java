/*
 * The shell user's way to the activity manager: a process started through app_process has no app
 * record, so it can neither register receivers through a Context nor resolve content providers
 * through a ContentResolver. listen registers an IIntentReceiver directly, and callProvider calls
 * a provider the way the shell's content command does. Methods whose form changed between API
 * levels are found by name through reflection.
 */
package com.elrilin.roip.wifi;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;

final class ShellAccess {
    private ShellAccess() {
    }

    private static Object activityManager() {
        return Build.VERSION.SDK_INT <= 25
                ? ActivityManagerNative.getDefault()
                : ActivityManager.getService();
    }

    private static Method method(Object target, String name) throws NoSuchMethodException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Broadcasts arrive on a binder thread. Parameters are filled by type: no caller thread, the
     * op package as the first String, a receiver id as the third String from API 31 (the others
     * null), user 0 as the first int and the flags as the second. The sticky broadcast handed
     * over at registration is dropped: it predates the caller's request.
     */
    static AutoCloseable listen(Context context, BroadcastReceiver receiver,
            IntentFilter filter) throws Exception {
        IIntentReceiver binder = new IIntentReceiver.Stub() {
            @Override
            public void performReceive(Intent intent, int resultCode, String data, Bundle extras,
                    boolean ordered, boolean sticky, int sendingUser) {
                if (!sticky) {
                    receiver.onReceive(context, intent);
                }
            }
        };
        Object manager = activityManager();
        Method register = method(manager, Build.VERSION.SDK_INT >= 30
                ? "registerReceiverWithFeature" : "registerReceiver");
        Class<?>[] types = register.getParameterTypes();
        Object[] values = new Object[types.length];
        int strings = 0;
        int ints = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String.class) {
                values[i] = strings == 0 ? context.getOpPackageName()
                        : strings == 2 && Build.VERSION.SDK_INT >= 31
                        ? receiver.getClass().getName() + "@" + System.identityHashCode(receiver)
                        : null;
                strings++;
            } else if (types[i] == int.class) {
                values[i] = ints == 0 ? 0
                        : Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_EXPORTED : 0;
                ints++;
            } else if (types[i] == IIntentReceiver.class) {
                values[i] = binder;
            } else if (types[i] == IntentFilter.class) {
                values[i] = filter;
            }
        }
        register.invoke(manager, values);
        return () -> method(manager, "unregisterReceiver").invoke(manager, binder);
    }

    /**
     * Uses the API 28-and-earlier forms of getContentProviderExternal and IContentProvider.call.
     * Returns null when no provider answers.
     */
    static Bundle callProvider(String authority, String method, Bundle extras) throws Exception {
        Object manager = activityManager();
        IBinder token = new Binder();
        Object holder = method(manager, "getContentProviderExternal")
                .invoke(manager, authority, 0, token);
        try {
            Object provider = holder == null
                    ? null : holder.getClass().getField("provider").get(holder);
            if (provider == null) {
                return null;
            }
            return (Bundle) provider.getClass()
                    .getMethod("call", String.class, String.class, String.class, Bundle.class)
                    .invoke(provider, "com.android.shell", method, null, extras);
        } finally {
            method(manager, "removeContentProviderExternal").invoke(manager, authority, token);
        }
    }
}
