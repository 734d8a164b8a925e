package com.tutk.P2PCam264.utils;

/**
 * Receives the reply body of a {@link ConnectUtil#request} call, on the main thread.
 */
public interface OnRequestListener {

	void onRequestSuccess(String result);
}
