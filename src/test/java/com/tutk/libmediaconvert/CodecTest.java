/*
 * Exercises the audio and video codec wrappers under Robolectric. G.711 u-law and A-law round
 * trips of a synthetic sine must stay within an error bound that grows with the sample's size. PCM
 * encoding must copy the bytes unchanged. Unsupported codec choices must make create return false.
 * The round trips also check that encode and decode return -1 after release and that releasing
 * twice does not throw.
 */
package com.tutk.libmediaconvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tutk.libmediaconvert.AudioConvert.AudioCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    /** 160 samples of a 16-bit sine, little-endian. */
    private static byte[] sine() {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            // A period of 40 samples gives four full cycles over 160 samples. For example, i=10
            // gives sin(pi/2), so s=20000, which stays inside the signed 16-bit range.
            int s = (int) (20000 * Math.sin(i * 2 * Math.PI / 40));
            // Low byte first, then high byte; the byte casts keep the two's-complement bits, so
            // negative samples survive.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /**
     * Encodes the 320-byte sine as 8 kHz 16-bit mono into 160 bytes (one per sample), decodes it
     * back to 320 bytes, then compares sample by sample.
     */
    private static void roundTripWithinG711Error(AudioCodec codec) {
        byte[] pcm = sine();
        AudioEncoder encoder = new AudioEncoder();
        AudioDecoder decoder = new AudioDecoder();
        assertTrue(encoder.create(codec, AudioConvert.SAMPLE_RATE_8K, AudioConvert.SAMPLE_FMT_16, AudioConvert.CHANNEL_FMT_MONO));
        assertTrue(decoder.create(codec, AudioConvert.SAMPLE_RATE_8K, AudioConvert.SAMPLE_FMT_16, AudioConvert.CHANNEL_FMT_MONO));

        byte[] coded = new byte[160];
        assertEquals(160, encoder.encode(pcm, pcm.length, coded));
        byte[] back = new byte[320];
        assertEquals(320, decoder.decode(coded, coded.length, back));

        for (int i = 0; i < 160; i++) {
            // Masking the low byte stops sign extension; the short cast restores the sign carried
            // by the high byte.
            int in = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
            int out = (short) ((back[2 * i] & 0xff) | back[2 * i + 1] << 8);
            // Tolerance is |in|/16 + 16, so a sample of 20000 may move by 1266 and one near zero
            // by 16.
            assertTrue(codec + " sample " + i + ": " + in + " -> " + out, Math.abs(in - out) <= Math.abs(in) / 16 + 16);
        }
        encoder.release();
        decoder.release();
        // After release both calls must report -1, and the second release pair below must not
        // throw.
        assertEquals(-1, encoder.encode(pcm, pcm.length, coded));
        assertEquals(-1, decoder.decode(coded, coded.length, back));
        encoder.release();
        decoder.release();
    }

    @Test
    public void g711uRoundTrip() {
        roundTripWithinG711Error(AudioCodec.AUDIO_CODEC_G711U);
    }

    @Test
    public void g711aRoundTrip() {
        roundTripWithinG711Error(AudioCodec.AUDIO_CODEC_G711A);
    }

    @Test
    public void pcmPassesThrough() {
        byte[] pcm = sine();
        AudioEncoder encoder = new AudioEncoder();
        assertTrue(encoder.create(AudioCodec.AUDIO_CODEC_PCM, AudioConvert.SAMPLE_RATE_8K, AudioConvert.SAMPLE_FMT_16, AudioConvert.CHANNEL_FMT_MONO));
        byte[] out = new byte[320];
        assertEquals(320, encoder.encode(pcm, pcm.length, out));
        assertArrayEquals(pcm, out);
    }

    @Test
    public void unsupportedCodecsFailToCreate() {
        assertFalse(new AudioDecoder().create(AudioCodec.AUDIO_CODEC_AAC_ADTS, AudioConvert.SAMPLE_RATE_8K, AudioConvert.SAMPLE_FMT_16, AudioConvert.CHANNEL_FMT_MONO));
        assertFalse(new VideoDecoder().create(VideoDecoder.VideoCodec.VIDEO_CODEC_NONE));
    }

    @Test
    public void videoDecoderRunsThroughItsStandIn() {
        VideoDecoder decoder = new VideoDecoder();
        assertTrue(decoder.create(VideoDecoder.VideoCodec.getVideoCodec(0x4E)));
        // Starting at -1 shows that the zero checked below was written by decode.
        int[] outSize = {-1};
        assertFalse(decoder.decode(new byte[16], 16, new byte[64], outSize));
        assertEquals(0, outSize[0]);
        decoder.release();
        decoder.release();
    }
}
