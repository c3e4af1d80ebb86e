/*
 * Broadcast receiver whose onReceive is empty, so matching broadcasts are received and ignored.
 */
package com.ralrino.ivy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
