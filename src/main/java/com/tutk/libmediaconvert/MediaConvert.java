/*
 * Loads the native MediaConvert library once, when the class is initialized, and declares the
 * native create, release and convert calls that the decoder and encoder classes wrap around a long
 * handle.
 */
package com.tutk.libmediaconvert;

import android.util.Log;

class MediaConvert {

    static {
    	// A failed load is only logged, so the class still initializes, and the error shows up
    	// later as an UnsatisfiedLinkError when a native method is first called.
    	try {
            System.loadLibrary("MediaConvert");
    	} catch (UnsatisfiedLinkError e) {
    		Log.e("MediaConvert", e.getMessage());
    	}
    }
    
    /**
     * Each create call returns a handle that the matching release and decode or encode calls take,
     * and the wrappers treat 0 as failure.
     */
    static native long nativeCreateVideoDecoder(int codec);
    static native void nativeReleaseVideoDecoder(long nativeHandle);
    static native int  nativeDecodeVideo(long nativeHandle, byte[] inBuf, int intSize, byte[] outBuf, int[] outSize);
    
    static native long nativeCreateAudioDecoder(int codec, int sample_rate, int sample_fmt, int channel_fmt);
    static native void nativeReleaseAudioDecoder(long nativeHandle);
    static native int  nativeDecodeAudio(long nativeHandle, byte[] inBuf, int intSize, byte[] outBuf);
    
    static native long nativeCreateAudioEncoder(int codec, int sample_rate, int sample_fmt, int channel_fmt);
    static native void nativeReleaseAudioEncoder(long nativeHandle);
    static native int  nativeEncodeAudio(long nativeHandle, byte[] inBuf, int intSize, byte[] outBuf);
    
}
