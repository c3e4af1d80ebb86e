package com.ralrino.ivy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Super class of the app's screens: holds the application and a progress dialog, and builds the
 * action bar menu with the account item and the exit item.
 */
public class BaseActivity extends SherlockActivity {

	protected IvyApp mApp;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (IvyApp) getApplication();
		mProgressDialog = new ProgressDialog(this);
		// The screens set their own title views on the action bar.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.exit) {
			stopApp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Settings shuts the app down when it is resumed with the EXIT extra.
	 */
	public void stopApp() {
		Intent intent = new Intent(this, Settings.class);
		intent.putExtra("EXIT", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
