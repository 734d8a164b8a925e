package com.tutk.libmediaconvert;

import android.util.Log;

public class AudioEncoder extends AudioConvert {

    private long nativeHandle = 0;

    public final synchronized boolean create(AudioCodec codec, int sample_rate, int sample_fmt, int channel_fmt) {
        Log.d("TTT", String.format("create audio encoder : 0x%02X , %d ,%d , %d", codec.getValue(), sample_rate, sample_fmt, channel_fmt));
    	// Replaces the stored handle on every call, releasing the encoder it held. A result of 0
    	// means the native encoder was not created.
    	if (nativeHandle != 0) release();
    	nativeHandle = nativeCreateAudioEncoder(codec.getValue(), sample_rate, sample_fmt, channel_fmt);
        return nativeHandle != 0;
    }

    /**
     * Being synchronized, release cannot overlap an encode on the same instance.
     */
    public final synchronized void release() {
        nativeReleaseAudioEncoder(nativeHandle);
        nativeHandle = 0;
    }
    
    public final synchronized int encode(byte[] inBuf, int inSize, byte[] outBuf) {
        return nativeEncodeAudio(nativeHandle, inBuf, inSize, outBuf);
    }
}
