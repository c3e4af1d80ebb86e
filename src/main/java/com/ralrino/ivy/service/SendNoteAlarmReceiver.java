/*
 * When the alarm fires, starts UpdateService with the UPLOAD_NOTES_INTENT action.
 */
package com.ralrino.ivy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrino.ivy.IvyApp;

public class SendNoteAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		IvyApp.log("wake up for publising notes");
		// Explicit intent naming UpdateService; the action tells the service which request this
		// is.
		Intent service = new Intent(context, UpdateService.class);
		service.setAction(UpdateService.UPLOAD_NOTES_INTENT);
		context.startService(service);
	}

}
