/*
 * Task that disconnects the shared MQTT client and then cleans up: it calls onDisconnect, clears
 * started, exits all tasks and cancels keep-alives. If a new token is pending, it calls connect
 * again, so a stop then acts as a reconnect.
 */
package com.tutk.agza;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttException;

final class DisconnectRunnable implements Runnable {

	final AgzaDispatcher dispatcher;

	DisconnectRunnable(AgzaDispatcher dispatcher) {

		this.dispatcher = dispatcher;
	}

	@Override
	public final void run() {
		try {
			AgzaDispatcher.mqttClient.disconnect();
		} catch	(MqttException e) {
			e.printStackTrace();
		}
		// Runs even when disconnect threw, so the dispatcher's state is reset either way.
		AgzaDispatcher.onDisconnect();
		AgzaDispatcher.started = false;
		AgzaDispatcher.exitAllTasks();
		dispatcher.cancelKeepAlive();
		Log.i("AgzaDispatcher", "!!!!!!! disconnect");
		Log.d("Agza", "synchronized void stopdisconnect");			
		if (AgzaDispatcher.newToken != null)
		{
			Log.i("AgzaDispatcher", "!!!!!!! Ready to reconnect!!");
			Log.d("Agza", "synchronized void stopReady to reconnect!!");			

			dispatcher.connect();
		}		

	}

}
