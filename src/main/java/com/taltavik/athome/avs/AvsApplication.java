/*
 * Sets up the process when it starts. It stores the application context for static access and
 * configures file logging once. On pre-N devices it adds a tiny overlay window. It keeps a global
 * foreground/background flag by counting started activities, and installs a crash handler. The
 * context must be stored before initLog runs, because the log path is derived from it.
 */
package com.taltavik.athome.avs;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.taltavik.athome.avs.util.CrashReporter;
import com.taltavik.athome.avs.util.DeviceUtil;

import java.io.File;

@SuppressLint("NewApi")
public class AvsApplication extends MultiDexApplication {

	/**
	 * Set first thing in onCreate; static readers such as initLog and CrashReporter get null if
	 * they run before that.
	 */
	private static Context appContext;
	public static int backgroundState = 0;// 0:in foreground;1:in background
	private Logger logger;
	/**
	 * Counts activities between onStart and onStop; only a move between 0 and 1 changes
	 * backgroundState.
	 */
	private int startedActivityCount = 0;
	private static boolean logInitialized = false;


	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		initLog();
		logger = Logger.getLogger("AvsApplication");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			addOverlayView();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			registerLifecycleCallbacks();
		}
		// Only the thread running onCreate gets this handler; CrashReporter passes each error on
		// to the default handler after recording it.
		Thread.currentThread().setUncaughtExceptionHandler(
				new CrashReporter());
	}

	private void addOverlayView() {
		View view = new View(this);
		// One density-independent pixel in raw pixels, e.g. density 2.0 gives a 2×2 window; alpha
		// 2 of 255 makes it nearly invisible.
		int size = (int) (1 * getResources().getDisplayMetrics().density);
		view.setBackgroundColor(Color.argb(2, 255, 255, 255));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				size, size, WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 0;
		wm.addView(view, params);
	}

	private void registerLifecycleCallbacks() {
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
				startedActivityCount--;
				if (startedActivityCount == 0) {
					backgroundState = 1;
					logger.info("avs background");
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// A new activity is normally started before the previous one is stopped, so moving
				// between screens takes the count 1→2→1 and leaves the flag alone; only the last
				// stop reaches 0.
				startedActivityCount++;
				if (startedActivityCount == 1) {
					backgroundState = 0;
					logger.info("avs foreground");
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
		});
	}


	private static void initLog() {
		Log.i("AvsApplication", "to init log4j,has init?"+logInitialized);
		// The static flag makes repeat calls do nothing; it is set even when configure() throws,
		// so a failed setup is not retried.
		if (!logInitialized) {
			LogConfigurator configurator = new LogConfigurator();
			try {
				// Writes DEBUG and above to <storage path>/log/avs.log, rolling at 10 × 1024 ×
				// 1024 = 10,485,760 bytes with no backup files kept.
				configurator
						.setFileName(DeviceUtil.getStoragePath(getAppContext())
								+ File.separator + "log/avs.log");
				configurator.setMaxBackupSize(0);
				configurator.setRootLevel(Level.DEBUG);
				configurator.setFilePattern("%d - [%p::%c::%t(%F:%L)] - %m%n");
				configurator.setMaxFileSize(1024 * 1024 * 10L);
				configurator.configure();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			logInitialized = true;
		}
	}
}
