package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the camera SDK's IO control definitions: the request types and request structs
 * that the app sends, laid out little-endian.
 */
public class AVIOCTRLDEFs {

    public static final int IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ = 0x328;
    public static final int IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_RESP = 0x329;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 0x32A;
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 0x32B;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x330;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 0x331;
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 0x332;
    public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 0x333;
    public static final int IOTYPE_USER_IPCAM_GETTIMEZONE_REQ = 0x3A0;
    public static final int IOTYPE_USER_IPCAM_GETTIMEZONE_RESP = 0x3A1;

    private static ByteBuffer struct(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    /** oldPassword[32], newPassword[32] (reply: int result, 0 done). */
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPwd, String newPwd) {
            byte[] o = oldPwd.getBytes(), n = newPwd.getBytes();
            return struct(64).put(o, 0, Math.min(o.length, 32)).position(32)
                    .put(n, 0, Math.min(n.length, 32)).array();
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return new byte[8];
        }
    }

    /** cbSize, nIsSupportTimeZone, nGMTDiff, szTimeZoneString[256]. */
    public static class SMsgAVIoctrlTimeZone {
        public static byte[] parseContent() {
            return struct(268).putInt(268).array();
        }
    }

    public static class SMsgAVIoctrlStartFWUpgradeReq {
        public static byte[] parseContent(int channel) {
            return struct(8).putInt(channel).array();
        }
    }

    /** channel, a 72-byte file path, purpose, 3 reserved. */
    public static class SMsgAVIoctrlDownloadReq {
        public static byte[] parseContent(int channel, String path, byte purpose) {
            ByteBuffer b = struct(80).putInt(channel);
            byte[] p = path.getBytes();
            b.put(p, 0, Math.min(p.length, 72));
            b.position(76);
            return b.put(purpose).array();
        }
    }

    public static class SMsgAVIoctrlSetClientRecvReadyReq {
        public static byte[] parseContent(int channel) {
            return struct(8).putInt(channel).array();
        }
    }
}
