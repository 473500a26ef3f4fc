/*
 * Helpers for the update flow: choosing a download directory, launching the system installer for
 * an APK, and ending the process shortly afterwards. getStorageDir picks StorageConfig.apkDir when
 * the SD card is mounted, creating it if needed, and otherwise the internal files directory. Both
 * results end with a separator, so callers can append getApkFileName directly.
 */
package com.taltavik.athome.avs.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.taltavik.athome.avs.util.CommonUtil;

import java.io.File;

public class UpdateUtils {

    /** apk file name */
    public static String apkFileName = "AVSAndroid.apk";

    /** schedule exit */
    public static void scheduleExit(Context context) {
        // Binding to the main looper makes the exit run on the UI thread whichever thread calls
        // this.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // killProcess is only a fallback for when System.exit throws.
                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }
        }, 500);
    }

    /** install apk */
    public static void installApk(Activity activity, File apk) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This MIME type routes the intent to the package installer.
        intent.setDataAndType(Uri.fromFile(apk),
                "application/vnd.android.package-archive");
        try {
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            // A missing handler is only logged, and callers still schedule the exit.
            e.printStackTrace();
        }
    }

    /** get storage dir */
    public static String getStorageDir(Context context) {
        String storageDirectory = "";
        if (CommonUtil.isSdCardMounted()) {
            storageDirectory = StorageConfig.apkDir;
            File file = new File(storageDirectory);

            if (!file.exists()) {
                file.mkdirs();
            }

            // The trailing separator lets callers append the file name without adding one.
            storageDirectory = storageDirectory + File.separator;
        } else {
            storageDirectory = context.getFilesDir() + File.separator;

        }

        return storageDirectory;
    }

    /** return apk file name */
    public static String getApkFileName() {
        return apkFileName;
    }
}
