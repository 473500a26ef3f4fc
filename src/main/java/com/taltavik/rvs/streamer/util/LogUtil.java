package com.taltavik.rvs.streamer.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's run log: timestamped lines in log/ich_run_0.log to ich_run_14.log under the storage
 * folder that Streamer.init is given. A file that reaches MAX_FILE_SIZE hands on to the next one,
 * and the 15th wraps to the first. Thread-safe, and never throws.
 */
public class LogUtil {
	private static final String TAG = "RvsLog";
	private static final int FILE_COUNT = 15;
	private static final long MAX_FILE_SIZE = 1024 * 1024;
	private static File logDir;
	private static int fileIndex;

	/** Carries on in the newest of the files already there, so a restart overwrites none. */
	public static synchronized void setLogDir(String storageDir) {
		logDir = storageDir == null ? null : new File(storageDir, "log");
		fileIndex = 0;
		long newest = -1;
		for (int i = 0; logDir != null && i < FILE_COUNT; i++) {
			File file = new File(logDir, "ich_run_" + i + ".log");
			if (file.exists() && file.lastModified() > newest) {
				newest = file.lastModified();
				fileIndex = i;
			}
		}
	}

	public static synchronized void writeLog(String msg) {
		Log.i(TAG, String.valueOf(msg));
		if (logDir == null) {
			return;
		}
		try {
			logDir.mkdirs();
			File file = new File(logDir, "ich_run_" + fileIndex + ".log");
			if (file.length() >= MAX_FILE_SIZE) {
				fileIndex = (fileIndex + 1) % FILE_COUNT;
				file = new File(logDir, "ich_run_" + fileIndex + ".log");
				file.delete();
			}
			FileWriter writer = new FileWriter(file, true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
					+ " " + msg + "\n");
			writer.close();
		} catch (Exception e) {
			Log.w(TAG, "writeLog failed: " + e);
		}
	}
}
