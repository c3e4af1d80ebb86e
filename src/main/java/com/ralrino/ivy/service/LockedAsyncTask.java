/*
 * AsyncTask base that holds a partial wake lock from onPreExecute until onPostExecute, so the CPU
 * stays awake while doInBackground runs.
 */
package com.ralrino.ivy.service;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

public abstract class LockedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private final PowerManager.WakeLock wakeLock;

	public LockedAsyncTask(Service context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IVY:upload.notes");
	}

	/**
	 * A subclass that overrides this or onPostExecute must call super, or the lock is never
	 * acquired or released.
	 */
	@Override
	protected void onPreExecute() {
		wakeLock.acquire();
	}

	/**
	 * A cancelled task gets onCancelled instead of this method, so its lock is not released here;
	 * release errors are ignored.
	 */
	@Override
	protected void onPostExecute(Result result) {
		try {
			wakeLock.release();
		} catch (Exception ignore) {

		}
	}

}
