package com.ralrino.ivy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ralrino.ivy.data.SettingsHolder;
import com.ralrino.ivy.facebook.FBFacade;
import com.ralrino.ivy.location.LocationManagerWrapper;
import com.ralrino.ivy.service.UpdateService;
import com.ralrino.ivy.utils.UnCaughtException;
import com.ralrino.ivy.views.EditTextCustom;

public class Settings extends BaseLoggedInActivity {
	private static final int DIALOG_LOCATION = 1;
	private static final int DIALOG_STRINGNOTE = 2;

	
	private EditText noteTitleValue;
	private EditText noteDescriptionValue;

	private SettingsHolder settingsHolder;
	private LocationManagerWrapper locationManagerWrapper;
	private BroadcastReceiver mReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Installed before setContentView so any crash while inflating or initialising this screen
        // also reaches the handler.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
		setContentView(R.layout.settings_new);
		IvyApp.log("Settings.onCreate");
		locationManagerWrapper = new LocationManagerWrapper(mApp);

		init();
	}

    public void init() {
        noteTitleValue = (EditText) findViewById(R.id.noteTitle);
        noteDescriptionValue = (EditTextCustom) findViewById(R.id.noteDescription);

        StringBuilder sb = new StringBuilder(getResources().getString(
                R.string.grew_at));
        sb.append(" ").append(
                getResources().getString(R.string.address_macros));
        sb.append(" ").append(getResources().getString(R.string.on));
        sb.append(" ").append(getResources().getString(R.string.time_macros));
        String noteDescription = sb.toString();

        String noteTitle = getResources().getString(R.string.video_title);

        // The built-in title and the "grew at <address> on <time>" text are passed as defaults,
        // used when nothing has been saved yet.
        settingsHolder = mApp.getPreferences().getSettings(noteTitle,
                noteDescription);

        if (settingsHolder.getNoteTitle() != null) {
            noteTitleValue.setText(settingsHolder.getNoteTitle());
        }
        if (settingsHolder.getNoteText() != null) {
            noteDescriptionValue.setText(settingsHolder.getNoteText());
        }


        RelativeLayout logoutButton = (RelativeLayout) findViewById(R.id.logoutBtn);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog alertDialog;
                // The warning wording is chosen by whether any note is still unpublished; either
                // dialog leads to the same logout on OK.
                if (mApp.getDao().findAllNotPublished().size() > 0) {
                    alertDialog = buildAlertDialog(
                            getString(R.string.alarm_msg),
                            getString(R.string.alarm_msg_body));
                } else {
                    alertDialog = buildAlertDialog(
                            getString(R.string.alarm_msg), "Do you want to logout?");
                }
                alertDialog.show();

            }
        });
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu (Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
		MenuItem miAccount = menu.findItem(R.id.account);
		LinearLayout account_ll = (LinearLayout) miAccount.getActionView().findViewById(R.id.account_ll);
		
		account_ll.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent (getBaseContext(), Account.class);
	            startActivityForResult(i,1);
			}
		});
	
		return true;
    	
    }

	private AlertDialog buildAlertDialog(String alarmMsgTitle, String alarmMsgBody) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(alarmMsgTitle);
		alertDialog.setMessage(alarmMsgBody);

		alertDialog.setButton(
				getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Facebook logout runs before the restart so the session is already
						// cleared when finish() checks isFacebookLogin().
						logoutFacebook();
						restartApp();
					}
				});

		alertDialog.setButton2(
				getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
		return alertDialog;
	}

	public void logoutFacebook() {
		mProgressDialog.setMessage(getBaseContext().getString(R.string.loading_));
		mProgressDialog.show();
		// Show and dismiss run on the UI thread around a synchronous call, so the progress dialog
		// may never actually be drawn.
		FBFacade.getInstance().logout();
		mProgressDialog.dismiss();
	}


	@Override
	protected void onStart() {
		super.onStart();
		IvyApp.log("Settings.onStart");
		// starting update service
		Intent updateServiceIntent = new Intent(this, UpdateService.class);
		updateServiceIntent.setAction(UpdateService.UPDATE_NOTIFICATION_INTENT);
		startService(updateServiceIntent);
		
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Update action bar
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	    getSupportActionBar().setCustomView(R.layout.settings_title);
	    // The labels are looked up in the custom view set just above, so setCustomView must come
	    // first.
	    IvyApp.fillLabels(mApp.getDao().getStatistic(), getStatDate(), getStatTotal());

		IvyApp.log("Settings.onResume");
		// starting update service
		Intent updateServiceIntent = new Intent(this, UpdateService.class);
		updateServiceIntent.setAction(UpdateService.UPDATE_NOTIFICATION_INTENT);
		startService(updateServiceIntent);

		// The location warning is shown on every resume while detection stays unavailable.
		if (!locationManagerWrapper.canDetectLocation()) {
			showDialog(DIALOG_LOCATION);
		}

		boolean isInstalled = false;
		try {

			// getApplicationInfo throws NameNotFoundException when the package is absent; reaching
			// the next line means it is installed.
			this.getPackageManager()
					.getApplicationInfo("com.ralrino.stringnote", 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		 if (isInstalled) {
			 showDialog(DIALOG_STRINGNOTE);
			 IvyApp.log("Stringnote is installed");
		 } else {
			 IvyApp.log("Stringnote is not installed");
		 }
		
		// An "EXIT" extra turns this resume into a full shutdown: the update service is stopped,
		// then the process is killed.
		boolean exit = getIntent().getBooleanExtra("EXIT", false);
		if (exit) {
		    System.gc();
		    UpdateService updateService = UpdateService.getInstance();
		    updateService.onDestroy();
		    this.finish();
		    android.os.Process.killProcess(android.os.Process.myPid());
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		AlertDialog.Builder adb;
		switch (id) {
		case DIALOG_LOCATION:
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.alarm_msg);
			adb.setMessage(R.string.set_location);
			adb.setPositiveButton(R.string.ok, null);

			d = adb.create();
			break;
		case DIALOG_STRINGNOTE:
			adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.alarm_msg);
			adb.setMessage(R.string.stringnote_message);
			adb.setPositiveButton(R.string.ok, null);
			d = adb.create();
			break;

		default:
			d = super.onCreateDialog(id);
			break;

		}
		return d;
	}

	/**
     * Save note settings
     */
	public void saveSettings() {
		SettingsHolder settings = new SettingsHolder();

		// Blank or whitespace-only fields are stored as null, so the defaults from init() apply
		// next time.
		String curString = noteTitleValue.getText().toString().trim();
		if (curString.length() == 0) {
			curString = null;
		}
		settings.setNoteTitle(curString);

		curString = noteDescriptionValue.getText().toString().trim();
		if (curString.length() == 0) {
			curString = null;
		}
		settings.setNoteText(curString);

		
		mApp.getPreferences().saveSettings(settings);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps edits even when the process is killed later without onStop
		// or onDestroy.
		saveSettings();
	
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void restartApp() {
		// Display progress dialog
		mProgressDialog.setMessage("Please, wait...");
		mProgressDialog.show();

		// Shutdown...
		new Thread() {
			public void run() {
				// The background thread waits for the app mutex, so logout runs only after whoever
				// holds it releases it; the message returns the work to the UI thread.
				synchronized (mApp.getMutex()) {
					progressHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Close progress dialog
			mProgressDialog.dismiss();
			mApp.logout();
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public void finish() {
		super.finish();

		// Every finish() opens Login unless the login was made through Facebook, including the
		// finish() after logout.
		if (!mApp.getPreferences().isFacebookLogin()) {
			startActivity(new Intent(this, Login.class));
		}
	}

	@Override
	protected TextView getStatDate() {
		return (TextView) findViewById(R.id.stat_date);
	}

	@Override
	protected TextView getStatTotal() {
		return (TextView) findViewById(R.id.stat_total);
	}
	
	public View getAccountMenuItem() {
		return findViewById(R.id.account_ll);
	}

}
