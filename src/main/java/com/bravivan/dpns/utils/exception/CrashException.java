package com.bravivan.dpns.utils.exception;

import android.content.Context;

import com.bravivan.dpns.utils.LogUtils;

/**
 * Logs uncaught exceptions, then hands them on to the handler that was there before.
 */
public class CrashException implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashException.class.getName();

    private static CrashException crashException;

    private Context context;

    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashException getCrashException() {
        if (crashException == null) {
            synchronized (CrashException.class) {
                if (crashException == null) {
                    crashException = new CrashException();
                }
            }
        }
        return crashException;
    }

    public void init(Context context) {
        this.context = context;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.e(TAG, "uncaught exception in " + thread.getName() + " of "
                + context.getPackageName(), ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
