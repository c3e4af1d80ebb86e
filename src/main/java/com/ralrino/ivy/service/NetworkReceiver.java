/*
 * On every network broadcast, asks the UpdateService singleton to refresh its notification
 * message.
 */
package com.ralrino.ivy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateService.getInstance().changeNotificationMessage();
    }
}
