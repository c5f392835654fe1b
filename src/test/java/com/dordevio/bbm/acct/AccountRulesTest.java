/*
 * Checks the refusals and fallbacks behind the account flows. These are: a stale session falling
 * back to the login screen, the register form's field order, a taken mobile, a wrong reset code,
 * an unanswered avatar upload, and a declined optional update. Some tests send a code with
 * Host.stub first and open WriteCodeActivity directly with register extras, skipping the form. The
 * backend is then checked through AccountJobsTest.logsIn and Host.smsCode. Tests that change the
 * version answer restore it in finally.
 */
package com.dordevio.bbm.acct;

import static com.dordevio.bbm.Users.app;
import static com.dordevio.bbm.Users.click;
import static com.dordevio.bbm.Users.setPref;
import static com.dordevio.bbm.Users.type;
import static com.dordevio.bbm.Users.waitStarted;
import static com.dordevio.bbm.Users.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.ForgetPasswordActivity;
import com.dordevio.bbm.activity.LoginActivity;
import com.dordevio.bbm.activity.RegisterActivity;
import com.dordevio.bbm.activity.WelcomeActivity;
import com.dordevio.bbm.activity.WriteCodeActivity;
import com.dordevio.bbm.utils.PreferencesManger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The rules and refusals the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** An expired session whose stored password no longer logs in goes back to the login screen, marked as logged out. */
    @Test
    public void expiredSessionWithStalePasswordGoesToLogin() throws Exception {
        // The stored password no longer matches the backend, the token is stale and expire_time 1
        // is long past, so the start must try a fresh login, and that login fails.
        String mobile = AccountJobsTest.user("pw");
        setPref("account", mobile);
        setPref("password", "changed elsewhere");
        setPref("tokens", "old");
        setPref("expire_time", "1");
        PreferencesManger.setExit(app(), false);
        Activity welcome = Host.start(new Intent(app(), WelcomeActivity.class));
        waitStarted(LoginActivity.class);
        waitToast(R.string.loginActivity_fail);
        // The failed login sets the exit flag, so the user counts as logged out.
        assertTrue(PreferencesManger.getExit(app()));
    }

    /** The register form sends no code until nickname, avatar and the terms are given. */
    @Test
    public void registerFormIsCheckedBeforeAnyCode() throws Exception {
        String mobile = Users.newMobile();
        Activity reg = Host.start(new Intent(app(), RegisterActivity.class));
        type(reg, R.id.et_account, mobile);
        type(reg, R.id.ed_password, "pw");
        // Each press stops at the first missing field, in the order nickname, avatar, terms.
        click(reg, R.id.bt_register);
        waitToast(R.string.loginActivity_input_name);
        type(reg, R.id.et_name, "名字");
        click(reg, R.id.bt_register);
        waitToast(R.string.loginActivity_input_photo);
        AccountJobsTest.takePhoto(reg);
        // This click leaves the terms box unticked, so the third press is refused for the terms.
        click(reg, R.id.agree_cb);
        click(reg, R.id.bt_register);
        waitToast(R.string.re_no_agree);
        // The form never sent a code to this mobile, so smsCode is empty.
        assertEquals("", Host.smsCode(mobile));
    }

    /** A registered mobile cannot register again, and a wrong code resets no password. */
    @Test
    public void takenMobileAndWrongResetCodeAreRefused() throws Exception {
        String mobile = AccountJobsTest.user("first");
        // Sends a code directly so that WriteCodeActivity can be opened with the register extras
        // without the form.
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        Activity code = Host.start(new Intent(app(), WriteCodeActivity.class).putExtra("phone", mobile)
                .putExtra("password", "second").putExtra("nickname", "又一个").putExtra("photoUrl", "none"));
        type(code, R.id.et_code, Host.smsCode(mobile));
        click(code, R.id.bt_register_ok);
        // Even with the right code, an already registered mobile is refused.
        waitToast(R.string.registerActivity_fail);

        Activity reset = Host.start(new Intent(app(), ForgetPasswordActivity.class));
        type(reset, R.id.ed_phone, mobile);
        // Prefixing x makes the reset code wrong; first must still log in, and neither second nor
        // third may.
        type(reset, R.id.ed_code, "x" + Host.smsCode(mobile));
        type(reset, R.id.ed_password, "third");
        click(reset, R.id.bt_register_ok);
        waitToast(R.string.acct_password_fail);
        assertTrue(AccountJobsTest.logsIn(mobile, "first"));
        assertFalse(AccountJobsTest.logsIn(mobile, "second") || AccountJobsTest.logsIn(mobile, "third"));
    }

    /** A registration whose avatar upload gets no answer says so and stops the spinner. */
    @Test
    public void registrationWithUnansweredAvatarUploadSaysSo() throws Exception {
        String mobile = Users.newMobile();
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        // A real 64×64 file is passed as photoUrl, so the registration attempts the upload.
        String photo = Users.photo(new File(app().getCacheDir(), "avatar.jpg"), 64, 64, 0);
        Activity code = Host.start(new Intent(app(), WriteCodeActivity.class).putExtra("phone", mobile)
                .putExtra("password", "pw").putExtra("nickname", "新人").putExtra("photoUrl", photo));
        type(code, R.id.et_code, Host.smsCode(mobile));
        // The upload path stays unanswered only while the block runs, so both the click and the
        // network-error toast must happen inside it.
        Host.whileDown("/lxfsws/fsws/lxfs/upload", () -> {
            click(code, R.id.bt_register_ok);
            waitToast(R.string.net_error);
        });
        // The progress dialog must be dismissed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An update that is not forced can be declined on start; the start then goes on to the login screen. */
    @Test
    public void optionalUpdateDeclinedOnStart() throws Exception {
        try {
            // type=0 is not forced: the start shows a dialog. Declining it lets the start go on,
            // and with no session it ends on LoginActivity.
            Host.stub("/stub/version", "versionCode=2&type=0");
            Activity welcome = Host.start(new Intent(app(), WelcomeActivity.class));
            AccountJobsTest.answerDialog("检测到新版本", DialogInterface.BUTTON_NEGATIVE);
            waitStarted(LoginActivity.class);
        } finally {
            Host.stub("/stub/version", "versionCode=1&type=0");
        }
    }
}
