/*
 * Holds the integer constants and codec enum that the audio decoder and encoder subclasses pass to
 * native code. It also extends MediaConvert, so those subclasses can call its static native
 * methods without qualifying them.
 */
package com.tutk.libmediaconvert;

public class AudioConvert extends MediaConvert {

	public static final int SAMPLE_RATE_16K = 16000;
	public static final int SAMPLE_RATE_8K = 8000;

	public static final int SAMPLE_FMT_8 = 0;
	public static final int SAMPLE_FMT_16 = 1;

	public static final int CHANNEL_FMT_MONO      = 0;
	public static final int CHANNEL_FMT_STERO     = 1;

	/**
	 * Each constant carries the integer code that getValue hands to native creation, and the codes
	 * are distinct so getAudioCodec can map them back.
	 */
	public enum AudioCodec {

		AUDIO_CODEC_NONE(0x00),
		AUDIO_CODEC_AAC_RAW(0x86),
		AUDIO_CODEC_AAC_ADTS(0x87),
		AUDIO_CODEC_AAC_LATM(0x88),
		AUDIO_CODEC_G711U(0x89),   /* ULAW  */
		AUDIO_CODEC_G711A(0x8A),   /* ALAW  */
		AUDIO_CODEC_ADPCM(0x8B),   /* DVI4_RAW  */
		AUDIO_CODEC_PCM(0x8C),     /* WAVE  */
		AUDIO_CODEC_SPEEX(0x8D),   /* SPEEX  */
		AUDIO_CODEC_MP3(0x8E),     /* MP3  */
		AUDIO_CODEC_G726(0x8F);

		private int value = 0;

		private AudioCodec(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Reverse lookup by chained comparisons: 0x8A yields AUDIO_CODEC_G711A, while any unlisted
		 * code, and 0 itself, falls through to AUDIO_CODEC_NONE, so the result is never null.
		 */
		static public AudioCodec getAudioCodec(int codec) {
			return  codec == AUDIO_CODEC_AAC_ADTS.getValue() ?  AUDIO_CODEC_AAC_ADTS	 :
					codec == AUDIO_CODEC_AAC_LATM.getValue() ?  AUDIO_CODEC_AAC_LATM	 :
					codec == AUDIO_CODEC_AAC_RAW.getValue() ?  AUDIO_CODEC_AAC_RAW	 :
					codec == AUDIO_CODEC_G711U.getValue() ?  AUDIO_CODEC_G711U		 :
					codec == AUDIO_CODEC_G711A.getValue() ?  AUDIO_CODEC_G711A		 :
					codec == AUDIO_CODEC_ADPCM.getValue() ?  AUDIO_CODEC_ADPCM		 :
					codec == AUDIO_CODEC_PCM.getValue() ?  AUDIO_CODEC_PCM	 		 :
					codec == AUDIO_CODEC_SPEEX.getValue() ?  AUDIO_CODEC_SPEEX		 :
					codec == AUDIO_CODEC_MP3.getValue() ?  AUDIO_CODEC_MP3			 :
					codec == AUDIO_CODEC_G726.getValue() ?  AUDIO_CODEC_G726			 :
					AUDIO_CODEC_NONE;
		}
	}
}
