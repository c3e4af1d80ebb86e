package com.ralrino.ivy;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the name of the Facebook user that the login saved.
 */
public class Account extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView userName = new TextView(this);
		userName.setText(mApp.getPreferences().getUserName());
		setContentView(userName);
	}
}
