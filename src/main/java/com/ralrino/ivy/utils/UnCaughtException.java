package com.ralrino.ivy.utils;

import android.content.Context;

import com.ralrino.ivy.IvyApp;

/**
 * Writes an uncaught exception with its stack trace to the log, then ends the process.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public UnCaughtException(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        IvyApp.log("Uncaught exception in " + context.getClass().getName() + " on thread " + thread.getName(), exception);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
