/*
 * Handles uncaught exceptions. It prints the trace, writes the exception's toString text to a
 * timestamped file in the log folder under the storage path, and then passes the error to the
 * default handler.
 */
package com.taltavik.athome.avs.util;

import com.taltavik.athome.avs.AvsApplication;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private static String timestampFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	public static void writeLogFile(String fileContent) {
		// The file name is the current time as yyyyMMdd_HHmmss plus ".log". The first line repeats
		// a timestamp taken moments later, so the two can differ by a second. Any write failure is
		// printed and swallowed.
		File fileExpCrash = new File(DeviceUtil.getStoragePath(AvsApplication.getAppContext())+ "/log", timestampFileName() + ".log");
		PrintStream ps = null;
		try {
			ps = new PrintStream(fileExpCrash, "utf-8");
			ps.print(timestampFileName() + "\n");
			ps.print(fileContent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (ex != null) {
			ex.printStackTrace();
			writeLogFile(ex.toString());
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
		}
	}
}
