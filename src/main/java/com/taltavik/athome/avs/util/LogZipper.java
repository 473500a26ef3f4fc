/*
 * Bundles chosen log files into a zip and offers it for sending by email. Callers get the single
 * instance and register file names with addFile. They then call zipLogs to write log.zip from the
 * log folder, and then sendLogByEmail, which relies on the hasNoFiles flag zipLogs leaves behind.
 * The chosen names live in the singleton, so they build up across calls and are not cleared here.
 */
package com.taltavik.athome.avs.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.taltavik.athome.avs.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogZipper {

    private static LogZipper instance;
    /**
     * Keyed and valued by bare file name; a file is zipped only if its name is a key, whatever
     * directory it was added from.
     */
    Map<String,String> fileNames = new HashMap<String, String>();
    Activity activity;
    String logDir;
    Handler handler;
    private LogZipper(Activity activity, String logDir, Handler handler){
        this.activity = activity;
        this.logDir = logDir;
        this.handler = handler;
    }

    /**
     * One instance for the life of the process; each call hands it that call's arguments.
     */
    public static LogZipper getInstance(Activity activity, String logDir, Handler handler){
        if (instance == null) {
            instance = new LogZipper(activity, logDir, handler);
        }
        // the screen that asks now gets the answers, not the first one (which may be gone)
        instance.activity = activity;
        instance.logDir = logDir;
        instance.handler = handler;
        return instance;
    }

    public void addFile(String path) {
        File f = new File(path);
        fileNames.put(f.getName(), f.getName());
        Log.i("ZipUtil", "path:"+fileNames.get(f.getName()));
    }

    /**
     * Set only when the log folder is missing or empty, and reset at the start of each zipLogs, so
     * it reflects the latest run.
     */
    boolean hasNoFiles;
    public void zipLogs() throws IOException {
        File zipFile = new File(logDir+"/log.zip");
        File logFile = new File(logDir+"/log");
        hasNoFiles = false;
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));

        try {
            addToZip(zos, logFile, "");
        } finally {
            zos.close();
        }
    }

    private void addToZip(ZipOutputStream zos, File file, String parentDir) throws IOException {
        FileInputStream in = null;
        if (!file.isDirectory()) {
            byte[] buffer = new byte[1024 * 4];
            in = new FileInputStream(file);
            try {
                zos.putNextEntry(new ZipEntry(parentDir
                        + file.getName()));
                int len;
                while ((len = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
            } finally {
                in.close();
            }
        } else {
            File[] files = file.listFiles();
            // A missing folder (null) or an empty one sends message 1 and sets the flag. If files
            // exist but none were added, no message is sent and the zip gets no entries.
            if (files == null || files.length == 0) {
                handler.sendEmptyMessage(1);
                hasNoFiles = true;
                return;
            }
            for (int i = 0; i < files.length; i++) {
                // Subfolders are filtered by name too, so a subfolder's own name must have been
                // added before any of its files can be reached.
                if (files[i].getName().equals(fileNames.get(files[i].getName()))) {
                    Log.i("ZipUtil", "zipFileOrDirectorys:" + files[i].getName());
                    addToZip(zos, files[i],
                            parentDir + file.getName() + "/");
                }
            }
        }
    }

    public void sendLogByEmail(){
        if (!hasNoFiles) {

            String[] emailReciver = new String[]{"support@vendor.example"};
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
            intent.putExtra(Intent.EXTRA_SUBJECT, "avslog");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logDir + "/log.zip"));
            intent.setType("application/x-zip-compressed");

            activity.startActivity(Intent.createChooser(intent,
                    activity.getResources().getString(R.string.select_email_app)));
        }

    }
}
