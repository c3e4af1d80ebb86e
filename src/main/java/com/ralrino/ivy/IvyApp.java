package com.ralrino.ivy;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import com.ralrino.ivy.data.NotesStorage;
import com.ralrino.ivy.data.StatisticsHolder;
import com.ralrino.ivy.facebook.FBFacade;
import com.ralrino.ivy.service.SendNoteAlarmReceiver;
import com.ralrino.ivy.service.UpdateService;
import com.ralrino.ivy.utils.Preferences;

import org.acra.annotation.ReportsCrashes;
import org.apache.log4j.Logger;

@ReportsCrashes(
    formKey = "YOUR_ACRA_FORM_KEY",
    logcatArguments = { "-t", "400", "-v", "time", "-s", "IVY"
    }
)
public class IvyApp extends Application {

    public static final String TAG = "IVY";

    // 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
    public static final long UPDATE_PERIOD = 1000 * 60 * 60;
    // 1000 * 60 = 60,000 ms, which is one minute. This is the repeat interval of the wake-up
    // alarm.
    public static final long WAKE_UP_PERIOD = 1000 * 60;
    private static final Logger LOGGER;
    private static IvyApp INSTANCE;

    static {
        // Throwable is caught so that a logging setup failure cannot fail class initialization.
        // LOGGER is still assigned afterwards.
        try {
            ConfigureLog4J.configure();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        LOGGER = Logger.getLogger(IvyApp.class);
    }

    private PendingIntent alarmSender;
    private AlarmManager am;
    private NotesStorage dao;
    private final Object mutex = new Object();

    public static IvyApp getInstance() {
        return INSTANCE;
    }

    public static void fillLabels(StatisticsHolder statisticsHolder, TextView statDate, TextView statTotal) {
        statDate.setText(statisticsHolder.getLastDateMessage());
        statTotal.setText(statisticsHolder.getCountMessage());

    }

    public static void log(String message) {
        Log.d(TAG, message);
        LOGGER.debug(message);
    }

    public static void log(Throwable exception) {
        log("Exception!!!", exception);
    }

    public static void log(String message, Throwable exception) {
        Log.e(TAG, message, exception);
        LOGGER.error(message, exception);
    }

    // A single application-wide object for callers that synchronize on it.
    public Object getMutex() {
        return mutex;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("IvyApp.onCreate");
        FBFacade.getInstance().restoreFacebookSession(this);
        // getInstance returns null until this assignment has run.
        INSTANCE = this;
        registerWakeUpReceiver();


        if (!getPreferences().isFacebookLogin() && FBFacade.getInstance() != null)
            FBFacade.getInstance().removeSessionFile();
    }

    public Preferences getPreferences() {
        return Preferences.getInstance(getApplicationContext());
    }

    public NotesStorage getDao() {
        if (dao == null) {
            dao = new NotesStorage(this);
        }
        return dao;
    }

    // Runs in this order: stored auth and settings are cleared, the database is emptied, then
    // UpdateService is asked to refresh its notification.
    public void logout() {
        log("LOGOUT!!!!");

        //remove data from preferences
        getPreferences().clearAuthenticationResult();
        getPreferences().clearSettings();


        //clear db
        getDao().deleteAll();

        //update notification

        final Intent messagingIntent = new Intent(this, UpdateService.class);
        messagingIntent.setAction(UpdateService.UPDATE_NOTIFICATION_INTENT);
        startService(messagingIntent);
    }

    private void registerWakeUpReceiver() {
        final Intent sendNote = new Intent(this, SendNoteAlarmReceiver.class);
        sendNote.setAction("bla");
        // cleanup cancels through this same PendingIntent, so the alarm it cancels is the one set
        // here.
        alarmSender = PendingIntent.getBroadcast(this, 0, sendNote, 0);
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The first alarm fires immediately, then every WAKE_UP_PERIOD. ELAPSED_REALTIME_WAKEUP
        // wakes a sleeping device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), IvyApp.WAKE_UP_PERIOD, alarmSender);
    }

    public void cleanup() {
        am.cancel(alarmSender);
    }
}
