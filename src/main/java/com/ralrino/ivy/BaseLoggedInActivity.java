package com.ralrino.ivy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrino.ivy.data.StatisticsHolder;
import com.ralrino.ivy.service.UpdateService;

/**
 * This class is used as base super class for all Activities that are expected 
 * to listen to UPDATE_STATISTICS intent and to the auth expired broadcast.
 */
public abstract class BaseLoggedInActivity extends BaseActivity {
	
	private BroadcastReceiver updateStatisticsIntentReceiver;	
	private BroadcastReceiver authExpiredReceiver;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The layout is set just before this call, so getStatDate and getStatTotal must return
		// views that exist in that layout. Both views and the statistics holder must be non-null.
		IvyApp.fillLabels(mApp.getDao().getStatistic(), getStatDate(), getStatTotal());
	}

	@Override 
	protected void onStart() {
		super.onStart();
		
		// UPDATE STATISTICS
		IntentFilter intentFilter = new IntentFilter(UpdateService.UPDATE_STATISTICS_INTENT);					
		// A new receiver is made on every start and unregistered in onStop. Registration and
		// unregistration must stay paired, because unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		updateStatisticsIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				StatisticsHolder statisticsHolder = mApp.getDao().getStatistic();
				IvyApp.fillLabels(statisticsHolder, getStatDate(), getStatTotal());
			}
		};
		registerReceiver(updateStatisticsIntentReceiver, intentFilter);
		
		// AUTH EXPIRED RECEIVER
		authExpiredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Preferences and stored notes are wiped before the screen closes.
				mApp.logout();				
				finish();
				IvyApp.log("received auth expired");
				Toast.makeText(mApp, "Authentication expired. Please login again", Toast.LENGTH_LONG).show();				
			}
		};
		registerReceiver(authExpiredReceiver, new IntentFilter(UpdateService.ACTION_AUTH_EXPIRED));
	}
	
	/**
	 * Subclasses return the label views that statistics are written into.
	 */
	protected abstract TextView getStatTotal();	
	protected abstract TextView getStatDate();
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(updateStatisticsIntentReceiver);		
		unregisterReceiver(authExpiredReceiver);			
	}

}
