package com.ralrino.ivy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void appStartsOnLoginWithItsButton() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IvyApp);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Button button = (Button) login.getLoginButton();
        assertEquals("Log in with Facebook", button.getText().toString());
        assertTrue(button.isEnabled());
    }
}
