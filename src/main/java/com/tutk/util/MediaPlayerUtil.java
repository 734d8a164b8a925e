package com.tutk.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Holds one shared player, so each play call replaces the sound that came before it.
 */
public class MediaPlayerUtil {
    private static int currentnum = 0;
    private static MediaPlayer mp;

    public static void play(final Context context, final int resid, final int loopNum) {
        // The counter is shared, so it restarts here for each new sound.
        currentnum = 0;

        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.release();
        }

        mp = MediaPlayer.create(context, resid);
        try {
            mp.release();
            mp = MediaPlayer.create(context, resid);
            mp.start(); // no need to call prepare(); create() does that for you

            // cycle through looptimes and play
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.i("currentNum", currentnum + "");
                    currentnum += 1;

                    // replay until the sound has been played loopNum times
                    if (loopNum > currentnum)
                        mp.start();
                }
            });
        } catch (Exception er) {
            er.printStackTrace();
        }
    }
}
