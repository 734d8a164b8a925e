package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's session information, filled by IOTCAPIs.IOTC_Session_Check.
 */
public class St_SInfo {
    /** 0 = P2P, 1 = relay, 2 = LAN. */
    public byte Mode;
    public String UID;
}
