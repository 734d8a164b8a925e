package com.bravivan.dpns.push;

import com.bravivan.dpns.model.DpnsMessage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

/**
 * Implemented by the app to hear the push connection and its messages. messageArrived gets null
 * when a payload is not a DpnsMessage.
 */
public interface DpnsMqttCallback {

    void messageArrived(DpnsMessage message);

    void connectionLost(Throwable cause);

    void deliveryComplete(IMqttDeliveryToken token);

    void pushConnectFailed(Exception e);
}
