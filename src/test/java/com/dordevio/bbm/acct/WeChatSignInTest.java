/*
 * Tests WeChat sign-in started from WelcomeActivity, with the WeChat factory's static installed
 * flag raised for each test and lowered afterwards. authorise taps the WeChat button and routes
 * WeChat's answer through WXEntryActivity back to the same welcome instance, via newIntent. bind
 * completes sign-up by typing the mobile, password and SMS code. boundUser prepares a user by
 * binding a new mobile at the backend with the openid the app stored. The tests then check the
 * tokens, account and profile data left in the preferences and on the backend.
 */
package com.dordevio.bbm.acct;

import static com.dordevio.bbm.Users.app;
import static com.dordevio.bbm.Users.click;
import static com.dordevio.bbm.Users.pref;
import static com.dordevio.bbm.Users.setPref;
import static com.dordevio.bbm.Users.stored;
import static com.dordevio.bbm.Users.text;
import static com.dordevio.bbm.Users.type;
import static com.dordevio.bbm.Users.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.RegisterActivity;
import com.dordevio.bbm.activity.SelectLabelActivity;
import com.dordevio.bbm.activity.WelcomeActivity;
import com.dordevio.bbm.activity.WriteCodeActivity;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** WeChat sign-in from WelcomeActivity (issue 13), WeChat said to be installed. */
@RunWith(RobolectricTestRunner.class)
public class WeChatSignInTest {

    @Before
    public void setUp() {
        Host.setUp();
        // The static flag would carry into other test classes, so tearDown resets it.
        WXAPIFactory.installed = true;
    }

    @After
    public void tearDown() {
        WXAPIFactory.installed = false;
    }

    /** Taps the welcome screen's WeChat button; WeChat answers through WXEntryActivity, which hands back to it. */
    private static void authorise() {
        // The controller is kept so that WeChat's answer can reach this same instance as a new
        // intent.
        ActivityController<WelcomeActivity> welcome =
                Robolectric.buildActivity(WelcomeActivity.class, new Intent(app(), WelcomeActivity.class)).setup();
        View button = welcome.get().findViewById(R.id.lay_we_chat);
        // The WeChat button may appear only after the start's own checks, so the test waits until
        // it is shown.
        assertTrue(Host.waitFor(button::isShown));
        button.performClick();
        // WXEntryActivity takes WeChat's answer and starts WelcomeActivity again; that intent is
        // delivered to the kept instance through newIntent.
        Host.start(waitStarted(WXEntryActivity.class));
        welcome.newIntent(waitStarted(WelcomeActivity.class));
    }

    /** Binds mobile with password from the WeChat sign-up screen; answers the screen binding opens. */
    private static Intent bind(Activity register, String mobile, String password) {
        type(register, R.id.et_account, mobile);
        type(register, R.id.ed_password, password);
        click(register, R.id.bt_register);
        // Binding goes through the same code screen as registration and ends on the label screen,
        // whose intent is returned.
        Activity code = Host.start(waitStarted(WriteCodeActivity.class));
        type(code, R.id.et_code, Host.smsCode(mobile));
        click(code, R.id.bt_register_ok);
        return waitStarted(SelectLabelActivity.class);
    }

    /** A WeChat user (this device's WeChat account) to whom the backend has bound a new mobile; answers the mobile. */
    private static String boundUser() {
        authorise();
        waitStarted(RegisterActivity.class);
        String mobile = Users.newMobile();
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        // Binds at the backend with a freshly sent code, password x and the openid the app stored
        // during authorise.
        Host.stub("/auth/bindmobile", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile) + "&passwd=x&openid=" + pref("openid"));
        return mobile;
    }

    /** Job 1: a new WeChat user goes to sign-up with its WeChat name and head image and binds a mobile. */
    @Test
    public void newWeChatUserSignsUpWithItsWeChatProfileAndBindsAMobile() throws Exception {
        authorise();
        Activity register = Host.start(waitStarted(RegisterActivity.class));
        String openid = pref("openid");
        // Fetches the profile with the access token and openid the app stored, to compare the
        // sign-up screen's prefilled name and head-image extra.
        JSONObject profile = Users.json(Host.stub("/sns/userinfo?access_token=" + pref("access_token") + "&openid=" + openid, null));
        assertEquals(profile.getString("nickname"), text(register, R.id.et_name));
        assertEquals(profile.getString("headimgurl"), register.getIntent().getStringExtra("headimgurl"));

        String mobile = Users.newMobile();
        // After WeChat sign-up, first is false, so the label screen skips the birthday; the
        // default of true makes a missing extra fail.
        assertFalse(bind(register, mobile, "pw13").getBooleanExtra("first", true));
        assertEquals(openid, stored(mobile).getString("openid"));
        assertEquals(stored(mobile).getString("token"), pref("tokens"));
        assertEquals(mobile, pref("account"));
        assertEquals(profile.getString("nickname"), stored(mobile).getString("nickname"));
        assertEquals(profile.getString("nickname"), pref("nickname"));
    }

    /** Job 2: a bound WeChat user signs in with one tap. */
    @Test
    public void boundWeChatUserSignsInWithATap() throws Exception {
        String mobile = boundUser();
        authorise();
        waitStarted(MainActivity.class);
        assertEquals(stored(mobile).getString("token"), pref("tokens"));
        assertEquals(mobile, pref("account"));
    }

    /** Job 3: an expired WeChat session renews its token and signs in; a refresh token WeChat never issued asks WeChat again. */
    @Test
    public void expiredWeChatSessionRenewsItsTokenWithoutATap() throws Exception {
        String mobile = boundUser();
        // Only the token is stale; the start renews it without a tap and reaches MainActivity
        // holding the backend's token.
        setPref("tokens", "old");
        PreferencesManger.setExit(app(), false);
        Host.start(new Intent(app(), WelcomeActivity.class));
        waitStarted(MainActivity.class);
        assertEquals(stored(mobile).getString("token"), pref("tokens"));

        // The session is now expired and its refresh token was never issued, so renewal fails and
        // the app sends a new SendAuth request. lastReq is cleared first so that an earlier
        // request cannot satisfy the check.
        setPref("expire_time", "0");
        setPref("refresh_token", "never-issued");
        WXAPIFactory.lastReq = null;
        Host.start(new Intent(app(), WelcomeActivity.class));
        assertTrue(Host.waitFor(() -> WXAPIFactory.lastReq instanceof SendAuth.Req));
        waitStarted(WXEntryActivity.class);
    }

    /** Job 4: binding a mobile that has an account sets the new password, with which the next start logs in. */
    @Test
    public void bindingAnExistingAccountKeepsTheNewPasswordForTheNextLogin() throws Exception {
        String mobile = Users.newMobile();
        // An existing account with password old-pw, registered without the app.
        Users.signUp(mobile, "老用户", "old-pw", "");
        authorise();
        bind(Host.start(waitStarted(RegisterActivity.class)), mobile, "new-pw");
        // Expiring the session makes the next start log in with the stored password, which must be
        // new-pw.
        setPref("expire_time", "0");
        Host.start(new Intent(app(), WelcomeActivity.class));
        waitStarted(MainActivity.class);
        assertEquals("new-pw", pref("password"));
    }
}
