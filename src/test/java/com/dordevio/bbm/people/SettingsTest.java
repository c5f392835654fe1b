/*
 * Starts the settings screen for a freshly signed-up user, then each test taps one row and checks
 * the screen it opens. The screens covered are feedback, profile and labels, phone change by SMS
 * code, password, terms, the update check and logout. Results are checked in three places: the
 * started activity, the preferences that hold the app's session, and the host's stored user or
 * state.
 */
package com.dordevio.bbm.people;

import static com.dordevio.bbm.Users.assertNoCleartext;
import static com.dordevio.bbm.Users.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.LoginActivity;
import com.dordevio.bbm.activity.SettingActivity;
import com.dordevio.bbm.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the settings screen and each screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = Users.app();
    private JSONObject me;
    private Activity settings;

    @Before
    public void setUp() {
        Host.setUp();
        me = Users.signUp("张三", "&sex=1");
        Users.signIn(me);
        // Every test begins on this settings screen.
        settings = Host.start(new Intent(app, SettingActivity.class));
    }

    /** Taps a settings row and opens the screen it asks for. */
    private Activity open(int row) {
        // Consumes the next started intent, so each open reads only the screen its own tap
        // started.
        settings.findViewById(row).performClick();
        return Host.start(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Returns null when the key is absent.
     */
    private String pref(String key) {
        return PreferencesUtils.getStringPreference(app, key, null);
    }

    @Test
    public void feedbackSendsOnlyWithTextAndIsStored() {
        Activity feedback = open(R.id.lay_feedback);
        View send = feedback.findViewById(R.id.tv_ok);
        // Send stays disabled while the text is empty.
        assertFalse(send.isEnabled());
        ((TextView) feedback.findViewById(R.id.ed_feedback)).setText("   ");
        // Text made only of spaces also leaves it disabled.
        assertFalse(send.isEnabled());
        ((TextView) feedback.findViewById(R.id.ed_feedback)).setText("希望能加个收藏功能");
        send.performClick();
        // The screen closes after sending, and then the success toast appears.
        assertTrue(Host.waitFor(feedback::isFinishing));
        Users.waitToast(R.string.feedback_access);
        // The match expects uid directly before content inside one feedback entry.
        assertTrue(Users.state().optJSONArray("feedback").toString().contains("\"uid\":\"" + Users.uid(me) + "\",\"content\":\"希望能加个收藏功能\""));
    }

    @Test
    public void editInformationThenLabelsBackToSettings() {
        Activity info = open(R.id.lay_message);
        ((TextView) info.findViewById(R.id.et_name)).setText("张三丰");
        ((TextView) info.findViewById(R.id.tv_city)).setText("杭州");
        info.findViewById(R.id.lay_select_sex).performClick();
        // Choosing item 0 in the sex dialog saves sex "0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        info.findViewById(R.id.tv_ok).performClick();
        assertTrue(Host.waitFor(info::isFinishing));
        // The new nickname goes both to preferences and to the host.
        assertEquals("张三丰", pref("nickname"));
        JSONObject stored = Users.stored(me);
        assertEquals("张三丰 杭州 0", stored.optString("nickname") + " " + stored.optString("city") + " " + stored.optString("sex"));

        Activity labels = open(R.id.lay_select_label);
        // The first two label checkboxes, whose texts make up the expected tags.
        CheckBox first = (CheckBox) labels.findViewById(R.id.cb_label0), second = (CheckBox) labels.findViewById(R.id.cb_label1);
        first.setChecked(true);
        second.setChecked(true);
        labels.findViewById(R.id.ok_tv).performClick();
        assertTrue(Host.waitFor(labels::isFinishing));
        // Tags are the checked labels' texts joined by a comma, in checkbox order.
        assertEquals(first.getText() + "," + second.getText(), Users.stored(me).optString("tags"));
        // Preferences hold the same tags string as the host.
        assertEquals(Users.stored(me).optString("tags"), pref("tags"));
        assertNull("back to settings, not home", shadowOf(labels).getNextStartedActivity());
    }

    @Test
    public void changePhoneWithSmsCode() {
        Activity change = open(R.id.lay_change_phone);
        // The old-number line is the your_old_number string followed by the current mobile.
        assertEquals(app.getString(R.string.your_old_number) + me.optString("mobile"), text(change, R.id.tv_old_phone_number));
        String mobile = Users.newMobile();
        ((TextView) change.findViewById(R.id.ed_phone)).setText(mobile);
        // Confirm stays disabled until a code is entered.
        assertFalse(change.findViewById(R.id.tv_ok).isEnabled());
        change.findViewById(R.id.bt_get_code).performClick();
        // The host issues a code for the new number, which is read back and typed in.
        assertTrue(Host.waitFor(() -> !Host.smsCode(mobile).isEmpty()));
        ((TextView) change.findViewById(R.id.ed_code)).setText(Host.smsCode(mobile));
        change.findViewById(R.id.tv_ok).performClick();
        assertTrue(Host.waitFor(change::isFinishing));
        // Both the session account and the host's mobile become the new number.
        assertEquals(mobile, pref("account"));
        assertEquals(mobile, Users.stored(me).optString("mobile"));
        assertNoCleartext();
    }

    @Test
    public void passwordTermsAndUpdateCheckOpen() {
        settings.findViewById(R.id.lay_change_password).performClick();
        Intent password = shadowOf(settings).getNextStartedActivity();
        // The password row opens the account screen in change mode, titled acct_change_title.
        assertEquals("change", password.getStringExtra("sort"));
        assertEquals(app.getString(R.string.acct_change_title), text(Host.start(password), R.id.tv_title));
        // The terms screen's text begins with the service terms opening.
        assertTrue(text(open(R.id.lay_terms_service), R.id.tv_service_terms).startsWith("欢迎使用"));
        // With the version endpoint stubbed, the update check shows the new_version toast.
        Host.stub("/stub/version", "versionCode=1&type=0");
        settings.findViewById(R.id.lay_check_update).performClick();
        Users.waitToast(R.string.new_version);
    }

    @Test
    public void logoutClearsTheSessionAndTheAppStartsAtLogin() {
        settings.findViewById(R.id.bt_exit_app).performClick();
        // Logout asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(settings::isFinishing));
        // Both values must be empty strings. pref returns null for a missing key, and null + null
        // reads "nullnull", so a removed key would fail here.
        assertEquals("", pref("user_id") + pref("tokens"));
        // A fresh launch then opens the login screen.
        assertEquals(LoginActivity.class, Host.launch().getClass());
    }
}
