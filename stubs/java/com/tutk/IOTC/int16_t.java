package com.tutk.IOTC;

/**
 * Stand-in for the camera SDK's 16-bit little-endian reader.
 */
public class int16_t {

    public static short toShort(byte[] b) {
        return Packet.byteArrayToShort_Little(b, 0);
    }
}
