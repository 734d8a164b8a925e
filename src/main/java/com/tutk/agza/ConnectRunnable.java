/*
 * Task that connects the shared static MQTT client of AgzaDispatcher with the dispatcher's
 * options. It then subscribes to the topic at QoS 0, sets the dispatcher as the callback, marks
 * the dispatcher started and schedules keep-alives. After that, what it publishes depends on
 * whether AgzaDispatcher.newToken is already set and on the startWithApp flag.
 */
package com.tutk.agza;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttException;

final class ConnectRunnable implements Runnable {

	final AgzaDispatcher dispatcher;

	private final boolean startWithApp;

	ConnectRunnable(AgzaDispatcher dispatcher, boolean startWithApp) {

		this.dispatcher = dispatcher;
		this.startWithApp = startWithApp;
	}

	@Override
	public final void run() {
		try {
			AgzaDispatcher.mqttClient.connect(dispatcher.connectOptions);
			Log.i("AgzaDispatcher", "subscribe topic:" + dispatcher.topic + "/#");
			// In MQTT, "/#" matches every level under the topic, so all its subtopics are
			// delivered.
			AgzaDispatcher.mqttClient.subscribe(dispatcher.topic + "/#", 0);
			AgzaDispatcher.mqttClient.setCallback(dispatcher);

			AgzaDispatcher.started = true;			
			Log.i("AgzaDispatcher", "Successfully connected and subscribed starting " + "keep alives");
			dispatcher.scheduleKeepAlive();

			// With no new token and no startWithApp, the MAC and language go to the topic plus
			// "/". With a token, they go to the bare topic, the last token message is parsed and
			// periodic reporting starts.
			boolean synchronizedToken = AgzaDispatcher.newToken != null;

			if (!startWithApp && !synchronizedToken) {
				dispatcher.actionPublishMac(dispatcher.topic + "/");
				dispatcher.actionSendLanguage(dispatcher.topic + "/");
			}

			AgzaDispatcher.notifyAppConnected(dispatcher, synchronizedToken);

			if (synchronizedToken) {					

				dispatcher.actionPublishMac(dispatcher.topic);
				dispatcher.parseData(AgzaDispatcher.lastTokenMessage);
				dispatcher.actionSendLanguage(dispatcher.topic);

				AgzaDispatcher.startPeriodicReport();
				AgzaDispatcher.periodicPublish();

			}

		} catch	(MqttException e) {
			e.printStackTrace();
		} catch	(DispatcherException e) {
			e.printStackTrace();
		} catch	(Exception e) {
			e.printStackTrace();
		}
	}
}
