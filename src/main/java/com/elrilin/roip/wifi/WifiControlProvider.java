/*
 * The admin app's control provider. The shell calls it on API 28 and earlier with "wifi-" plus a
 * command that WifiBridge.executeForApplication knows, and the request text under "request"; the
 * JSON answer comes back under "result".
 */
package com.elrilin.roip.wifi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class WifiControlProvider extends ContentProvider {
    private static final List<String> COMMANDS = Arrays.asList(
            "scan", "scan-v4", "scan-v5", "connect", "connect-v4", "connect-v5");

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (method == null || !method.startsWith("wifi-")
                || !COMMANDS.contains(method.substring(5))) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        result.putString("result", WifiBridge.executeForApplication(getContext(),
                method.substring(5), extras == null ? null : extras.getString("request")));
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
