package com.ralrino.ivy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.ralrino.ivy.facebook.FBFacade;
import com.ralrino.ivy.facebook.RequestType;
import com.ralrino.ivy.service.UpdateService;
import com.ralrino.ivy.utils.UnCaughtException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Login extends BaseActivity {

    private static final Logger LOGGER = Logger.getLogger(Login.class);

    /**
     * These ids must stay below DIALOG_FAIL_LOGIN, because every id from there upward is read as a
     * failure dialog.
     */
    private final int DIALOG_SDCARD = 0;
    private final int DIALOG_INFO = 1;
    // Fail dialog ids start here and are offset by the RequestType ordinal
    private final int DIALOG_FAIL_LOGIN = 2;

    private ProgressDialog mDialog;

    private Bundle savedInstanceState;

    private boolean mDisplayAdditionalMessage = false;

    public void resetSavedInstanceState() {
        savedInstanceState = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

        LOGGER.debug("Login.onCreate");
        // Kept so the Facebook login in onStart and the login button can restore a saved session.
        // resetSavedInstanceState drops it.
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.login_new);

        String currentDeviceInfo = Build.MANUFACTURER;
        // The manufacturer is lowercased, so R.string.samsung has to be lowercase for contains to
        // match.
        currentDeviceInfo = currentDeviceInfo.toLowerCase();
        String samsungDevice = getResources().getString(R.string.samsung);

        if (currentDeviceInfo.contains(samsungDevice))
            mDisplayAdditionalMessage = true;
        else
            mDisplayAdditionalMessage = false;

        initUI();

        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(R.string.progress_msg));
        mDialog.setIndeterminate(true);
        // The spinner cannot be dismissed by the user.
        mDialog.setCancelable(false);
        LOGGER.debug("DEN: " + getResources().getDisplayMetrics().densityDpi);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the Facebook session in the bundle so a recreated activity gets it back through
        // savedInstanceState.
        Session.saveSession(session, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOGGER.debug("Login.onStart");
        boolean isLogin = mApp.getPreferences().isFacebookLogin();


        // A user already logged in is logged in again automatically. The button is disabled
        // meanwhile so a second attempt cannot start. showInfoDialog enables it again.
        if (isLogin) {
            getLoginButton().setEnabled(false);
            FBFacade.getInstance().login(this, savedInstanceState);
        }

        EasyTracker.getInstance().activityStart(this);
    }

    public void showSettings() {
        Intent i = new Intent(this, Settings.class);
        startActivity(i);

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The Facebook SDK needs the activity result passed to the active session. A cancelled
            // operation logs out of Facebook.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } catch (final FacebookOperationCanceledException e) {
            LOGGER.error("Problem with Facebook.", e);
            FBFacade.getInstance().logout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The progress spinner is cancelled whenever the screen pauses.
        mDialog.cancel();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    private void initUI() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.login_title);

        if (mDisplayAdditionalMessage) {
            // R.string.attention is compiled as a regular expression. The loop styles each match
            // in the Samsung note green and bold.
            Pattern p = Pattern.compile(getString(R.string.attention));
            Matcher matcher = p.matcher(getResources().getString(R.string.for_samsung_owners));
            SpannableStringBuilder spannable = new SpannableStringBuilder(getResources().getString(R.string.for_samsung_owners));

            String color = "#437600";
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(color));
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            while (matcher.find()) {
                spannable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(bss, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView) findViewById(R.id.tvSasmsung)).setText(spannable);
            findViewById(R.id.samsung_layout).setVisibility(View.VISIBLE);
        }

        getLoginButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // External storage must be mounted and a network must be connected before login
                // starts. Otherwise the matching dialog is shown instead.
                boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (isSDPresent) {
                    if (isNetworkAvailable()) {
                        FBFacade.getInstance().login(Login.this, savedInstanceState);
                    } else
                        showDialog(DIALOG_INFO);
                } else
                    showDialog(DIALOG_SDCARD);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();

        // The null check allows finish to run while the service has no instance.
        if (UpdateService.getInstance() != null)
            UpdateService.getInstance().setCurrentClass(null);
    }

    @Override
    public void stopApp() {
        System.gc();

        UpdateService.getInstance().onDestroy();
        finish();
        // killProcess ends the process, so nothing after it runs. The service and the activity are
        // shut down first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public View getLoginButton() {
        return findViewById(R.id.loginBtn);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Hide the account item on this screen
        MenuItem item = menu.findItem(R.id.account);
        item.setVisible(false);

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == DIALOG_SDCARD) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.no_sdcard);
            adb.setMessage(R.string.sdcard_msg);
            adb.setPositiveButton(R.string.ok, null);
            dialog = adb.create();
        } else if (id == DIALOG_INFO) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.no_connection);
            adb.setMessage(R.string.no_internet_message);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    boolean isLogin = mApp.getPreferences().isFacebookLogin();

                    // OK closes the screen only when the stored Facebook login flag is set.
                    // Otherwise the user stays here to retry.
                    if (isLogin)
                        finish();

                }
            });

            adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is swallowed while no network is connected, so the dialog cannot be
                    // dismissed with Back until connectivity returns.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && !isNetworkAvailable())
                        return true;

                    return false;
                }
            });

            dialog = adb.create();
        } else if (id >= DIALOG_FAIL_LOGIN) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Login failed");
            switch (RequestType.values()[id - DIALOG_FAIL_LOGIN]) {
                case READ:
                    adb.setMessage("IVY didn\'t receive basic Facebook permissions. Try again please.");
                    break;

                case PUBLISH:
                    adb.setMessage("IVY didn\'t receive publish Facebook permissions. Try again please.");
                    break;

                case CHECK:
                    adb.setMessage("IVY didn\'t receive information about current Facebook user. Try again please.");
                    break;

                default:
                    break;

            }

            adb.setPositiveButton(R.string.ok, null);
            dialog = adb.create();
        } else
            dialog = super.onCreateDialog(id);


        return dialog;
    }

    public boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    public void showFailDialog(RequestType requestType) {
        // For example, ordinal 1 gives dialog id 3. Managed dialogs are created once per id and
        // then reused.
        showDialog(DIALOG_FAIL_LOGIN + requestType.ordinal());

        // Only when a session exists is it closed, its token cleared, the active session set to
        // null, and the stored login flag and user name reset. After that, onStart no longer logs
        // in automatically.
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                LOGGER.debug("session is not closed");
                session.closeAndClearTokenInformation();
                LOGGER.debug("session now closed");
                Session.setActiveSession(null);
            } else {
                LOGGER.debug("session is already closed");
                Session.setActiveSession(null);
            }

            mApp.getPreferences().saveIsFacebookLogin(false);
            mApp.getPreferences().saveFBUserName(null);
            mProgressDialog.dismiss();
        }

    }

    //in fact this dialog shows info about enable disable internet
    public void showInfoDialog() {
        // Marks this screen as the service's current class. finish sets it back to null.
        UpdateService.getInstance().setCurrentClass(Login.class);
        getLoginButton().setEnabled(true);
        showDialog(DIALOG_INFO);
    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }
}
