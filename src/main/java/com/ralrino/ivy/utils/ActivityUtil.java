package com.ralrino.ivy.utils;

import android.os.Handler;
import android.os.Looper;

public class ActivityUtil {

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
