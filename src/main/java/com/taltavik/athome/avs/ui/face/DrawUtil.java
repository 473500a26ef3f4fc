/*
 * Static helpers over the face DataSource. updateDataSource rebuilds a process-wide cache mapping
 * personId to User and attaches each user's head image path, <cacheDir>/<personId>.jpg, when that
 * file exists. getNameFromPersonId reads only this cache, so it returns "" until updateDataSource
 * has run. clearDb deletes the cached images, empties the map and clears the table. Also provides
 * a check for CJK characters in a string.
 */
package com.taltavik.athome.avs.ui.face;

import com.taltavik.athome.avs.AvsApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawUtil {
	/**
	 * Keyed by the numeric personId; Integer.valueOf throws NumberFormatException for an id that
	 * is not a number.
	 */
	private static Map<Integer, User> userMap = new HashMap<Integer, User>();
	private static List<User> userList = new ArrayList<User>();

	public static void clearDb() {
		DataSource dataSource = new DataSource(AvsApplication.getInstance());
		List<User> queryUser = dataSource.getAllUser();
		for (int i = 0; i < queryUser.size(); i++) {
			String head = AvsApplication.getInstance()
					.getCacheDir()
					.getPath()
					.toString()
					+ "/"
					+ queryUser.get(i).getPersonId() + ".jpg";
			File file = new File(head);
			if (file.exists()) {
				file.delete();
			}
		}
		userMap.clear();
		dataSource.clearTable();
	}

	public static String getNameFromPersonId(int person_id) {
		// Non-positive ids and ids missing from the cache both give "".
		if ((person_id <= 0) || (!userMap.containsKey(Integer.valueOf(person_id)))) {
			return "";
		}

		return userMap.get(Integer.valueOf(person_id)).getName();
	}



	public static User getUserById(String personId) {
		// Queries the database each time and bypasses the cache.
		DataSource dataSource = new DataSource(AvsApplication.getInstance());
		return dataSource.getUserByPersonId(personId);
	}

	private static final boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		// Counts CJK ideographs and also general punctuation, CJK symbols, and halfwidth or
		// fullwidth forms, so an em dash or a fullwidth comma also returns true.
		if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
				|| (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
				|| (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
				|| (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
				|| (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
				|| (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS))
			return true;
		return false;
	}

	// 判断一个字符串是否含有中文
	public final static boolean isChinese(String str) {
		// Stops at the first match; an empty string returns false.
		char[] chars = str.toCharArray();
		boolean isGB2312 = false;
		for (int i = 0; i < chars.length; i++) {
			boolean ischinese = isChinese(chars[i]);
			if (ischinese) {
				isGB2312 = true;
				break;
			}
		}
		return isGB2312;
	}

	//人脸库数据更新到相册的datasource
	public static List<User> updateDataSource() {
		long start = System.currentTimeMillis();
		List<User> datas;
		DataSource dataSource = new DataSource(AvsApplication.getInstance());
		userMap.clear();
		userList.clear();
		datas = dataSource.getAllUser();
		// userList is replaced by the list from DataSource, so the clear() above only emptied the
		// previous list.
		userList = datas;
		for (int i = 0; i < userList.size(); i++) {
			String head = AvsApplication.getInstance().getCacheDir().getPath().toString() + "/" + userList.get(i).getPersonId() + ".jpg";
			File file = new File(head);
			if (file.exists()) {
				userList.get(i).setHead(head);
			}
			userMap.put(Integer.valueOf(userList.get(i).getPersonId()), userList.get(i));
		}
		long end = System.currentTimeMillis();
		String msg = " update sql cost: "+(end-start);
		return userList;
	}
}
