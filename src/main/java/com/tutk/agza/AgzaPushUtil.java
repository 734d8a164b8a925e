/*
 * Builds HTTP GET requests to the notification server URI from AgzaPrefs and runs each with an
 * HttpGetTool. The commands are: register the device (client), map or unmap one UID (mapping,
 * rm_mapping) and replace all mappings (mapsync). registerAgza saves the app info, registers the
 * shared static receiver and broadcasts a startWithApp intent. When the service later reports
 * onServiceStart, ServiceEventReceiver calls regPush, guarded by the registered flag. So
 * registerAgza must run first for the saved app id and device id to exist.
 */
package com.tutk.agza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.HttpGetTool;

public final class AgzaPushUtil {
	
	/**
	 * A single static instance, so ServiceEventReceiver can unregister exactly the object that
	 * registerAgza registered.
	 */
	static BroadcastReceiver receiver = new ServiceEventReceiver();
	/**
	 * Static, so it lasts only as long as the process; ServiceEventReceiver checks it before
	 * calling regPush.
	 */
	static boolean registered = false;
	
	
	// Push
	public static void regPush(Context context, String appId, String udid, String lang) {

		// Set before the request is built, so an onServiceStart that arrives meanwhile skips
		// another registration.
		registered = true;
		
		String regPushURL = String.format("%1$s?cmd=client&os=%2$s&appid=%3$s&udid=%4$s&token=%5$s&lang=%6$s&dev=0", AgzaPrefs.getKpnsUri(context), "agza", appId, udid, AgzaDispatcher.loadTopic(context), lang);
		
		HttpGetTool httpget = new HttpGetTool(context, "agza");
		httpget.execute(regPushURL);

		Log.i("http", "");

		Log.i("AgzaPushUtil", regPushURL);
		Log.d("Agza", "regPushURL:" + regPushURL  + AgzaPrefs.getKpnsUri(context) + "TPNS_OS:agzaappID:" + appId + "udid:" + udid);
		
	}

	public static void registerAgza(Context context, String appID, String udid, String language) {

		Log.i("AgzaPushUtil", "!!!!!!! send broadcast to start service ");
		Log.d("Agza", " send broadcast to start service");		

		// The receiver is registered on this context; ServiceEventReceiver unregisters it again on
		// an onNewTokenReconnect event.
		context.registerReceiver(receiver, new IntentFilter("com.tutk.agza.AgzaDispatcher.action.broadcast.activity"));
		
		// Saved before the broadcast, so the onServiceStart handler finds these values in
		// AgzaPrefs.
		AgzaPrefs.saveAppInfo(context, appID, udid, language);

		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// A startWithApp extra set to true makes BaseAgzaReceiver skip notification parsing and
		// take the start-with-app path.
		extras.putBoolean("startWithApp", true);
		intent.putExtras(extras);			
		intent.setAction("com.tutk.agza.AgzaDispatcher.action.broadcast.receiver");
		context.sendBroadcast(intent);		
		Log.d("Agza", "registerAgza");


		Log.d("Agza", "intent:  " +  intent + "appID:  " + appID + "udid:  " + udid + "language:  " + language);		

	}	

	// UID Mapping
	public static void mappingPush(Context context, 
			String uid,
			String soundOn,
			String appId,
			String udid) {
		String mappingURL;
		// The sound parameter is added only when it is non-empty. For example, soundOn "1" adds
		// "&sound=1", while null or "" leaves it out.
		if (soundOn != null && soundOn.length() > 0) {
			mappingURL = String.format("%1$s?cmd=mapping&os=%2$s&appid=%3$s&udid=%4$s&uid=%5$s&sound=%6$s&interval=0",
			        AgzaPrefs.getKpnsUri(context), "agza", appId, udid, uid, soundOn);
		} else {
			mappingURL = String.format("%1$s?cmd=mapping&os=%2$s&appid=%3$s&udid=%4$s&uid=%5$s&interval=0",
			        AgzaPrefs.getKpnsUri(context), "agza", appId, udid, uid);
		}

		Log.i("AgzaPushUtil", mappingURL);
		Log.d("Agza", "mapping");		
		Log.d("Agza", "mapping  AgzaConfig:" + AgzaPrefs.getKpnsUri(context) + "TPNS_OS:agzaappID:" + appId + "udid:" + udid + "uid:" + uid);		
		
		HttpGetTool httpget = new HttpGetTool(context, "agza");
		httpget.execute(mappingURL);
	}

	public static void syncMapping(Context context, List<String> uidlist, String appId, String udid) {

		Log.d("Agza", "syncMapping ");	
		try {
			JSONArray DataJsonArray = new JSONArray();
			// A null list and null entries are skipped. For example, ["A", null] becomes
			// [{"uid":"A"}]; if nothing remains, no request is sent.
			if (uidlist != null && uidlist.size() > 0) {
				for (String uid : uidlist) {
					if (uid != null) {
						JSONObject jsonobject_one = new JSONObject();
						jsonobject_one.put("uid", uid);
						DataJsonArray.put(jsonobject_one);
					}
				}
			}
			
			if (DataJsonArray.length() > 0) {
				Log.i("AgzaPushUtil","uidJsonObject.toString() = " + DataJsonArray.toString());
				// NO_WRAP keeps the Base64 text on one line, and Uri.encode then escapes its '+',
				// '/' and '=' for the query string.
				String encode_uidlist = Base64.encodeToString(DataJsonArray.toString().getBytes(), Base64.NO_WRAP);

				String syncMappingURL = String.format("%1$s?cmd=mapsync&interval=0&os=%2$s&appid=%3$s&udid=%4$s&map=%5$s",
						AgzaPrefs.getKpnsUri(context), "agza", appId, udid, Uri.encode(encode_uidlist));

				Log.d("Agza", "syncMapping" + AgzaPrefs.getKpnsUri(context) + "TPNS_OS:agzaappID:" + appId + 
						"udid:" + udid + "uidList:" + encode_uidlist); 
				HttpGetTool httpget = new HttpGetTool(context, "agza");
				httpget.execute(syncMappingURL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void unmappingPush(Context context, 
			String uid,
			String appId,
			String udid){
		// Same layout as the mapping request, with cmd=rm_mapping and no sound parameter.
		String urlStrRemoveMapping = String.format("%1$s?cmd=rm_mapping&os=%2$s&appid=%3$s&udid=%4$s&uid=%5$s&interval=0",
		        AgzaPrefs.getKpnsUri(context), "agza", appId, udid, uid);
		
		Log.i("AgzaPushUtil", urlStrRemoveMapping);
		Log.d("Agza", "unmapping  " + urlStrRemoveMapping);		

		HttpGetTool httpget = new HttpGetTool(context, "agza");
		httpget.execute(urlStrRemoveMapping);
	}

}
