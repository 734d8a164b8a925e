package com.tutk.Logger;

import android.util.Log;

/**
 * The project's logger: info and debug lines go to android.util.Log under the given tag.
 */
public class Glog {

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }
}
