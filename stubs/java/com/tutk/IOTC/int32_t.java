package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's 32-bit little-endian reader.
 */
public class int32_t {

    public static int toInteger(byte[] b, int from) {
        return Packet.byteArrayToInt_Little(b, from);
    }
}
