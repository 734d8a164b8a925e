package com.bravivan.dpns.callback;

/**
 * Listener an app hands to DpnsMqttManager.setDpnsListener.
 */
public interface DpnsListener {
}
