/*
 * Static process helpers used by both sides: two scans of ActivityManager's running-process list
 * that match an exact process name, a pid stored in and read from a .pid file in the app's files
 * directory, and an explicit launch of LoadingActivity. The ActivityManager is fetched lazily from
 * AvsApplication's context and cached in a static field, so each process holds its own copy.
 */
package com.taltavik.athome.avs.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taltavik.athome.avs.AvsApplication;
import com.taltavik.athome.avs.util.DeviceUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class ProcessHelper {

    private static ActivityManager activityManager;

    /**
     * Matches only a process whose name is exactly the package name, so the :daemon process does
     * not count; a null list from the system is treated as not running.
     */
    public static boolean isAvsRunning() {
        String packageName = "com.taltavik.athome.avs";
        if (activityManager == null) {
            activityManager = (ActivityManager) AvsApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName != null && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * writeInt stores the pid as 4 big-endian bytes and FileOutputStream replaces any earlier
     * file; failures are only printed.
     */
    public static void savePid(int pid) {
        Log.i("AppServiceTool", "save pid:" + pid);
        File pidFile = new File(DeviceUtil.getFilesDirPath(AvsApplication.getAppContext()) + File.separator + ".pid");
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(pidFile));
            try {
                dos.writeInt(pid);
            } finally {
                dos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the file is missing, shorter than 4 bytes or unreadable, and callers treat 0
     * as no pid.
     */
    public static int readPid() {
        File pidFile = new File(DeviceUtil.getFilesDirPath(AvsApplication.getAppContext()) + File.separator + ".pid");
        int pid = 0;
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(pidFile));
            try {
                pid = dis.readInt();
            } finally {
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }


    /**
     * The same scan as isAvsRunning, but for the name with the :daemon suffix.
     */
    public static boolean isDaemonRunning() {
        String processName = "com.taltavik.athome.avs:daemon";
        if (activityManager == null) {
            activityManager = (ActivityManager) AvsApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName != null && appProcess.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a service context, and CLEAR_TOP brings an
     * existing LoadingActivity forward by finishing the activities above it.
     */
    public static void launchAvs(Context context) {
        ComponentName componentName = new ComponentName("com.taltavik.athome.avs", "com.taltavik.athome.avs.ui.activity.LoadingActivity");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(componentName);
        context.startActivity(intent);
    }
}
