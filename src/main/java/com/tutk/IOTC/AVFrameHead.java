/*
 * Reads fields out of a copied AV frame header: codec id from the first two bytes, a flags byte at
 * offset 2, index and online count at offsets 3 and 4, 32-bit timestamps at 8 and 12, and video
 * size from offset 16. The flags byte drives the I-frame, bit-depth, channel and sample-rate
 * queries that AudioTrack uses to set up playback.
 */
package com.tutk.IOTC;

import java.util.Arrays;

/**
 * AVFrame header wrapper class
 */
public class AVFrameHead {

    private byte[] mData;

    public AVFrameHead(byte[] data) {
        // Copying means later writes to the caller's buffer do not change this header.
        mData = Arrays.copyOf(data, data.length);
    }

    public int getCodecID() {
        return int16_t.toShort(mData);
    }

    /**
     * @return true when the I-frame flag (bit 0) is set
     */
    public boolean isIFrame() {
        return (getFlags() & 1) == 1;
    }

    /**
     * @return IOTC_AVFRAME_FLAG_BIT_CONFIG / IOTC_AVFRAME_FLAG_CHANNEL_CONFIG /IOTC_AVFRAME_FLAG_IFRAME
     */
    private int getFlags() {
        // The byte is sign-extended, so a flags value with its top bit set comes back negative.
        return mData[2];
    }

    /**
     * @return if (option & (1 << 1)) == 1 return 16bits
     */
    public int getBitConfig() {
        return ((getFlags() & 2) == 2) ? 1 : 0;
    }

    /**
     * @return if (option & 1) == 1 return 2 channel.otherwise 1 channel
     */
    public int getChannelConfig() {
        return getFlags() & 1;
    }

    /**
     * @return desposable id
     */
    public int getIndex() {
        return (int) mData[3];
    }

    public int getOnlineNumber() {
        return (int) mData[4];
    }

    public int getSystemTimeStamp() {
        return (int32_t.toInteger(mData, 8));
    }

    public int getTimeStamp() {
        return (int32_t.toInteger(mData, 12));
    }

    public int getVideoWidth() {
        if (mData.length > 16)
            return int32_t.toInteger(mData, 16);
        return 0;
    }

    public int getVideoHeight() {
        if (mData.length > 16)
            return int32_t.toInteger(mData, 20);
        return 0;
    }

    public int getSampleRate() {

        int nSamplerate;
        // Bits 2 and up choose the rate; for example flags 0x0E gives 14 >>> 2 = 3, so 16000 Hz.
        // Codes above 8, and negative flags, which shift to huge values, fall to 8000.
        switch (getFlags() >>> 2) {
            case 0:
                nSamplerate = 8000;
                break;
            case 1:
                nSamplerate = 11025;
                break;
            case 2:
                nSamplerate = 12000;
                break;
            case 3:
                nSamplerate = 16000;
                break;
            case 4:
                nSamplerate = 22050;
                break;
            case 5:
                nSamplerate = 24000;
                break;
            case 6:
                nSamplerate = 32000;
                break;
            case 7:
                nSamplerate = 44100;
                break;
            case 8:
                nSamplerate = 48000;
                break;
            default:
                nSamplerate = 8000;
                break;
        }

        return nSamplerate;
    }
}
