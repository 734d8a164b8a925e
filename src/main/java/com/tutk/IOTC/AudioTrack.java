/*
 * Android AudioTrack subclass that plays streaming PCM on the voice-call stream; building one
 * starts playback at once and switches the device to communication mode with speakerphone on at
 * maximum call volume. The frame-header constructor derives rate, channels and sample width from
 * an AVFrameHead, and release reverses the audio routing before freeing the track.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;

public class AudioTrack extends android.media.AudioTrack {
    private Context mContext = null;

    public AudioTrack(Context context, AVFrameHead frameHead) throws IllegalArgumentException {
        // A channel config of 1 picks stereo and a bit config of 1 picks 16-bit PCM; the buffer is
        // the platform minimum for that exact format, so a format that getMinBufferSize rejects
        // makes the super constructor throw.
        this(context,
                frameHead.getSampleRate(),
                (frameHead.getChannelConfig() == 1) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                (frameHead.getBitConfig() == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
                android.media.AudioTrack.getMinBufferSize(frameHead.getSampleRate(),
                        (frameHead.getChannelConfig() == 1) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                        (frameHead.getBitConfig() == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT),
                android.media.AudioTrack.MODE_STREAM);
    }

    public AudioTrack(Context context, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) throws IllegalArgumentException
    {
        super(AudioManager.STREAM_VOICE_CALL, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
        setStereoVolume(1.0f, 1.0f);
        this.play();
        // Must be set here, because release reads it to switch speakerphone off and restore the
        // normal audio mode.
        mContext = context;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);

    }

    @Override
    public void release() {
        // Speakerphone is turned off and the audio mode goes back to MODE_NORMAL. stop() must
        // run before super.release(), because stopping a released track throws.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        this.stop();
        super.release();

    }
}
