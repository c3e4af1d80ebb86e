package com.ralrino.ivy;

import static com.ralrino.ivy.TestSupport.app;
import static com.ralrino.ivy.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.ralrino.ivy.facebook.AppSessionStatusCallback;
import com.ralrino.ivy.facebook.FBFacade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void appStartsOnLoginWithItsButton() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Log in with Facebook", ((android.widget.Button) login.getLoginButton()).getText().toString());
    }

    @Test
    public void loginSignsInSavesTheUserAndOpensSettings() {
        Login login = TestSupport.signIn();

        assertTrue(app().getPreferences().isFacebookLogin());
        assertEquals("Ada Lovelace", app().getPreferences().getUserName());
        assertTrue(Session.getActiveSession().getPermissions().containsAll(
                java.util.Arrays.asList("read_stream", "publish_actions", "publish_stream", "video_upload")));
        assertTrue(TestSupport.SESSION_FILE.length() > 0);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void savedLoginSignsInWithoutAClick() {
        app().getPreferences().saveIsFacebookLogin(true);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        idle();

        assertEquals(Settings.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedLoginsShowTheirDialogsAndStayLoggedOut() {
        System.setProperty("facebook.denied", "publish_stream");
        Login login = TestSupport.signIn();
        assertEquals("IVY didn't receive publish Facebook permissions. Try again please.", dialogMessage());
        assertFalse(app().getPreferences().isFacebookLogin());
        assertNull(shadowOf(login).getNextStartedActivity());

        System.clearProperty("facebook.user");
        TestSupport.signIn();
        assertEquals("IVY didn't receive basic Facebook permissions. Try again please.", dialogMessage());
        assertFalse(app().getPreferences().isFacebookLogin());
    }

    @Test
    public void meRequestWithoutAUserClosesTheProgress() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A session that is not open: the me request answers no user.
        new AppSessionStatusCallback(FBFacade.getInstance(), login).next(new Session(login));
        idle();
        assertFalse(login.getProgressDialog().isShowing());
    }

    @Test
    public void loginNeedsAnSdCardAndANetwork() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TestSupport.signIn();
        assertEquals(app().getString(R.string.sdcard_msg), dialogMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSupport.signIn();
        assertEquals(app().getString(R.string.no_internet_message), dialogMessage());
        assertNull(Session.getActiveSession());
    }

    @Test
    public void samsungOwnersSeeTheirNoteWithTheAttentionWordsMarked() {
        Login other = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.samsung_layout).getVisibility());

        ShadowBuild.setManufacturer("SAMSUNG");
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        assertEquals(View.VISIBLE, login.findViewById(R.id.samsung_layout).getVisibility());
        Spanned note = (Spanned) ((TextView) login.findViewById(R.id.tvSasmsung)).getText();
        int start = note.toString().indexOf(app().getString(R.string.attention));
        ForegroundColorSpan[] colours = note.getSpans(start, start + 1, ForegroundColorSpan.class);
        StyleSpan[] styles = note.getSpans(start, start + 1, StyleSpan.class);
        assertEquals(1, colours.length);
        assertEquals(start, note.getSpanStart(colours[0]));
        assertEquals(Typeface.BOLD, styles[0].getStyle());
    }
}
