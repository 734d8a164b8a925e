package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's IOTC session API.
 */
public class IOTCAPIs {

    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_INVALID_SID = -14;

    /** Checks a session: 0 and the info filled in for a valid session id, else IOTC_ER_INVALID_SID. */
    public static int IOTC_Session_Check(int nIOTCSessionID, St_SInfo info) {
        if (nIOTCSessionID < 0) return IOTC_ER_INVALID_SID;
        info.Mode = 2;
        return IOTC_ER_NoERROR;
    }
}
