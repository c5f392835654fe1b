package com.dordevio.bbm.acct;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

/** What the account tests share: fresh mobiles, users made at the stand-in, typing, clicking, waiting. */
final class Acct {
    private static final String BASE = String.format("%05d", new Random().nextInt(100000));
    private static int count;

    private Acct() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String str(int id) {
        return app().getString(id);
    }

    static String mobile() {
        return "186" + BASE + String.format("%03d", ++count);
    }

    /** A user registered directly at the stand-in (not through the app); answers its mobile. */
    static String user(String password) {
        String mobile = mobile();
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        Host.stub("/auth/register", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile) + "&password=" + password
                + "&nickname=u" + mobile + "&sex=1");
        return mobile;
    }

    /** The stand-in's user with this mobile, or null. */
    static JsonObject backendUser(String mobile) {
        JsonObject users = JsonParser.parseString(Host.stub("/stub/state", null)).getAsJsonObject().getAsJsonObject("users");
        for (java.util.Map.Entry<String, JsonElement> e : users.entrySet()) {
            if (mobile.equals(e.getValue().getAsJsonObject().get("mobile").getAsString())) {
                return e.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** Whether the stand-in lets mobile + password log in. */
    static boolean logsIn(String mobile, String password) {
        return Host.stub("/auth/login", "mobile=" + mobile + "&password=" + password).contains("\"code\":1,");
    }

    static String pref(String key) {
        return PreferencesUtils.getStringPreference(app(), key, "");
    }

    static void setPref(String key, String value) {
        PreferencesUtils.setStringPreferences(app(), key, value);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks as a user can: only an enabled, shown view; messages shown before are forgotten. */
    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("enabled " + v, v.isEnabled() && v.isShown());
        ShadowToast.reset();
        v.performClick();
    }

    /** Waits for the message the screen shows (toast). */
    static void waitToast(String text) {
        assertTrue("toast " + text + ", saw " + ShadowToast.getTextOfLatestToast(),
                Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Waits for the dialog with this title (a progress dialog may show first) and presses its button. */
    static void answerDialog(String title, int button) {
        assertTrue("dialog " + title, Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Waits for the activity a starts next and checks its class. */
    static Intent waitStarted(Activity a, Class<?> type) {
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, toast " + ShadowToast.getTextOfLatestToast(), next);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return next;
    }
}
