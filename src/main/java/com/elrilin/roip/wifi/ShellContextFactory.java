/*
 * Makes the Context that the command-line backend works through on API 29 and later. The shell
 * process has only the framework's system context, whose op package is "android", so a package
 * context made from it would attribute Wi-Fi and app-op calls to the wrong package. This builds an
 * application context for the named package on the given ActivityThread instead, so that its
 * package and op package both name that package.
 */
package com.elrilin.roip.wifi;

import android.app.ActivityThread;
import android.app.LoadedApk;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.CompatibilityInfo;

import java.lang.reflect.Method;

final class ShellContextFactory {
    private ShellContextFactory() {
    }

    /**
     * The package is looked up in base's user, which the caller has already checked is user 0.
     * ContextImpl is package-private, so its factory is reached by reflection.
     */
    static Context create(Context base, Object activityThread, Class<?> threadClass,
            String packageName) throws Exception {
        ApplicationInfo info = base.getPackageManager().getApplicationInfo(packageName, 0);
        LoadedApk apk = ((ActivityThread) activityThread).getPackageInfoNoCheck(
                info, CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO);
        Method factory = Class.forName("android.app.ContextImpl")
                .getDeclaredMethod("createAppContext", threadClass, LoadedApk.class);
        factory.setAccessible(true);
        return (Context) factory.invoke(null, activityThread, apk);
    }
}
