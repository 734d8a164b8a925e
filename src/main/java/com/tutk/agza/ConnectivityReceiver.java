/*
 * Broadcast receiver built with a reference to an AgzaDispatcher. Its onReceive writes one entry
 * under the "AgzaDispatcher" log tag and does nothing else.
 */
package com.tutk.agza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logs connectivity changes.
 */
final class ConnectivityReceiver extends	BroadcastReceiver {

	final AgzaDispatcher dispatcher;

	ConnectivityReceiver(AgzaDispatcher dispatcher) {

		this.dispatcher = dispatcher;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		Log.i("AgzaDispatcher", "Connectivity Changed...");


	}
}
