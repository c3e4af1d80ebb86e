/*
 * Listens for call-state changes, logs idle and ringing through IvyApp.log, and remembers whether
 * the last handled state was ringing. IncomingCallReceiver creates it and registers it for
 * LISTEN_CALL_STATE.
 */
package com.ralrino.ivy.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ralrino.ivy.IvyApp;

public class IvyPhoneStateListener extends PhoneStateListener {

    public static enum CallStatus {
        IDLE,
        RINGING
    }

    /**
     * Null until the first ring. It becomes IDLE only when an idle state follows a ring, so IDLE
     * marks a ring that has ended.
     */
    private CallStatus mPreviousStatus;
    private Context mContext;

    public IvyPhoneStateListener(Context pContext) {
        mContext = pContext;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Other states, such as off-hook, match no case and leave mPreviousStatus unchanged.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (mPreviousStatus != null && CallStatus.RINGING.equals(mPreviousStatus)) {
                    mPreviousStatus = CallStatus.IDLE;
                }
                IvyApp.log("Phone state: IDLE");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                mPreviousStatus = CallStatus.RINGING;
                IvyApp.log("Phone state: RINGING");
                break;

        }

    }
}
