/*
 * Each time it fires, this receiver attaches a fresh IvyPhoneStateListener for call-state changes
 * through the TelephonyManager.
 */
package com.ralrino.ivy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class IncomingCallReceiver extends BroadcastReceiver {
    /**
     * Static so that it outlives each receiver instance, which lets the next broadcast find it and
     * unregister it.
     */
    private static PhoneStateListener phoneStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new listener is registered on every broadcast; the one before it is unregistered.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // The new listener keeps the context of the broadcast that created it.
        phoneStateListener = new IvyPhoneStateListener(context);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
