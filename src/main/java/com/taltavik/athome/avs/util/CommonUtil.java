/*
 * Static helpers for blank checks, app version lookup and formatting, building the upgrade-check
 * URL, UTF-8 decoding and checking external storage. getCheckUpgradeUrl chains getVersionName,
 * formatVersionCode and getUpdateServer into one query string.
 */
package com.taltavik.athome.avs.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.taltavik.athome.avs.R;
import com.taltavik.rvs.streamer.util.AppUtil;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

public class CommonUtil {
	static char[] chineseDigits = new char[] { '零', '一', '二', '三', '四', '五', '六',
			'七', '八', '九', '十' };
	static char[] chineseCapitalDigits = new char[] { '零', '壹', '貳', '叁', '肆',
			'伍', '陸', '柒', '捌', '玖', '拾' };

	/**
	 * Blank means null, empty, one full-width space, one ASCII space or the literal text "null";
	 * two spaces or a tab count as not blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.equals("") || str.equals("\u3000")
				|| str.equals(" ") || str.equals("null");

	}

	/**
	 * 判断字符串是否不为空
	 * 
	 */
	public static boolean isNotBlank(String str) {
		return !(str == null || str.equals("") || str.equals("\u3000")
				|| str.equals(" ") || str.equals("null"));

	}

	public static String getVersionName(Context context) {
		// A null context returns null with no lookup; if the package lookup fails, the version
		// string resource is used instead.
		String versionName = null;
		try {
			versionName = context == null ? null : context
					.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			versionName = context.getString(R.string.version);
		}
		return versionName;
	}

	/**
	 * 格式化版本号
	 */
	public static String formatVersionCode(String versionName) {
		String versionCode = "";
		if (TextUtils.isEmpty(versionName)) {
			return null;
		}
		if (versionName.contains(".")) {
			String[] versionNumbers = versionName.split("\\.");
			versionCode += "0x";
			for (int j = 0; j < versionNumbers.length; j++) {
				if (versionNumbers[j].length() == 1) {
					versionCode += ("0" + versionNumbers[j]);
				} else {
					versionCode += versionNumbers[j];
				}
			}
			if (versionNumbers.length == 3) {
				versionCode += "00";
			} else if (versionNumbers.length == 4) {
			} else {
				Log.w("CommonUtil", "Version number is wrong !!");
			}
		}
		return versionCode;
	}

	/** The update server's address, unless the setting avs.update.server (a system property) names another. */
	public static final String UPDATE_SERVER = "https://update.vendor.example/athomeversion/";

	public static String getUpdateServer() {
		return System.getProperty("avs.update.server", UPDATE_SERVER);
	}

	/**
	 * 该方法生成检测app升级文件的url
	 * 
	 */
	public static String getCheckUpgradeUrl(Context context, String cid) {
		if (TextUtils.isEmpty(cid)) {
			Log.w("CommonUtil","getCheckUpgradeVersionUrl()------>cid="+cid);
			return null;
		}
		// {4} puts the update server first, giving <server>ckversion.php?v=…&lan=…&app=21&cid=…;
		// an empty or null cid returns null before anything is looked up.
		return MessageFormat
				.format("{4}ckversion.php?v={0}&lan={1}&app={2}&cid={3}",
						formatVersionCode(getVersionName(context)),
						AppUtil.getDefaultRvsLanguage(), "21",
						cid, getUpdateServer());
	}

	public static String decodeUtf8(byte[] data) {
		String result = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch path does not
			// occur in practice.
			result = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

}
