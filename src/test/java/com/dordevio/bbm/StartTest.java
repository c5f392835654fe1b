/*
 * Checks two paths at startup. A full launch must end on LoginActivity. WelcomeActivity built with
 * no active network must show the net_error_tip toast.
 */
package com.dordevio.bbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dordevio.bbm.activity.LoginActivity;
import com.dordevio.bbm.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher checks the version, finds no session and, WeChat not being installed, opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherEndsOnLoginScreen() {
        Activity screen = Host.launch();
        assertTrue(screen instanceof LoginActivity);
    }

    @Test
    public void withoutNetworkWelcomeSaysSo() {
        // Only setUp, not launch, so just WelcomeActivity is built and nothing it starts is
        // followed.
        Host.setUp();
        ConnectivityManager cm = (ConnectivityManager) Users.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The wait's result is ignored; the assertion below reports what was shown instead.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null, 3000);
        assertEquals(Users.app().getString(R.string.net_error_tip), ShadowToast.getTextOfLatestToast());
    }
}
