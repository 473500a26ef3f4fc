/*
 * Answers device questions for the rest of the app: where to store files, which API level and
 * features are present, memory figures, camera preview sizes and the app's uid. When primary
 * storage isn't mounted, getStoragePath falls back to findExternalVolumePath, a reflective lookup
 * of storage volumes. Failures in the lookups are caught and turned into defaults such as null,
 * -1, an empty string, 0 or false.
 */
package com.taltavik.athome.avs.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.taltavik.athome.avs.common.StorageConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 获取设备相关信息：存储路径、系统版本等
 */
public class DeviceUtil {
	/**
	 * Uses the internal files dir, or the external "taltavik" dir when getFilesDir() gives null.
	 */
	public static String getFilesDirPath(Context context) {
		File f = context.getFilesDir();
		String result = null;
		if (f != null) {
			result = f.getAbsolutePath();
		} else {
			result = context.getExternalFilesDir("taltavik").getAbsolutePath();
		}
		return result;
	}

	/**
	 * Picks the first usable place, in this order: the mounted primary storage
	 * (StorageConfig.recordDir); the first nonempty volume plus "/streamer_<package>"; the
	 * internal files dir; the external "taltavik" dir. Only the volume case gets the suffix.
	 */
	public static String getStoragePath(Context context) {
		String result = null;
		String suffix = "/streamer_" + context.getPackageName();
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			result = StorageConfig.recordDir;
		} else {
			String extendSdcardPath = findExternalVolumePath(context);
			if (extendSdcardPath != null)
				result = extendSdcardPath + suffix;
			else {
				File f = context.getFilesDir();
				if (f != null) {
					result = f.getAbsolutePath();
				} else {
					result = context.getExternalFilesDir("taltavik")
							.getAbsolutePath();
				}
			}
		}
		return result;
	}

	public static boolean isGingerbreadOrBelow() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	public static boolean isJellyBeanOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** MediaCodec's encoder API, which the hard codec uses, came with Jelly Bean. */
	public static boolean isCodecSwitchSupported() {
		return isJellyBeanOrAbove();
	}

	public static boolean hasBluetoothLe(Context context) {
		boolean hasBle = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
		// Needs both the BLE system feature and API 18 or above; either one alone gives false.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && hasBle) ? true : false;
	}

	// 通过隐藏接口 getVolumePaths 查找第一个存在且容量不为 0 的存储卷
	@SuppressLint("NewApi")
	private static String findExternalVolumePath(Context context) {
		// On API 10 and below this returns null at once. Otherwise it calls the hidden
		// StorageManager method and returns the first path that is nonempty, exists and reports a
		// nonzero total size. Any reflection or StatFs failure is printed and yields null.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return null;
		}
		StorageManager storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		try {
			Method getVolumePaths = StorageManager.class
					.getDeclaredMethod("getVolumePaths");
			// The method is not public API, so access has to be forced; if it is absent, the
			// exception is caught below.
			getVolumePaths.setAccessible(true);
			Object result = getVolumePaths.invoke(storageManager);
			if (result != null && result instanceof String[]) {
				for (String path : (String[]) result) {
					if (!TextUtils.isEmpty(path) && new File(path).exists()) {
						StatFs stat = new StatFs(path);
						if (stat.getBlockCount() * stat.getBlockSize() != 0) {
							return path;
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isHuaweiDevice() {
		try {
			// build.prop is read first, so if it can't be read the result is false even when the
			// model would match. Otherwise the result is true when model or manufacturer contains
			// the lower-case vendor name, or when the vendor UI version property is set.
			BuildProp prop = BuildProp.getInstance();
			String model = Build.MODEL;
			String manufacturer = Build.MANUFACTURER;
			if (model.toLowerCase().contains("huawei")
					|| manufacturer.toLowerCase().contains("huawei")
					|| prop.getProperty("ro.build.version.emui", null) != null)
				return true;
			return false;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * 获取当前可用内存
	 */
	public static long getAvailableMemory(Context context) {
		// Gives the system-wide available memory in bytes from ActivityManager, or -1 if the
		// service or call fails.
		long result = -1;
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			result = mi.availMem;
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	/**
	 * 获取内存使用情况
	 */
	public static String getMemoryInfoString(Context context) {
		String result = "";
		try {
			// These are figures for this process's Java heap, not the device, each formatted by
			// Formatter.formatFileSize; any failure yields an empty string.
			Runtime info = Runtime.getRuntime();

			result = "Total:" + Formatter.formatFileSize(context, info.totalMemory())
					+ ",Free:" + Formatter.formatFileSize(context, info.freeMemory())
					+ ",Max:" + Formatter.formatFileSize(context, info.maxMemory());
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	public static StringBuilder getPreviewSizesString(Camera.Parameters params) {
		StringBuilder sb = new StringBuilder();
		// Produces e.g. "640x480,320x240": a comma goes before every size but the first, and an
		// empty list gives an empty builder.
		for (Camera.Size s : params.getSupportedPreviewSizes()) {
			if (sb.length() != 0)
				sb.append(",");
			sb.append(s.width).append('x').append(s.height);
		}
		return sb;
	}


	public static int getAppUid(Context context) {
		// Returns 0 when the package can't be found.
		int uid = 0;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0);
			uid = ai.uid;
		} catch (PackageManager.NameNotFoundException e) {
			uid = 0;
		}
		return uid;
	}
}
