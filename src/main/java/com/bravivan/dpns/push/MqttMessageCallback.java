/*
 * Receives MQTT events from the Paho client and forwards them to listeners held by the
 * DpnsMqttManager singleton. An arriving payload is decoded as UTF-8 JSON into a DpnsMessage. It
 * is dropped if its id is already in the local push message store; otherwise it is saved and then
 * checked with the server through DpnsRequestManager. Unless the server reports it as already
 * existing, the message is posted to a Handler on the constructing thread's looper. That Handler
 * gives account exception notices to their listener and every other message to the DPNS callback.
 */
package com.bravivan.dpns.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bravivan.dpns.DpnsMqttManager;
import com.bravivan.dpns.DpnsRequestManager;
import com.bravivan.dpns.model.DpnsMessage;
import com.bravivan.dpns.utils.LogUtils;
import com.bravivan.dpns.utils.sqlite.PushMsg;
import com.bravivan.dpns.utils.sqlite.PushMsgSqlManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttMessageCallback implements MqttCallback {

	private String clientHandle;
	private String LOG_TAG = MqttMessageCallback.class.getName();
	private PushMsgSqlManager pushMsgSqlManager;
	private DpnsRequestManager dpnsRequestManager;
	private Context context;
	/**
	 * Format for the receive time stored with each saved message.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	private final int MSG_ARRIVE = 1;

	/**
	 * Bound through Looper.myLooper() to the thread that constructs this callback, so listeners
	 * run there and not on the MQTT or HTTP callback thread.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_ARRIVE:
				Bundle bundle = msg.getData();
				DpnsMessage message = (DpnsMessage) bundle
						.getSerializable("data");
				msgArrive(message);
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Routes by msgType: "account_exception" goes to the account exception listener with the
	 * message time and device name, and anything else goes to the DPNS callback. A listener that
	 * is not registered is skipped, and an exception thrown by a listener is printed and
	 * swallowed.
	 */
	private void msgArrive(DpnsMessage message) {

		try {
			if ("account_exception".equals(message.getMsgType())) {
				if (DpnsMqttManager.getInstance().getAccountExceptionListener() != null) {
					DpnsMqttManager
							.getInstance()
							.getAccountExceptionListener()
							.accountExceptionLogin(message.getMsgTime(),
									message.getDeviceName());
				}
				LogUtils.i(LOG_TAG, "receive account exception login message");
			} else {
				if (DpnsMqttManager.getInstance().getDpnsMqttCallback() != null) {
					DpnsMqttManager.getInstance().getDpnsMqttCallback()
							.messageArrived(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public MqttMessageCallback(Context context, String clientHandle) {
		this.context = context;
		this.clientHandle = clientHandle;
	}

	/**
	 * Packs the message into a Bundle under "data", the key handleMessage reads it back from, and
	 * queues it for the handler's looper thread.
	 */
	private void handlerSendMsg(DpnsMessage message) {

		Message msg = new Message();
		msg.what = MSG_ARRIVE;
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", message);
		msg.setData(bundle);
		this.handler.sendMessage(msg);
	}

	/**
	 * Stores the raw payload bytes, the id and the current time. A message without an id is not
	 * stored, so isExitMsg can never match it later.
	 */
	private void saveMessage(String msgId, MqttMessage message) {

		if (!TextUtils.isEmpty(msgId)) {

			PushMsg pushMsg = new PushMsg();

			pushMsg.setMsgData(message.getPayload());
			pushMsg.setMsgId(msgId);
			pushMsg.setReceiveTime(simpleDateFormat.format(new Date()));

			pushMsgSqlManager.insertPushMsg(pushMsg);
		}

	}

	/**
	 * Asks the server whether msgId is already known for the current user name. The message is
	 * delivered when the server says it does not exist, when the request fails, or when starting
	 * the request throws. Only a positive answer suppresses it.
	 */
	private void checkMsg(final String msgId,
			final MqttMessage mqttMessage, final DpnsMessage message) {

		String username = DpnsMqttManager.getInstance().getUserName();

		try {
			dpnsRequestManager.checkMsg(username, msgId,
					new DpnsRequestManager.CheckMsgListener() {

						@Override
						public void onSuccess(boolean isExist) {

							try {
								if (!isExist) {
									handlerSendMsg(message);
								} else {
									LogUtils.i(LOG_TAG,
											"receive same mqtt message");
								}
							} catch (Exception e) {
								LogUtils.e(LOG_TAG, "checkMsg onSuccess error",
										e);
							}

						}

						@Override
						public void onFailed(int statusCode, String content) {

							try {
								handlerSendMsg(message);
							} catch (Exception e) {
								LogUtils.e(LOG_TAG, "checkMsg onFailed error",
										e);
							}
						}
					});

		} catch (Exception e) {
			handlerSendMsg(message);
			e.printStackTrace();
		}
	}

	/**
	 * True only for a non-empty id already in the local store; a null or empty id always counts as
	 * new.
	 */
	private boolean isExitMsg(String msgId) {

		boolean isExit = false;

		if (!TextUtils.isEmpty(msgId)) {

			isExit = pushMsgSqlManager.isExistst(msgId);

			if (isExit) {
				isExit = true;
				LogUtils.i(LOG_TAG, "receive the same msg");
			}

		}

		return isExit;
	}

	@Override
	public void connectionLost(Throwable cause) {

		if (DpnsMqttManager.getInstance().getDpnsMqttCallback() != null) {
			DpnsMqttManager.getInstance().getDpnsMqttCallback()
					.connectionLost(cause);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

		if (DpnsMqttManager.getInstance().getDpnsMqttCallback() != null) {
			DpnsMqttManager.getInstance().getDpnsMqttCallback()
					.deliveryComplete(token);
		}
	}

	/**
	 * Creates the store and request managers on the first arrival. If a constructor throws, the
	 * field stays null. A null store then makes the duplicate check throw, which is caught around
	 * it; a null request manager makes checkMsg fall back to direct delivery.
	 */
	private void initResources() {

		try {

			if (pushMsgSqlManager == null) {
				pushMsgSqlManager = new PushMsgSqlManager();
			}

			if (dpnsRequestManager == null) {
				dpnsRequestManager = new DpnsRequestManager();
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) {

		initResources();

		try {

			LogUtils.i(LOG_TAG, "receive mqtt message message.isDuplicate()["
					+ mqttMessage.isDuplicate() + "] message.isRetained()["
					+ mqttMessage.isRetained() + "]");

			byte[] payload = mqttMessage.getPayload();

			// A null or empty payload is dropped before parsing, and no listener is told.
			if (payload == null) {
				return;
			}

			if (payload.length <= 0) {
				return;
			}

			String json = new String(payload, "UTF-8");

			// Malformed JSON, or a payload Gson turns into null, throws here or on the next line
			// and ends in the outer catch.
			final DpnsMessage message = new com.google.gson.Gson().fromJson(json, DpnsMessage.class);

			final String msgId = message.getMsgId();

			// A failing duplicate check or save must not stop delivery
			try {
				// A local duplicate returns before the server check and reaches no listener.
				// Saving comes before checkMsg, so a redelivered copy is caught locally next time.
				if (isExitMsg(msgId)) {
					return;
				}
				saveMessage(msgId, mqttMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}

			checkMsg(msgId, mqttMessage, message);

		} catch (Exception e) {

			// Decoding and parsing failures reach this catch, and the DPNS callback receives null
			// in place of a message.
			if (DpnsMqttManager.getInstance().getDpnsMqttCallback() != null) {
				DpnsMqttManager.getInstance().getDpnsMqttCallback()
						.messageArrived(null);
			}

			LogUtils.e("dpnsMsg", "parse json to DpnsMessage error", e);
		}

	}

}
