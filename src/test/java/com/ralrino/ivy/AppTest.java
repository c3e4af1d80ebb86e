package com.ralrino.ivy;

import static com.ralrino.ivy.TestSupport.app;
import static com.ralrino.ivy.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ralrino.ivy.service.BootUpReceiver;
import com.ralrino.ivy.service.SendNoteAlarmReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // The process's logging start, on this test's external storage.
        ConfigureLog4J.configure();
    }

    private static String ivyLog() throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ivy.log").toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> logged() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem each : ShadowLog.getLogsForTag(IvyApp.TAG)) {
            messages.add(each.msg);
        }
        return messages;
    }

    @Test
    public void appStartRestoresTheSessionAndSchedulesTheAlarm() throws Exception {
        TestSupport.signIn();
        Session.setActiveSession(null);
        app().onCreate();

        assertTrue(ivyLog().contains("IvyApp.onCreate"));
        assertEquals(SessionState.OPENED_TOKEN_UPDATED, Session.getActiveSession().getState());
        assertTrue(Session.getActiveSession().getPermissions().contains("video_upload"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(IvyApp.WAKE_UP_PERIOD, alarm.interval);
        assertEquals(SendNoteAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        app().getPreferences().saveIsFacebookLogin(false);
        app().onCreate();
        assertFalse(TestSupport.SESSION_FILE.exists());
    }

    @Test
    public void manifestReceiversGetThePhoneStateThePackagesAndTheBoot() {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        List<String> messages = logged();
        assertTrue(messages.indexOf("Phone state: RINGING") < messages.lastIndexOf("Phone state: IDLE"));
        assertTrue(messages.contains("Phone state: RINGING"));

        // Robolectric matches the manifest's filter without its data scheme, so the phone's
        // "package:" data is left off.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED);
        app().sendBroadcast(added);
        idle();
        assertTrue(logged().contains("Stringnote is not installed"));
        PackageInfo stringnote = new PackageInfo();
        stringnote.packageName = "com.ralrino.stringnote";
        shadowOf(app().getPackageManager()).installPackage(stringnote);
        app().sendBroadcast(added);
        idle();
        assertTrue(logged().contains("Stringnote is installed. Let's delete file"));

        List<BroadcastReceiver> boot = shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(boot.get(0) instanceof BootUpReceiver);
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheLogAndEndsTheProcess() throws Exception {
        Robolectric.buildActivity(Login.class).setup();
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("camera gone");
            }
        });
        crashing.start();
        crashing.join();

        String log = ivyLog();
        assertTrue(log, log.contains("Uncaught exception in com.ralrino.ivy.Login"));
        assertTrue(log.contains("java.lang.IllegalStateException: camera gone"));
        assertTrue(log.contains("\tat com.ralrino.ivy.AppTest$1.run"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
