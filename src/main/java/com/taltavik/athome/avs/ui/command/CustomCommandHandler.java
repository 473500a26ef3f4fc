/*
 * Connects a remote client's custom-data channel to an Android Handler. Incoming bytes are parsed
 * as JSON, matched on msgname, and forwarded as Messages with a numeric what code, plus the remote
 * connection id and request id in a Bundle. The Handler's owner answers by calling one of the
 * send*Rsp methods, which send the request id back to the same remoteCID as a JSON reply. A single
 * shared instance registers itself as the Command's receive callback when it is first created, so
 * getInstance must run before any request can be dispatched.
 */
package com.taltavik.athome.avs.ui.command;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taltavik.athome.avs.modelBean.CustomData;
import com.taltavik.rvs.streamer.Command;
import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.callback.CustomDataRecvCallback;
import com.taltavik.rvs.streamer.util.LogUtil;

/**
 * 
 * CustomCommandHandler 处理自定义命令
 *
 */
public class CustomCommandHandler implements CustomDataRecvCallback {
    public static final String TAG = CustomCommandHandler.class.getName();
    
    /**
     * Lazily created singleton; once set, it is never replaced.
     */
    private static CustomCommandHandler instance;
    
    private Command command;
    /**
     * Receives every dispatched request; fixed by the first getInstance call.
     */
    private Handler handler;
    private Context context;

    /**
     * Returns the shared instance, creating it on first use; later calls ignore their context and
     * handler arguments, so requests keep going to the Handler passed first.
     */
    public static CustomCommandHandler getInstance(Context context, Handler handler){
        if(instance == null){
                instance = new CustomCommandHandler(context, handler);
        }
        return instance;
    }
    
    private CustomCommandHandler(Context context, Handler handler){
    	command = Streamer.getStreamer().getCommand();
    	// Registering here means incoming custom data reaches onReceiveCustomData as soon as the
    	// instance exists.
    	command.setCustomDataRecvCallback(this);
    	this.context = context;
    	this.handler = handler;
    }
    
