/*
 * Singleton that pairs the face DataSource with a "face" folder under the app's storage path. It
 * keeps a static cache mapping personId to User, which is rebuilt after every delete or update and
 * by getPersonList. getPersonList also turns each User into a PersonFace by parsing its id, create
 * time and active fields from strings. getImageByID loads <faceDir>/<id>.jpg and re-encodes it as
 * a JPEG at quality 100.
 */
package com.taltavik.athome.avs.ui.face;

import android.content.Context;
import android.graphics.Bitmap;

import com.taltavik.athome.avs.utils.StoragePaths;
import com.taltavik.rvs.streamer.bean.FaceResult;

import image.util.BitmapLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceHandler {
	
	private static final String TAG = "FaceHandler";
	private static FaceHandler instance = null;	
	private Context mContext;
	private DataSource dataSource;
	private File faceDir;
	/**
	 * Static, so it is shared process-wide, and it is separate from DrawUtil's map of the same
	 * name.
	 */
	private static Map<Integer, User> userMap = new HashMap<Integer, User>();
	
	private Thread thread;
	boolean threadBusy = false;
	private FaceResult faceResult;
	private List<PersonFace> personList=new ArrayList<PersonFace>();
	
	public FaceHandler(Context ctx) {
		this.mContext = ctx;
		faceResult = new FaceResult();
		dataSource = new DataSource(mContext);
		// Creates the face folder on first construction if it is absent.
		faceDir = new File(StoragePaths.getStoragePath(mContext) + File.separator+"face");
 		if(!faceDir.exists()){
 			faceDir.mkdirs();
 		}
	}

	/**
	 * Lazily creates the one instance; only the first caller's Context is kept, and later contexts
	 * are ignored.
	 */
	public static synchronized FaceHandler getInstance(Context ctx) {
		if(instance == null) {
			instance = new FaceHandler(ctx);
		}
		return instance;
	}

	public static String getNameFromPersonId(int person_id) {
		if ((person_id <= 0) || (!userMap.containsKey(Integer.valueOf(person_id)))) {
			return "";
		}
		return userMap.get(Integer.valueOf(person_id)).getName();
	}
	
	private int frame;
	private void refreshUser(){
		try {
			// Any exception is printed, which can leave the map empty or partly filled.
			userMap.clear();
			List<User> datas = dataSource.getAllUser();
			for(User user : datas){
				userMap.put(Integer.valueOf(user.getPersonId()), user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteUser(int personid) {
		dataSource.deleteUser(personid);
		//同步人脸数据
		refreshUser();
	}
	
	public byte[] getImageByID(int person_id){
		// If an exception is thrown before anything is written, the exception is printed and an
		// empty array is returned.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String filePath = faceDir.getAbsolutePath()+"/"+person_id+".jpg";
		try {
			BitmapLoader.load(filePath).compress(Bitmap.CompressFormat.JPEG, 100, os); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return os.toByteArray();
	}
	
	public List<PersonFace> getPersonList() {
		try {
			// personList is a field that is cleared and refilled on each call, so every call
			// returns the same list object. Any exception, such as a create time that is not a
			// number, makes the method return null.
			userMap.clear();
			personList.clear();
			List<User> datas = dataSource.getAllUser();
			for(User user : datas){
				PersonFace p = new PersonFace();
				p.setPersonid(Integer.parseInt(user.getPersonId()));
				p.setPersonname(user.getName());
				p.setCreatetime(Integer.parseInt(user.getCreatetime()));
				p.setActive(Integer.parseInt(user.getAcitve()));
				personList.add(p);
				userMap.put(Integer.valueOf(user.getPersonId()), user);
			}
			return personList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public boolean updateUserActive(int personId,String active){
		// Returns the DataSource result after the cache is re-synced, whatever that result is.
		boolean flag = dataSource.updateUserActive(personId, active);
		//同步人脸数据
		refreshUser();
		return flag;
	}
	
	public boolean updateUserName(int personId, String name) {
		// Same pattern as updateUserActive: update the database, rebuild the cache, and return the
		// DataSource flag.
		boolean flag = dataSource.updateUserName(personId, name);
		//同步人脸数据
		refreshUser();
		return flag;
	}

}
