/*
 * Stand-in for Bugly's crash reporting, which is not served as a jar: crashes of the thread that
 * initialises it go to the registered callback and then on to the previous handler; caught
 * exceptions are logged instead of uploaded.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CrashReport {

	public static class CrashHandleCallback {
		public Map<String, String> onCrashHandleStart(int crashType, String errorType,
				String errorMessage, String errorStack) {
			return null;
		}
	}

	public static class UserStrategy {
		private CrashHandleCallback callback;

		public UserStrategy(Context context) {
		}

		public void setCrashHandleCallback(CrashHandleCallback callback) {
			this.callback = callback;
		}
	}

	public static void initCrashReport(Context context, String appId, boolean debug, final UserStrategy strategy) {
		final Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				if (strategy != null && strategy.callback != null) {
					strategy.callback.onCrashHandleStart(0, e.getClass().getName(), e.getMessage(),
							Log.getStackTraceString(e));
				}
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}

	public static void postCatchedException(Throwable e) {
		Log.w("CrashReport", "caught exception", e);
	}
}