    /**
     * Replies are hand-built JSON strings sent as UTF-8 bytes, and status is always 0. Any
     * exception, including a failed send, is printed and swallowed, so callers get no failure
     * signal.
     */
    public void sendBatteryLevelRsp(long remoteCID, long requestid, int batteryLevel){
    	try{
    		// For requestid 42 and batteryLevel 80 this yields
    		// {"msgname":"getBatteryLevelRsp","requestid":42,"param":{"status":0,"batterylevel":80}}.
    		String rsp = "{\"msgname\":\"getBatteryLevelRsp\",\"requestid\":"+requestid
    				+",\"param\":{\"status\":0,\"batterylevel\":"+batteryLevel+"}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "getBatteryRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reports a single entry with cameraindex fixed at 0, matching the request side, which reads
     * only the first list entry.
     */
    public void sendCurResolutionRsp(long remoteCID, long requestid, int curResolution){
    	try{
    		String rsp = "{\"msgname\":\"getCurResolutionRsp\",\"requestid\":"+requestid
    				+",\"param\":{\"status\":0,\"curresolutionset\":[{\"cameraindex\":0,\"curresolution\":"+curResolution+"}]}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "getCurResolutionRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Set replies carry only the returned request id and status 0; the new value is not repeated.
     */
    public void sendSetCurResolutionRsp(long remoteCID, long requestid){
    	try{
    		String rsp = "{\"msgname\":\"setCurResolutionRsp\",\"requestid\":"+requestid +",\"param\":{\"status\":0}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "setCurResolutionRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same single-camera shape as the resolution reply, under videoqualitylevelset.
     */
    public void sendVideoQualityLevelRsp(long remoteCID, long requestid, int videoQualityLevel){
    	try{
    		String rsp = "{\"msgname\":\"getVideoQualityLevelRsp\",\"requestid\":"+requestid
    				+",\"param\":{\"status\":0,\"videoqualitylevelset\":[{\"cameraindex\":0,\"videoqualitylevel\":"+videoQualityLevel+"}]}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "getVideoQualityReq:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void sendSetVideoQualityLevelRsp(long remoteCID, long requestid){
    	try{
    		String rsp = "{\"msgname\":\"setVideoQualityLevelRsp\",\"requestid\":"+requestid +",\"param\":{\"status\":0}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "setVideoQualityReq:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same single-camera shape, under nightvisionconfigset.
     */
    public void sendNightVisionConfigRsp(long remoteCID, long requestid, int nightVisionConfig){
    	try{
    		String rsp = "{\"msgname\":\"getNightVisionConfigRsp\",\"requestid\":"+requestid
    				+",\"param\":{\"status\":0,\"nightvisionconfigset\":[{\"cameraindex\":0,\"nightvisionconfig\":"+nightVisionConfig+"}]}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "getNightVisionRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void sendSetNightVisionConfigRsp(long remoteCID, long requestid){
    	try{
    		String rsp = "{\"msgname\":\"setNightVisionConfigRsp\",\"requestid\":"+requestid +",\"param\":{\"status\":0}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "setNightVisionConfigRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Unlike the per-camera replies, power save mode is a flat field in param.
     */
    public void sendPowerSaveModeRsp(long remoteCID, long requestid, int powerSavemode){
    	try{
    		String rsp = "{\"msgname\":\"getPowerSaveModeRsp\",\"requestid\":"+requestid
    				+",\"param\":{\"status\":0,\"powersavemode\":"+powerSavemode+"}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "getPowerSaveModeRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void sendSetPowerSaveModeRsp(long remoteCID, long requestid){
    	try{
    		String rsp = "{\"msgname\":\"setPowerSaveModeRsp\",\"requestid\":"+requestid +",\"param\":{\"status\":0}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "setPowerSaveModeRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Packs the transmit and receive counters, network type and connection state as numeric JSON
     * fields; values are inserted as given, with no range checks.
     */
    public void sendAvsConnectionRsp(long remoteCID, long requestid, long txPackets, long rxPackets,
    		int netType, int connectionState){
    	try{
    		String rsp = "{\"msgname\":\"getAvsConnectionRsp\",\"requestid\":"+requestid
    				+",\"param\":{\"status\":0,\"tx\":"+txPackets+",\"rx\":"+rxPackets+",\"nettype\":"+netType+",\"connection\":"+connectionState+"}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "getAvsConnectionRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Flat backgroundstate field, like the battery reply.
     */
    public void sendAvsBackgroundStateRsp(long remoteCID, long requestid, int backgroundState){
    	try{
    		String rsp = "{\"msgname\":\"getAvsBackgroundStateRsp\",\"requestid\":"+requestid
    				+",\"param\":{\"status\":0,\"backgroundstate\":"+backgroundState+"}}";
    		command.sendCustomData(remoteCID, rsp.getBytes("utf-8"));
    		Log.e("", "getAvsBackgroundStateRsp:" + rsp);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * 接收到自定义命令
     */
	@Override
	public void onReceiveCustomData(long remoteCID, byte[] data) {
		// Every failure in parsing or dispatch lands in the outer catch, so the request is dropped
		// and no reply is sent. This covers text that does not parse as JSON (which yields null),
		// a missing msgname, or an empty camera list.
		try{
			// Decoded with the platform default charset, while replies are encoded as UTF-8.
			String recvData = new String(data);
			Log.d(TAG, "from client :" + remoteCID + " ,recv data: " + recvData);
			LogUtil.writeLog("from client :" + remoteCID + " ,recv data: " + recvData);
			
			// JsonSerializer returns null on malformed JSON, which makes the next line throw into
			// the catch below.
			CustomData customData = JsonSerializer.fromJson(recvData, CustomData.class);
			String msgName = customData.getMsgname();
			
			// Every dispatched message carries remoteCID and requestid, so the Handler can pass
			// them back to the matching send*Rsp method.
			Bundle bundleData = new Bundle();
			bundleData.putLong("remoteCID", remoteCID);
			bundleData.putLong("requestid", customData.getRequestid());
			// Names are matched exactly and case-sensitively; an unrecognized msgname falls
			// through every branch, and nothing is sent to the Handler.
			if(msgName.equals("setFocusReq")){
				Message msg = Message.obtain();
	        	bundleData.putDouble("pointX", customData.getParam().getFocusPointX());
	        	bundleData.putDouble("pointY", customData.getParam().getFocusPointY());
	        	
	        	msg.setData(bundleData);
	        	// The Handler tells requests apart only by what, so each code here must stay in
	        	// step with the Handler's handling of it.
	        	msg.what = 1001;
	        	handler.sendMessage(msg);
			}else if(msgName.equals("getBatteryLevelReq")){
				Message msg = Message.obtain();
				msg.setData(bundleData);
	        	msg.what = 1002;
	        	handler.sendMessage(msg);
			}else if(msgName.equals("getCurResolutionReq")){
				Message msg = Message.obtain();
				msg.what = 1003;
        		msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("setCurResolutionReq")){
				Message msg = Message.obtain();
				msg.what = 1004;
				// Set requests pass the new value in arg1, taken from the first entry of the
				// per-camera list; other entries are ignored.
				msg.arg1 = customData.getParam().getCurresolutionset().get(0).getCurresolution();
				msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("getVideoQualityLevelReq")){
				Message msg = Message.obtain();
				msg.what = 1005;
				msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("setVideoQualityLevelReq")){
				Message msg = Message.obtain();
				msg.what = 1006;
				msg.arg1 = customData.getParam().getVideoqualitylevelset().get(0).getVideoqualitylevel();
				msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("getNightVisionConfigReq")){
				Message msg = Message.obtain();
				msg.what = 1007;
				msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("setNightVisionConfigReq")){
				Message msg = Message.obtain();
				msg.what = 1008;
				msg.arg1 = customData.getParam().getNightvisionconfigset().get(0).getNightvisionconfig();
				msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("getPowerSaveModeReq")){
				Message msg = Message.obtain();
				msg.what = 1009;
				msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("setPowerSaveModeReq")){
				Message msg = Message.obtain();
				msg.what = 1010;
				// Power save mode is read as a flat param field, not from a list.
				msg.arg1 = customData.getParam().getPowersavemode();
				msg.setData(bundleData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("getAvsConnectionReq")){
				Message msg = Message.obtain();
				// A fresh Bundle with the same two keys as bundleData, so the Handler sees the
				// same layout as in the other branches.
				Bundle bData = new Bundle();
				bData.putLong("remoteCID", remoteCID);
				bData.putLong("requestid", customData.getRequestid());
				msg.what = 1011;
				msg.setData(bData);
	        	handler.sendMessage(msg);
			}else if(msgName.equals("getAvsBackgroundStateReq")){
				Message msg = Message.obtain();
				msg.setData(bundleData);
	        	msg.what = 1012;
	        	handler.sendMessage(msg);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Part of the callback interface; events delivered here are ignored.
	 */
	@Override
	public void onCustomCommandListener(long remoteCID, int type, String message) {
	}
}
