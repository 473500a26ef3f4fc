/*
 * Answers remote file commands on the streamer's cache directory. Type 6 describes the root, type
 * 4 lists one directory level and type 5 deletes one file. The single instance registers itself as
 * the streamer's file-manager listener when it is built, and keeps the Streamer and its Command.
 * onCustomCommandListener picks a query method by type; that method builds JSON with the key
 * constants, and the text is sent back to the caller's remote ID through sendCustomData. Remote
 * paths are appended to the cache path and checked by isInRootPath before anything is listed or
 * deleted.
 */
package com.taltavik.rvs.streamer;

import com.taltavik.rvs.internal.RvsLog;
import com.taltavik.rvs.streamer.bean.RvsFile;
import com.taltavik.rvs.streamer.callback.CustomCommandListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类文件用于查询文件列表和删除文件
 */
public class RvsFileManager implements CustomCommandListener {

	/**
	 * cmd_type = 4
	 * 该命令用于查询文件列表，cmd内容是相对路径的字符串 -> "/testDirectory/";
	 * 返回内容：[{"zy_file_name":"test2","zy_file_path":"/testDirectory/test2","zy_file_size":0,"zy_file_create_time":"yyyy-MM-dd HH:mm:ss","zy_file_is_folder":true}]
	 * 
	 * cmd_type = 5
	 * 该命令用于删除文件，cmd内容是相对路径的字符串 -> "/testDirectory/delDirectory/aaa.txt";
	 * 返回内容：{"zy_is_success":true,"zy_del_file_name":"aaa.txt"}
	 * 
	 * cmd_type = 6 
	 * 该命令用于查询根目录
	 * 返回内容：根目录的单个JSON对象，其中"zy_file_path"为"/"
	 */

	private static RvsFileManager rvsFileManager;

	/**
	 * Both are fetched once in init, but the cache path is read from mStreamer on every request,
	 * so a changed cache path is picked up.
	 */
	private Streamer mStreamer;
	private Command mCommand;

	/**
	 * Creates the instance on first use; that first call also registers the listener, so no file
	 * command is answered until getInstance has run once.
	 */
	public static RvsFileManager getInstance() {
		if (rvsFileManager == null) {
			rvsFileManager = new RvsFileManager();
		}
		return rvsFileManager;
	}

	private RvsFileManager() {
		init();
	}

	private void init() {
		mStreamer = Streamer.getStreamer();
		mCommand = mStreamer.getCommand();

		// Registering from the constructor makes this object the receiver of file commands before
		// getInstance returns it.
		Streamer.getStreamer().setFileManagerCustomCommandListener(this);
	}

	/** 查询根目录 */
	public static final int QUERYROOTFILE = 6;

	/** 根路径的键名 */
	public static final String ROOTPATHKEY = "kRootPathKey";

	/** 查询目录 */
	public static final int QUERYFILEID = 4;

	/** 删除文件 */
	public static final int DELETEFILEID = 5;

	/** 查询的文件名 */
	public static final String FILENAMEKEY = "zy_file_name";

	/** 查询的文件路径 */
	public static final String FILEPATHKEY = "zy_file_path";

	/** 查询的文件大小 */
	public static final String FILESIZEKEY = "zy_file_size";

	/** 查询的文件最后一次被编辑的时间 */
	public static final String FILECREATETIMEKEY = "zy_file_create_time";

	/** 查询的文件是否是文件夹 */
	public static final String FILEISFOLDERKEY = "zy_file_is_folder";

	/** 删除文件是否成功 */
	public static final String ISSUCCESS = "zy_is_success";

	/** 删除的文件名 */
	public static final String DELFILENAME = "zy_del_file_name";

	/**
	 * 查询根目录（缓存目录）的信息
	 * 
	 * @return
	 */
	public String queryRootFile() {

		// The root's real name, size and time are reported, but its path field is set to "/"
		// below, so the remote side only ever sees paths relative to the cache directory.
		String rootPath = mStreamer.getCachePath();

		RvsLog.d(RvsFileManager.class, "queryRootFile()", "rootPath = "
				+ rootPath);

		File rootFile = new File(rootPath);

		Date d = new Date(rootFile.lastModified());
		String dformat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dformat);
		String createTime = sdf.format(d);

