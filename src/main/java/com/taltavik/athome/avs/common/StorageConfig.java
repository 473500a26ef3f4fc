package com.taltavik.athome.avs.common;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Storage Configuration
 * 
 */
public class StorageConfig {

    /** file list */
    public static List<String> recordedFiles = new ArrayList<String>();

    /** file count */
    public static int fileCount = 0;

    /** error count */
    public static int errorCount = 0;

    /** record directory */
    public static String recordDir = Environment
            .getExternalStorageDirectory().getPath()
            + "/AtHome.Recorded.Files";

    /** base directory */
    private static String baseDir = Environment
            .getExternalStorageDirectory().getPath()
            + "/Android/data/com.taltavik.athome.avs";

    /** apk directory */
    public static String apkDir = baseDir + File.separator + "files/.apk";

}
