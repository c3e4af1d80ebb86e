/*
 * On every package broadcast, checks whether one specific package is installed and logs the
 * result; nothing else is done.
 */
package com.ralrino.ivy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralrino.ivy.IvyApp;

public class PackageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, which
			// leads to the catch branch.
			context.getPackageManager().getApplicationInfo("com.ralrino.stringnote", 0);
			// the package was installed
			IvyApp.log("Stringnote is installed. Let's delete file");
		} catch (PackageManager.NameNotFoundException e) {
			IvyApp.log("Stringnote is not installed");
		}
	}
}
