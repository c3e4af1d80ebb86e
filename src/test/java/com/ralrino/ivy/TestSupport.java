package com.ralrino.ivy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.facebook.Session;
import com.ralrino.ivy.utils.Preferences;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The phone's part for the tests: fresh app singletons, a mounted SD card, the Facebook account
 * "Ada Lovelace", background tasks run in turn, and the app's data folder that the session file
 * goes to.
 */
final class TestSupport {

    static final File SESSION_FILE = new File("/data/data/com.ralrino.ivy/.facebook");

    static IvyApp app() {
        return (IvyApp) RuntimeEnvironment.getApplication();
    }

    static void reset() {
        new Preferences(app());
        Session.setActiveSession(null);
        // The folder must exist before the app writes the session file there; deleting the file
        // means every test starts with no saved session.
        SESSION_FILE.getParentFile().mkdirs();
        SESSION_FILE.delete();
        // The Session stub signs in this account and denies nothing.
        System.setProperty("facebook.user", "Ada Lovelace");
        System.clearProperty("facebook.denied");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so doInBackground is done when execute
        // returns and only onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Signs in through the Login screen as a user does; answers that screen. */
    static Login signIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.getLoginButton().performClick();
        idle();
        return login;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
