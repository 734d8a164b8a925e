package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the camera SDK's AV API. avClientStart2 opens an AV index on a valid session, with
 * the view password that {@link #setPassword} gave the session's device (any, if none was given);
 * avRecvFrameData2 hands over the frames queued for that index with {@link #queueFrame}, else
 * AV_ER_DATA_NOREADY.
 */
public class AVAPIs {

    public static final int AV_ER_INVALID_ARG = -20000;
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_DATA_NOREADY = -20012;

    private static final Map<Integer, ConcurrentLinkedQueue<byte[][]>> frames = new ConcurrentHashMap<>();
    private static final Map<Integer, String> passwords = new ConcurrentHashMap<>();

    /** Plays the device: queues a frame (data, 16-byte frame info) for an AV index. */
    public static void queueFrame(int avIndex, byte[] data, byte[] frameInfo) {
        frames.computeIfAbsent(avIndex, k -> new ConcurrentLinkedQueue<>()).add(new byte[][]{data, frameInfo});
    }

    /** Plays the device: sets the view password that the device of a session takes. */
    public static void setPassword(int nIOTCSessionID, String password) {
        passwords.put(nIOTCSessionID, password);
    }

    public static int avClientStart2(int nIOTCSessionID, String viewAccount, String viewPassword, int timeoutSec,
                                     int[] pservType, int channelID, int[] bResend) {
        if (nIOTCSessionID < 0) return AV_ER_INVALID_SID;
        String password = passwords.get(nIOTCSessionID);
        if (password != null && !password.equals(viewPassword)) return AV_ER_WRONG_VIEWACCorPWD;
        pservType[0] = 0;
        bResend[0] = 0;
        return channelID;
    }

    public static void avClientStop(int avIndex) {
        frames.remove(avIndex);
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] pActualFrameSize,
                                       int[] pExpectedFrameSize, byte[] pFrameInfo, int frameInfoMaxSize,
                                       int[] pActualFrameInfoSize, int[] pFrameIdx) {
        if (avIndex < 0) return AV_ER_INVALID_ARG;
        ConcurrentLinkedQueue<byte[][]> q = frames.get(avIndex);
        byte[][] f = q == null ? null : q.poll();
        if (f == null) return AV_ER_DATA_NOREADY;
        int n = Math.min(f[0].length, bufMaxSize);
        System.arraycopy(f[0], 0, buf, 0, n);
        int m = Math.min(f[1].length, frameInfoMaxSize);
        System.arraycopy(f[1], 0, pFrameInfo, 0, m);
        pActualFrameSize[0] = n;
        pExpectedFrameSize[0] = f[0].length;
        pActualFrameInfoSize[0] = m;
        pFrameIdx[0]++;
        return n;
    }
}
