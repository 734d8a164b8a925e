/*
 * Receiver for the dispatcher's activity broadcast, registered by AgzaPushUtil.registerAgza. It
 * reads the eventType extra. On "onServiceStart", if regPush has not run in this process, it loads
 * the saved app id, device id and language and registers with them. On "onNewTokenReconnect", it
 * unregisters the shared AgzaPushUtil receiver from this context. Any other eventType, or an
 * intent without extras, does nothing.
 */
package com.tutk.agza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ServiceEventReceiver	extends	BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {

		if (intent.getExtras() != null) {				

			String eventType = intent.getExtras().getString("eventType");

			if ((eventType != null) && eventType.equals("onServiceStart")) {

				Log.i("AgzaPushUtil", "!!!!!!! " + "onServiceStart");
				Log.d("Agza", "onServiceStart");			
				Log.d("Agza", "isRegister" + !AgzaPushUtil.registered + AgzaPushUtil.registered);		

				if (!AgzaPushUtil.registered)
				{

					Log.i("AgzaPushUtil", "!!!!!!! regAgza");
					Log.d("Agza", "regAgza");						

					String appId = AgzaPrefs.getAppId(context);
					String udid = AgzaPrefs.getUdid(context);
					String language = AgzaPrefs.getLanguage(context);

					// AgzaPrefs returns an empty string, never null, for unset app id and device
					// id, so this branch is taken even when nothing was saved.
					if (appId != null && udid != null) 
					{
						AgzaPushUtil.regPush(context, appId, udid, language);
					}
					else
					{
						Log.i("AgzaPushUtil", "regPush param null. " +
								"appid:" + appId + ", " +
								"udid:" + udid + ", " +
								"lang:" + language);
						Log.d("Agza", "onServiceStart" + "regPush param null. " +
								"appid:" + appId + ", " +
								"udid:" + udid + ", " +
								"lang:" + language);
					}
				}

				Log.d("Agza", "onReceive");					


			}
			else if ((eventType != null) && eventType.equals("onNewTokenReconnect")) 
			{

				Log.i("AgzaPushUtil", "!!!!!!! " + "onNewTokenReconnect");
				Log.d("Agza", "onNewTokenReconnect");

				// Must be the same instance that was registered; Android throws
				// IllegalArgumentException for a receiver that is not registered.
				context.unregisterReceiver(AgzaPushUtil.receiver);

				Log.d("Agza", "onReceive" + "    " + "onNewTokenReconnect");


			}
		}
	}
}
