/*
 * Handles screen on and off broadcasts for the filter from buildFilter. While the phone is idle, a
 * screen-off that comes within DELAY of the last screen-on counts as a quick toggle. That toggle
 * runs the app action: with an active Facebook session and Facebook login set in the preferences,
 * UpdateService creates and publishes notes; otherwise it only refreshes its notification message.
 */
package com.ralrino.ivy.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.facebook.Session;
import com.ralrino.ivy.IvyApp;

import org.apache.log4j.Logger;

public class ScreenReceiver extends BroadcastReceiver {

	private static final Logger LOGGER = Logger.getLogger(ScreenReceiver.class);

	/**
	 * Longest gap, in milliseconds, between screen-on and screen-off that still counts as a
	 * toggle.
	 */
	private static final long DELAY = 1200;
	private TelephonyManager mTelephonyManager;

	/**
	 * Starts at -1, so a screen-off that comes before any screen-on gives a huge delay and is
	 * skipped.
	 */
	private long lastScreenChangeTime = -1;
	private final UpdateService service;
    private final IvyApp mApp;

    public static IntentFilter buildFilter() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		return intentFilter;
	}

	public ScreenReceiver(UpdateService service) {
		this.service = service;
        mApp = (IvyApp) service.getApplication();
		mTelephonyManager = (TelephonyManager)this.service.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		// During a ringing or off-hook call the method returns before lastScreenChangeTime is
		// touched, so screen events during a call are ignored.
		int state = mTelephonyManager.getCallState();
		switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // do not do anything
                return;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // do not do anything
                return;
            case TelephonyManager.CALL_STATE_IDLE:
                // do run action
                break;
        }
		long currentTime = System.currentTimeMillis();

		String action = receivedIntent.getAction();

		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			LOGGER.debug("ON time: " + currentTime);
			lastScreenChangeTime = currentTime;
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			// For example, on at t and off at t+800 gives 800, and the action runs; off at t+1500
			// is skipped. A gap of exactly 1200 still runs.
			long delay = currentTime - lastScreenChangeTime;
			LOGGER.debug("OFF time: " + currentTime + " delay " + delay + " ms");
			if (delay > DELAY) {
				LOGGER.debug("skip...");
				return;
			}

			LOGGER.debug("run IVY...");
			runApplicationAction();
		}
	}

	private void runApplicationAction() {
        Session activeSession = Session.getActiveSession();
		// Both an active session and the login preference are needed to create and publish notes.
		if (activeSession != null && mApp.getPreferences().isFacebookLogin()) {
			LOGGER.debug("create note");
			service.createNote();
			service.publishNotes();
		} else {
			LOGGER.debug("session is null");
			service.changeNotificationMessage();
		}
	}

}
