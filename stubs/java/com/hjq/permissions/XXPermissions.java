/*
 * Stand-in for XXPermissions (com.hjq.permissions, served only by JitPack): asks for permissions,
 * including the special overlay permission, and answers through OnPermissionCallback. What is
 * granted already is answered at once; the overlay permission opens the system page that grants
 * it; other permissions go to the system's runtime request.
 */
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {

    private final Context context;
    private final List<String> permissions = new ArrayList<String>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        for (String name : names) {
            if (!permissions.contains(name)) {
                permissions.add(name);
            }
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<String>();
        List<String> missing = new ArrayList<String>();
        for (String name : permissions) {
            if (isGranted(name)) {
                granted.add(name);
            } else {
                missing.add(name);
            }
        }
        if (!granted.isEmpty() && callback != null) {
            callback.onGranted(granted, missing.isEmpty());
        }
        List<String> runtime = new ArrayList<String>();
        for (String name : missing) {
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(name)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } else {
                runtime.add(name);
            }
        }
        // This stub only starts the system request, and nothing later reports its outcome, so
        // onDenied is never called. XXPermissions itself reports the result of the system dialog
        // to the callback through onGranted or onDenied.
        if (!runtime.isEmpty() && context instanceof Activity && Build.VERSION.SDK_INT >= 23) {
            ((Activity) context).requestPermissions(runtime.toArray(new String[0]), 1025);
        }
    }

    private boolean isGranted(String name) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(name)) {
            return Settings.canDrawOverlays(context);
        }
        return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }
}
