package com.ralrino.ivy;

import static com.ralrino.ivy.TestSupport.app;
import static com.ralrino.ivy.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.ralrino.ivy.data.NoteEntity;
import com.ralrino.ivy.data.NoteStatus;
import com.ralrino.ivy.data.SettingsHolder;
import com.ralrino.ivy.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts from TestSupport.reset(), so no preferences, session or session file carry over
 * from another test.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Signs in through Login as a user does and opens the Settings screen it starts. */
    private ActivityController<Settings> loggedIn() {
        Login login = TestSupport.signIn();
        // Settings is built from the intent that Login started, so it receives whatever extras
        // Login put on it.
        return Robolectric.buildActivity(Settings.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    private static String text(Settings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static NoteEntity note(NoteStatus status) {
        NoteEntity note = new NoteEntity();
        note.setStatus(status);
        note.setTime(System.currentTimeMillis());
        app().getDao().createNote(note);
        return note;
    }

    @Test
    public void settingsShowDefaultsSaveEditsAndShowTheStatistics() {
        ActivityController<Settings> controller = loggedIn();
        Settings settings = controller.get();
        // These are the defaults shown when nothing has been saved yet.
        assertEquals("My video", text(settings, R.id.noteTitle));
        assertEquals("grew at #address# on #time#", text(settings, R.id.noteDescription));
        // With no notes yet, the statistics show "-" for the date and "0" for the total.
        assertEquals("-", text(settings, R.id.stat_date));
        assertEquals("0", text(settings, R.id.stat_total));
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals(UpdateService.UPDATE_NOTIFICATION_INTENT, service.getAction());

        ((EditText) settings.findViewById(R.id.noteTitle)).setText("Garden");
        ((EditText) settings.findViewById(R.id.noteDescription)).setText("  ");
        // Closing the screen saves the edits. The blank description is saved as well, yet it reads
        // back as the default text.
        controller.pause().stop().destroy();
        // The note is created only after the first screen is gone, so only the second screen can
        // count it.
        NoteEntity done = note(NoteStatus.DONE);

        // This screen is built without the Login intent; the saved title must still come back.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Garden", text(again, R.id.noteTitle));
        assertEquals("grew at #address# on #time#", text(again, R.id.noteDescription));
        assertEquals(NoteEntity.toString(done.getTime()), text(again, R.id.stat_date));
        assertEquals("1", text(again, R.id.stat_total));
    }

    @Test
    public void savedTitleAddressAndDateAreReadBack() {
        SettingsHolder saved = new SettingsHolder();
        saved.setTitleAddress("Paris");
        saved.setTitleDate("12-12-2026");
        app().getPreferences().saveSettings(saved);
        assertEquals("Paris", app().getPreferences().getSettings().getTitleAddress());
        // The saved date wins over the defaults passed to getSettings.
        assertEquals("12-12-2026", app().getPreferences().getSettings("My video", "grew").getTitleDate());
    }

    @Test
    public void settingsWarnOfNoLocationAndOfStringnote() {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both the network and GPS providers off, Settings warns that location is needed.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(Settings.class).setup();
        assertEquals(app().getString(R.string.set_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Turning GPS on stops the location warning, so the stringnote message becomes the latest
        // dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PackageInfo stringnote = new PackageInfo();
        stringnote.packageName = "com.ralrino.stringnote";
        shadowOf(app().getPackageManager()).installPackage(stringnote);
        // Clears the first dialog, so the next latest dialog can only come from the second screen.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Settings.class).setup();
        assertEquals(app().getString(R.string.stringnote_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logoutAsksThenSignsOutClearsEverythingAndOpensLogin() throws InterruptedException {
        Settings settings = loggedIn().get();
        ((EditText) settings.findViewById(R.id.noteTitle)).setText("Garden");
        settings.saveSettings();
        // A NEW note counts as not published, which makes the logout question the longer
        // alarm_msg_body warning.
        note(NoteStatus.NEW);

        settings.findViewById(R.id.logoutBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alarm_msg_body), shadowOf(ask).getMessage().toString());
        // Declining must leave the login and the unpublished note as they were.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(app().getPreferences().isFacebookLogin());
        assertEquals(1, app().getDao().findAllNotPublished().size());

        settings.findViewById(R.id.logoutBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout waits on a background thread for the app's mutex, then returns to the screen.
        for (int i = 0; i < 500 && !settings.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }

        assertTrue(settings.isFinishing());
        assertNull(Session.getActiveSession());
        assertFalse(app().getPreferences().isFacebookLogin());
        assertNull(app().getPreferences().getSettings().getNoteTitle());
        assertTrue(app().getDao().findAllNotPublished().isEmpty());
        // Logging out also deletes the session file that TestSupport.reset() cleared.
        assertFalse(TestSupport.SESSION_FILE.exists());
        assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutWithEveryNotePublishedAsksPlainly() {
        Settings settings = loggedIn().get();
        // When every note is DONE, nothing is unpublished, so the plain question is asked instead.
        note(NoteStatus.DONE);
        settings.findViewById(R.id.logoutBtn).performClick();
        assertEquals("Do you want to logout?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void accountItemOpensAccountWithTheSignedInName() {
        Settings settings = loggedIn().get();
        settings.getAccountMenuItem().performClick();
        // Account is started for a result, so it is read from the started-for-result queue.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Account account = Robolectric.buildActivity(Account.class, intent).setup().get();
        ViewGroup content = (ViewGroup) account.findViewById(android.R.id.content);
        // The name is the account that the Session stub signs in from "facebook.user".
        assertEquals("Ada Lovelace", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void statisticsBroadcastRefreshesAndAuthExpiredLogsOut() {
        Settings settings = loggedIn().get();
        note(NoteStatus.DONE);
        app().sendBroadcast(new Intent(UpdateService.UPDATE_STATISTICS_INTENT));
        // Broadcast receivers run on the main looper, so nothing changes until it is idled.
        idle();
        assertEquals("1", text(settings, R.id.stat_total));

        // An expired login must sign out, clear unpublished notes and finish the screen without
        // asking.
        app().sendBroadcast(new Intent(UpdateService.ACTION_AUTH_EXPIRED));
        idle();
        assertTrue(settings.isFinishing());
        assertTrue(app().getDao().findAllNotPublished().isEmpty());
        assertEquals("Authentication expired. Please login again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitItemShutsTheServiceDownAndEndsTheProcess() {
        Settings settings = loggedIn().get();
        // Creating the service gives UpdateService an instance, so the exit can be seen to clear
        // it.
        Robolectric.buildService(UpdateService.class).create();

        shadowOf(settings).clickMenuItem(R.id.exit);
        // Exit restarts Settings with the EXIT extra, and that new screen does the shutdown.
        Intent exit = shadowOf(settings).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        Settings last = Robolectric.buildActivity(Settings.class, exit).setup().get();

        assertNull(UpdateService.getInstance());
        assertTrue(last.isFinishing());
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
