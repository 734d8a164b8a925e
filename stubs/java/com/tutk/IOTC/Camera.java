package com.tutk.IOTC;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the camera SDK's Camera: the doorphone itself is a device and is not rebuilt.
 * connect(uid) reports session results 1 (connecting) then 2 (connected) and the session id;
 * start(ch, acc, pwd) reports channel result 2 and the AV index; disconnect() reports 3.
 * sendIOCtrl keeps each request in {@link #sent}; {@link #replyIOCtrl} hands a device reply to
 * the registered listeners, so that a test can play the device.
 */
public class Camera {

    public static final int DEFAULT_AV_CHANNEL = 0;

    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;

    private static int nextSID = 0;

    /** A request the app sent to the device. */
    public static class IOCtrl {
        public final int channel;
        public final int type;
        public final byte[] data;

        IOCtrl(int channel, int type, byte[] data) {
            this.channel = channel;
            this.type = type;
            this.data = data;
        }
    }

    /** Every request sent with sendIOCtrl, oldest first. */
    public final List<IOCtrl> sent = new CopyOnWriteArrayList<IOCtrl>();

    private final List<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
    private IRegisterConnectListener mConnectListener;
    private String mUID;
    private int mSID = -1;
    private final boolean[] mChannelConnected = new boolean[16];

    public String getUID() {
        return mUID;
    }

    public int getMSID() {
        return mSID;
    }

    public boolean registerIOTCListener(IRegisterIOTCListener listener) {
        if (mIOTCListeners.contains(listener)) return false;
        return mIOTCListeners.add(listener);
    }

    public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
        return mIOTCListeners.remove(listener);
    }

    public void setIRegisterConnectListener(IRegisterConnectListener listener) {
        mConnectListener = listener;
    }

    public void unRegisterConnectListener() {
        mConnectListener = null;
    }

    public boolean isSessionConnected() {
        return mSID >= 0;
    }

    public boolean isChannelConnected(int avChannel) {
        return mSID >= 0 && mChannelConnected[avChannel];
    }

    public void connect(String uid) {
        mUID = uid;
        reportSessionInfo(CONNECTION_STATE_CONNECTING);
        synchronized (Camera.class) {
            mSID = nextSID++;
        }
        reportSessionInfo(CONNECTION_STATE_CONNECTED);
        if (mConnectListener != null) mConnectListener.receiveSID(mSID);
    }

    public void start(int avChannel, String viewAccount, String viewPassword) {
        mChannelConnected[avChannel] = true;
        reportChannelInfo(avChannel, CONNECTION_STATE_CONNECTED);
        if (mConnectListener != null) mConnectListener.receiveAvIndex(avChannel);
    }

    public void disconnect() {
        mSID = -1;
        java.util.Arrays.fill(mChannelConnected, false);
        reportSessionInfo(CONNECTION_STATE_DISCONNECTED);
    }

    public void sendIOCtrl(int avChannel, int type, byte[] data) {
        sent.add(new IOCtrl(avChannel, type, data));
    }

    /** Plays the device: hands its reply to every registered listener. */
    public void replyIOCtrl(int avChannel, int type, byte[] data) {
        for (IRegisterIOTCListener l : mIOTCListeners) l.receiveIOCtrlData(this, avChannel, type, data);
    }

    /** Plays the device: reports a session result (5 and 6 are wrong-password results, for one). */
    public void reportSessionInfo(int resultCode) {
        for (IRegisterIOTCListener l : mIOTCListeners) l.receiveSessionInfo(this, resultCode);
    }

    /** Plays the device: reports a channel result. */
    public void reportChannelInfo(int avChannel, int resultCode) {
        mChannelConnected[avChannel] = resultCode == CONNECTION_STATE_CONNECTED;
        for (IRegisterIOTCListener l : mIOTCListeners) l.receiveChannelInfo(this, avChannel, resultCode);
    }
}
