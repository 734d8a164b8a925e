package com.bravivan.dpns.push;

import android.os.Handler;
import android.os.Looper;

import com.bravivan.dpns.DpnsMqttManager;
import com.bravivan.dpns.model.PushConnectOptions;
import com.bravivan.dpns.utils.LogUtils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Holds the MQTT client of the push connection. The broker user name is the client id and the
 * topic the client subscribes to. init drops any earlier client; MQTT failures are thrown as
 * IllegalStateException. Paho's callbacks are handed to MqttMessageCallback on the main thread,
 * since its requests go through AsyncHttp, which needs a looper thread.
 */
public class MqttInitManeger {

    private static final String TAG = MqttInitManeger.class.getName();

    private static MqttInitManeger mqttInitManeger;

    private MqttClient mqttClient;

    private PushConnectOptions pushConnectOptions;

    public static MqttInitManeger getInstance() {
        // The second check inside the lock keeps two first callers from each creating an instance.
        if (mqttInitManeger == null) {
            synchronized (MqttInitManeger.class) {
                if (mqttInitManeger == null) {
                    mqttInitManeger = new MqttInitManeger();
                }
            }
        }
        return mqttInitManeger;
    }

    public void init(PushConnectOptions pushConnectOptions) {
        // The old client is disconnected and closed before the new options are kept for connect.
        close();
        this.pushConnectOptions = pushConnectOptions;
        String uri = "tcp://" + pushConnectOptions.getHost();
        String clientId = pushConnectOptions.getUserName();
        try {
            mqttClient = new MqttClient(uri, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalStateException("mqtt init failed", e);
        }
        final MqttMessageCallback callback = new MqttMessageCallback(
                DpnsMqttManager.getInstance().getContext(), uri + clientId);
        // Paho calls back on its own thread. Each event is posted to this main-looper handler, so
        // the events run in order on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        mqttClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.connectionLost(cause);
                    }
                });
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.messageArrived(topic, message);
                    }
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.deliveryComplete(token);
                    }
                });
            }
        });
    }

    /**
     * Requires init first, since it reads pushConnectOptions and mqttClient. MqttClient.connect
     * blocks the calling thread until the broker answers.
     */
    public void connect() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(pushConnectOptions.getUserName());
        options.setPassword(pushConnectOptions.getPassword().toCharArray());
        try {
            mqttClient.connect(options);
            // The subscription comes after connect because subscribing needs an open connection.
            mqttClient.subscribe(pushConnectOptions.getUserName(), 1);
        } catch (MqttException e) {
            throw new IllegalStateException("mqtt connect failed", e);
        }
        LogUtils.i(TAG, "mqtt connected to " + mqttClient.getServerURI());
    }

    /**
     * Disconnects only a connected client. A failure is logged rather than thrown, and the field
     * is cleared either way.
     */
    private void close() {
        if (mqttClient != null) {
            try {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            } catch (MqttException e) {
                LogUtils.e(TAG, "mqtt close failed", e);
            }
            mqttClient = null;
        }
    }

    /**
     * Static, so it works on whatever instance exists; it does nothing when none was created.
     */
    public static void destory() {
        if (mqttInitManeger != null) {
            mqttInitManeger.close();
            mqttInitManeger = null;
        }
    }
}
