package com.tutk.libmediaconvert;

public class AudioDecoder extends AudioConvert {

    private long nativeHandle = 0;
    
    public final synchronized boolean create(AudioCodec codec, int sample_rate, int sample_fmt, int channel_fmt) {
        // Each create releases a decoder it replaces. A result of 0 means native creation failed, so
        // this returns false.
        if (nativeHandle != 0) release();
        nativeHandle = nativeCreateAudioDecoder(codec.getValue(), sample_rate, sample_fmt, channel_fmt);
        return nativeHandle != 0;
    }

    public final synchronized void release() {
        nativeReleaseAudioDecoder(nativeHandle);
        nativeHandle = 0;
    }
    
    /**
     * Passes through whatever count or status the native decoder reports.
     */
    public final synchronized int decode(byte[] inBuf, int inSize, byte[] outBuf) {
        return nativeDecodeAudio(nativeHandle, inBuf, inSize, outBuf);
    }
}
