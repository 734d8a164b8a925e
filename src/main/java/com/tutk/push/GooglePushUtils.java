/*
 * Builds query strings for a push server at TPNSManager.URL and hands each one to a TPNSTask,
 * whose second constructor argument selects the request kind listed in the comments below.
 * register sends the app id, device udid, language, token and model. mapping and unmapping add or
 * remove one camera uid for this udid, and syncMapping sends every uid in CameraList at once. The
 * static fields supply the app id and token, read when each URL is built.
 */
package com.tutk.push;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.obj.MyCamera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePushUtils {
	
	private static final String TAG = GooglePushUtils.class.getSimpleName();
	public static String APPID_GOOGLE = "YOUR_TPNS_APPID"; //注册的APPID
	/**
	 * Static and mutable, so every later request uses the current value, and while it is null,
	 * StringBuilder appends the text null.
	 */
	public static String TOKEN_GOOGLE = null;					   //token信息  
	public static String USERID_GOOGLE = null;
	public static String CHANNELID_GOOGLE = null;
	public static final String PUSH_GOOGLE_SENDERID = "YOUR_GCM_SENDER_ID"; //google推送服务器接入的发送者ID(向谷歌申请的ID)
	
	/**
	 * 此方法向服务器注册APPID
	 */
	public static void register(Context context) {
    	// These values are appended as they are, with no URL encoding, unlike the map field in
    	// syncMapping.
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append(TPNSManager.URL)
			.append("cmd=client")
			.append("&os=android")
			.append("&appid=").append(APPID_GOOGLE)
			.append("&udid=").append(TPNSManager.getUDID(context))
			.append("&lang=").append(TPNSManager.getLanguage())
			.append("&token=").append(TOKEN_GOOGLE)
			.append("&model=").append(TPNSManager.get_model())
			.append("&dev=0");    	
    						
		/*
		 * 0: Register
		 * 1: Mapping
		 * 2: Delete Mapping
		 * 3: Mapping Synchronize
		 */	
    	TPNSTask task = new TPNSTask(context, 0); 
    	// The finished URL is the task's only argument here, while mapping and unmapping also pass
    	// the uid.
    	task.execute(stringBuilder.toString());
    }
    
    /**
     * 此方法向服务器注册UID和UDID的映射
     * @param uid
     */
    public static void mapping(Context context, String uid) {  
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append(TPNSManager.URL)
			.append("cmd=mapping")
			.append("&os=android")
			.append("&appid=").append(APPID_GOOGLE)
			.append("&uid=").append(uid)
			.append("&udid=").append(TPNSManager.getUDID(context))
			.append("&token=").append(TOKEN_GOOGLE)
			.append("&interval=").append(0);
		
		/*
		 * 0: Register
		 * 1: Mapping
		 * 2: Delete Mapping
		 * 3: Mapping Synchronize
		 */	
    	TPNSTask task = new TPNSTask(context, 1);
    	// The uid goes to the task as a second argument after the URL.
    	task.execute(stringBuilder.toString(), uid);
    }   
    
	/**
     * 此方法向服务器删除UID和UDID的映射
     * @param uid
     */
    public static void unmapping(Context context, String uid) { 
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append(TPNSManager.URL)
			.append("cmd=rm_mapping")
			.append("&os=android")
			.append("&appid=").append(APPID_GOOGLE)
			.append("&udid=").append(TPNSManager.getUDID(context))
			.append("&uid=").append(uid);
		    	
		/*
		 * 0: Register
		 * 1: Mapping
		 * 2: Delete Mapping
		 * 3: Mapping Synchronize
		 */	    	
    	TPNSTask task = new TPNSTask(context, 2);
    	// Kind 2 removes the mapping, and the uid again follows the URL.
    	task.execute(stringBuilder.toString(), uid);
    }  
    
    /**
     * 此方法向服务器同步UID和UDID的映射
     */
    public static void syncMapping(Context context) { 
    	// A JSONException from put is caught, so a failure only prints a trace and sends no
    	// request.
    	try {
    		// An empty CameraList yields [] and still sends a sync.
    		JSONArray jsonArray = new JSONArray();
    		for(MyCamera camera: XMMainActivity.CameraList) {
    			JSONObject jsonObject = new JSONObject();
    			jsonObject.put("uid", camera.getUID());
    			jsonArray.put(jsonObject);
    		}
    		
    		Log.i(TAG, "jsonArray = " + jsonArray.toString());
    		//使用base64编码
    		String uidString = Base64.encodeToString(jsonArray.toString().getBytes(), Base64.NO_WRAP);
    		
    		// The JSON is Base64-encoded without line breaks and then passed through Uri.encode,
    		// because Base64 output can contain +, / and =, which would otherwise be read as query
    		// syntax.
    		StringBuilder stringBuilder = new StringBuilder();
        	stringBuilder.append(TPNSManager.URL)
				.append("cmd=mapsync")
				.append("&os=android")
				.append("&appid=").append(APPID_GOOGLE)
				.append("&udid=").append(TPNSManager.getUDID(context))
				.append("&map=").append(Uri.encode(uidString))
				.append("&interval=").append(0);
        	
    		/**
             * 0: Register
             * 1: Mapping
             * 2: Delete Mapping
             * 3: Mapping Synchronize
             */
        	TPNSTask task = new TPNSTask(context, 3);
        	// Like register, the sync passes only the URL to the task.
        	task.execute(stringBuilder.toString());    		
    	} catch (JSONException jsonException) {
    		jsonException.printStackTrace();
    	}    	
    }  
}