		RvsFile rvsFile = new RvsFile();
		rvsFile.setCreateTime(createTime);
		rvsFile.setFileName(rootFile.getName());
		rvsFile.setFilePath(rootFile.getPath());
		// For the root directory this is the recursive sum of every file beneath it.
		rvsFile.setFileSize(getFileSize(rootFile.getPath()));
		rvsFile.setFolder(rootFile.isDirectory());

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(RvsFileManager.FILENAMEKEY, rvsFile.getFileName());
			jsonObject.put(RvsFileManager.FILEPATHKEY, "/");
			jsonObject.put(RvsFileManager.FILESIZEKEY, rvsFile.getFileSize());
			jsonObject.put(RvsFileManager.FILECREATETIMEKEY,
					rvsFile.getCreateTime());
			jsonObject.put(RvsFileManager.FILEISFOLDERKEY, rvsFile.isFolder());
		} catch (JSONException e) {
			// On a JSON error the partly filled object is still returned.
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * 查询相对路径的文件的信息,只查询一层目录
	 * 
	 * @param rvsFilePath
	 *            相对
	 * @return
	 */
	public String queryRvsFileList(String rvsFilePath) {

		String rootPath = mStreamer.getCachePath();

		JSONArray jsonArray = new JSONArray();

		try {

			// Plain string joining, e.g. "/data/cache" plus "/testDirectory/" gives
			// "/data/cache/testDirectory/"; any ".." parts are only resolved inside isInRootPath.
			String filePath = rootPath + rvsFilePath;

			File file = new File(filePath);

			RvsLog.d(RvsFileManager.class, "queryRvsFileList()", "filePath = "
					+ file.getPath());

			// A path outside the root, a missing path or a plain file all give the empty array
			// "[]".
			if (isInRootPath(rootPath, file) && file.isDirectory()) {

				File[] files = file.listFiles();

				for (File childFile : files) {

					// Times are formatted in the device's default time zone.
					String dformat = "yyyy-MM-dd HH:mm:ss";
					Date d = new Date(childFile.lastModified());
					SimpleDateFormat sdf = new SimpleDateFormat(dformat);
					String createTime = sdf.format(d);

					RvsFile rvsFile = new RvsFile();
					rvsFile.setCreateTime(createTime);
					rvsFile.setFileName(childFile.getName());
					rvsFile.setFilePath(childFile.getPath());
					rvsFile.setFileSize(getFileSize(childFile.getPath()));
					rvsFile.setFolder(childFile.isDirectory());

					JSONObject jsonObject = new JSONObject();

					jsonObject.put(RvsFileManager.FILENAMEKEY,
							rvsFile.getFileName());

					// Builds the relative path returned to the remote side: "/testDirectory/" with
					// child "test2" already ends in a slash and gives "/testDirectory/test2";
					// "/testDirectory" gets a separator added and gives the same result.
					int lastIndexOf = rvsFilePath.lastIndexOf("/");
					if (rvsFilePath.length() - 1 == lastIndexOf) {
						jsonObject.put(RvsFileManager.FILEPATHKEY, rvsFilePath
								+ childFile.getName());
					} else {
						jsonObject.put(RvsFileManager.FILEPATHKEY, rvsFilePath
								+ File.separator + childFile.getName());
					}
					jsonObject.put(RvsFileManager.FILESIZEKEY,
							rvsFile.getFileSize());
					jsonObject.put(RvsFileManager.FILECREATETIMEKEY,
							rvsFile.getCreateTime());
					jsonObject.put(RvsFileManager.FILEISFOLDERKEY,
							rvsFile.isFolder());

					jsonArray.put(jsonObject);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonArray.toString();
	}

	/**
	 * 删除App端的文件
	 * 
	 * @param rvsFilePath
	 *            相对路径的文件
	 * @return
	 */
	public String deleteRvsFile(String rvsFilePath) {

		String rootPath = mStreamer.getCachePath();

		File file = new File(rootPath + rvsFilePath);
		// The && short-circuits, so a path outside the root is never deleted and reports false;
		// File.delete removes a file or an empty directory only.
		boolean delete = isInRootPath(rootPath, file) && file.delete();// 删除一个文件

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(RvsFileManager.ISSUCCESS, delete);
			// The name comes from the requested path, so it is reported even when deletion failed.
			jsonObject.put(RvsFileManager.DELFILENAME, file.getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * 判断文件是否位于根目录之内，防止远端传来的相对路径越出根目录
	 */
	private static boolean isInRootPath(String rootPath, File file) {
		try {
			// Canonical paths resolve ".", ".." and symbolic links, so "/../x" under root
			// "/data/cache" becomes "/data/x" and fails the prefix test below.
			String root = new File(String.valueOf(rootPath)).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/cache2" from matching the root
			// "/data/cache".
			String rootPrefix = root.endsWith(File.separator) ? root : root
					+ File.separator;
			return path.equals(root) || path.startsWith(rootPrefix);
		} catch (IOException e) {
			// A path whose canonical form cannot be worked out is treated as outside the root.
			return false;
		}
	}

	/** 文件量单位定义 */
	public final static int SIZETYPE_B = 1;// 获取文件大小单位为B的double值
	public final static int SIZETYPE_KB = 2;// 获取文件大小单位为KB的double值
	public final static int SIZETYPE_MB = 3;// 获取文件大小单位为MB的double值
	public final static int SIZETYPE_GB = 4;// 获取文件大小单位为GB的double值

	/**
	 * 获取指定文件或者文件夹的大小，单位是byte
	 * 
	 * @param path
	 *            文件路径
	 * @return
	 */
	public static long getFileSize(String path) {

		// A missing path goes to getFileSize(File), which creates an empty file there and reports
		// 0; any exception is printed and 0 returned.
		File file = new File(path);

		long size = 0;
		try {
			if (file.isDirectory()) {
				size = getFileSizes(file);
			} else {
				size = getFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 获取指定文件大小(带单位)
	 * 
	 * @param path
	 *            文件路径
	 * @param sizeType
	 *            返回文件大小量单位,B:1 KB:2 MB:3 GB:4 <请用文件类型进行定义>
	 * @return
	 */
	public static double getFileOrFilesSize(String path, int sizeType) {

		File file = new File(path);

		long size = 0;
		try {
			if (file.isDirectory()) {
				size = getFileSizes(file);
			} else {
				size = getFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Converts bytes to the unit asked for; an unknown sizeType gives 0.
		return FormetFileSize(size, sizeType);
	}

	/**
	 * 根据对象的大小自动选择文件大小量单位
	 * 
	 * @param path
	 *            文件路径
	 * @return
	 */
	public static String getAutoFileOrFilesSize(String path) {

		File file = new File(path);

		long size = 0;
		try {
			if (file.isDirectory()) {
				size = getFileSizes(file);
			} else {
				size = getFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Picks the unit from the size, e.g. 1536 bytes gives "1.50KB".
		return FormetFileSize(size);
	}

	/**
	 * 获取指定文件大小(byte)，文件不存在时创建空文件
	 * 
	 * @param f
	 * @return
	 * @throws IOException
	 */
	private static long getFileSize(File f) throws IOException {
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				// The size is taken from the stream's channel, a long, so files past 2 GB count in
				// full.
				size = fis.getChannel().size();
			} finally {
				fis.close();
			}
		} else {
			// Measuring a missing file creates it empty as a side effect; if creation fails, the
			// IOException reaches the caller's catch and the size stays 0.
			f.createNewFile();
		}
		return size;
	}

	/**
	 * 获取指定文件夹(byte)
	 * 
	 * @param f
	 * @return
	 * @throws IOException
	 */
	private static long getFileSizes(File f) throws IOException {
		long size = 0;
		// Recursion goes as deep as the directory nesting; each level adds its files' sizes and
		// the totals of its subfolders.
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSizes(flist[i]);
			} else {
				size = size + getFileSize(flist[i]);
			}
		}
		return size;
	}

	/**
	 * 自动选择转换后文件大小量单位并转换,带单位(B,KB,MB,GB)
	 * 
	 * @param fileS
	 *            文件大小(byte)
	 * @return
	 */
	private static String FormetFileSize(long fileS) {// 转换文件大小
		// "#.00" keeps two decimals and drops a leading zero, e.g. 512 gives "512.00B" and
		// 1536/1024 gives "1.50KB"; zero is handled apart so it reads "0B" rather than ".00B".
		// This formatter uses the default locale, so the separator may be a comma.
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		// Limits are 1024, 1024² and 1024³, so exactly 1024 bytes already shows as "1.00KB".
		if (fileS == 0) {
			fileSizeString = "0B";
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "GB";
		}
		return fileSizeString;
	}

	/**
	 * 单位转换,返回固定大小文件,不带单位
	 * 
	 * @param fileS
	 *            文件大小
	 * @param sizeType
	 *            返回文件大小量单位,B:1 KB:2 MB:3 GB:4 <请用文件类型进行定义>
	 * @return double
	 */
	private static double FormetFileSize(long fileS, int sizeType) {
		// A point as decimal separator whatever the phone's language, so Double.valueOf can read
		// the text back.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		double fileSize = 0;
		// E.g. 1536 bytes with SIZETYPE_KB formats as "1.50" and parses back as 1.5; the value is
		// rounded to two decimals before it is returned.
		switch (sizeType) {
		case SIZETYPE_B:
			fileSize = Double.valueOf(df.format((double) fileS));
			break;
		case SIZETYPE_KB:
			fileSize = Double.valueOf(df.format((double) fileS / 1024));
			break;
		case SIZETYPE_MB:
			fileSize = Double.valueOf(df.format((double) fileS / 1048576));
			break;
		case SIZETYPE_GB:
			fileSize = Double
					.valueOf(df.format((double) fileS / 1073741824));
			break;
		default:
			break;
		}
		return fileSize;
	}

	/**
	 * Only types 4, 5 and 6 get a reply; any other type is logged and dropped. The reply label is
	 * the type, " = " and the command, e.g. "4 = /testDirectory/", and the JSON is sent as bytes
	 * in the platform's default charset.
	 */
	@Override
	public void onCustomCommandListener(long remoteCID, int cmdtype, String cmd) {

		RvsLog.d(RvsFileManager.class, "onCustomCommandListener()",
				"remoteCID = " + remoteCID + " -- commandId = " + cmdtype
						+ " -- command = " + cmd);

		if (RvsFileManager.QUERYROOTFILE == cmdtype) {// 查询根目录
			String rootJson = queryRootFile();
			RvsLog.d(RvsFileManager.class, "onCustomCommandListener()",
					"rootJson = " + rootJson);
			mCommand.sendCustomData(remoteCID, cmdtype + " = " + cmd,
					rootJson.getBytes());

		} else if (RvsFileManager.QUERYFILEID == cmdtype) {// 查询目录
			// The command text is used as the relative path, so it should start with "/" to join
			// cleanly onto the cache path.
			String queryJson = queryRvsFileList(cmd);
			RvsLog.d(RvsFileManager.class, "onCustomCommandListener()",
					"queryJson = " + queryJson);
			mCommand.sendCustomData(remoteCID, cmdtype + " = " + cmd,
					queryJson.getBytes());

		} else if (RvsFileManager.DELETEFILEID == cmdtype) {// 删除文件

			String deleteJson = deleteRvsFile(cmd);
			RvsLog.d(RvsFileManager.class, "onCustomCommandListener()",
					"deleteJson = " + deleteJson);
			mCommand.sendCustomData(remoteCID, cmdtype + " = " + cmd,
					deleteJson.getBytes());

		}

	}

}
