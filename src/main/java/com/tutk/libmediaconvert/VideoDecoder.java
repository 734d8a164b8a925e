/*
 * Wraps one native video decoder handle behind synchronized create, decode and release calls. It
 * does not extend MediaConvert, so it reaches the native layer through MediaConvert's static
 * methods.
 */
package com.tutk.libmediaconvert;

public class VideoDecoder {

    public static final int DECODE_MAX_WIDTH = 1920;
    public static final int DECODE_MAX_HEIGHT = 1088;

    /**
     * 0 means no decoder: create sets this field and release resets it to 0.
     */
    private long nativeHandle = 0;
    
    public enum VideoCodec {
    	
    	VIDEO_CODEC_NONE(0x00),
    	VIDEO_CODEC_MPEG4(0x4C),
    	VIDEO_CODEC_H263(0x4D),
    	VIDEO_CODEC_H264(0x4E),
    	VIDEO_CODEC_MJPEG(0x4F),
    	VIDEO_CODEC_HEVC(0x50);
    	
    	private int value = 0;
    	
    	private VideoCodec(int value) {
    		this.value = value;
    	}
    	
    	public int getValue() {
    		return value;
    	}
    	
    	/**
    	 * Unknown codes, including 0, map to VIDEO_CODEC_NONE, so the result is never null.
    	 */
    	static public VideoCodec getVideoCodec(int codec) {
    		return	codec == VIDEO_CODEC_MPEG4.getValue() 	? 	VIDEO_CODEC_MPEG4 	:
    				codec == VIDEO_CODEC_H263.getValue()	?    VIDEO_CODEC_H263 	:
    				codec == VIDEO_CODEC_H264.getValue()	?	VIDEO_CODEC_H264	:
    				codec == VIDEO_CODEC_MJPEG.getValue()	?	VIDEO_CODEC_MJPEG	:
					codec == VIDEO_CODEC_HEVC.getValue()	?	VIDEO_CODEC_HEVC	:
    				VIDEO_CODEC_NONE;
    	}
    }
    
    /**
     * Returns false when the native call yields 0.
     */
    public final synchronized boolean create(VideoCodec codec) {
        nativeHandle = MediaConvert.nativeCreateVideoDecoder(codec.getValue());
        return nativeHandle != 0;
    }
    
    public final synchronized void release() {
        MediaConvert.nativeReleaseVideoDecoder(nativeHandle);
        nativeHandle = 0;
    }

    /**
     * Only a native result greater than 0 counts as success, so 0 or any negative value gives
     * false.
     */
    public final synchronized boolean decode(byte[] inBuf, int inSize, byte[] outBuf, int[] outSize) {
        return MediaConvert.nativeDecodeVideo(nativeHandle, inBuf, inSize, outBuf, outSize) > 0;
    }
}
