/*
 * Checks that AudioTrack takes its sample rate, channel count and PCM encoding from the flags byte
 * at offset 2 of a 16-byte frame header. It also checks that building a track puts the shared
 * AudioManager in communication mode, with the speakerphone on and voice-call volume at its
 * maximum. The manager is read before and after release, because releasing must turn the speaker
 * off and return the mode to normal.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackTest {

    @Test
    public void trackFollowsTheHeaderAndPlaysLoudOnTheSpeaker() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // flags: sample rate index 3 (16 kHz), bit 1 = 16 bit, bit 0 = stereo
        byte[] header = new byte[16];
        // 3 << 2 | 2 | 1 is 12 + 2 + 1 = 15: the rate index sits in bits 2 and up, the 16-bit flag
        // in bit 1 and the stereo flag in bit 0.
        header[2] = (byte) (3 << 2 | 2 | 1);

        AudioTrack track = new AudioTrack(context, new AVFrameHead(header));

        assertEquals(16000, track.getSampleRate());
        assertEquals(2, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, track.getAudioAttributes().getUsage());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        track.release();
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void monoEightBitHeader() {
        byte[] header = new byte[16];
        // 7 << 2 is 28, which leaves bits 0 and 1 clear, and that is what selects 8 bit and mono.
        header[2] = (byte) (7 << 2); // 44.1 kHz, 8 bit, mono

        AudioTrack track = new AudioTrack(RuntimeEnvironment.getApplication(), new AVFrameHead(header));

        assertEquals(44100, track.getSampleRate());
        assertEquals(1, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat());
        track.release();
    }
}
