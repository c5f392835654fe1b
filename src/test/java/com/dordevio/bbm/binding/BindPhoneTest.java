/*
 * Drives the phone-binding flow under Robolectric. Each test enters a mobile on BoundPhoneActivity
 * through submitPhone, then enters the code that Host.smsCode reports on
 * WriteSecurityCodeActivity. It then checks which screen starts next and what PreferencesManger
 * and Users.stored hold. The tests share the app field, set in setUp, and the bound field, which
 * each submitPhone call replaces. setUp also empties the EventBus default instance, so that
 * screens from earlier tests no longer hear this test's events. The branches covered are a new
 * number, a registered number with an avatar, network failures at each later step, an avatar that
 * is no image, a malformed number and a wrong code.
 */
package com.dordevio.bbm.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.BoundPhoneActivity;
import com.dordevio.bbm.activity.CompleteMyMessageActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.WriteSecurityCodeActivity;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import de.greenrobot.event.EventBus;

/** Job 1: bind a phone (BoundPhoneActivity -> WriteSecurityCodeActivity -> the next screen), and its branches. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    private Application app;
    /**
     * Set by every submitPhone call; the tests read it afterwards to prove that a completed
     * binding finishes this first screen.
     */
    private BoundPhoneActivity bound;

    @Before
    public void setUp() {
        Host.setUp();
        app = Users.app();
        // EventBus.getDefault builds a new bus lazily when this static is null, so every test
        // starts with no registered subscribers.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // no subscribers of earlier tests
    }

    /** Types the mobile on the bind screen and taps next; answers the screen that starts, if any. */
    private Intent submitPhone(String mobile) {
        bound = (BoundPhoneActivity) Host.start(new Intent(app, BoundPhoneActivity.class));
        ((EditText) bound.findViewById(R.id.phoneEdit)).setText(mobile);
        Button next = (Button) bound.findViewById(R.id.nextButton);
        // The button has to be enabled once a number is typed, or performClick would do nothing
        // and nextStarted would have nothing to answer.
        assertTrue(next.isEnabled());
        next.performClick();
        return Host.nextStarted();
    }

    /** An SMS_RECEIVED broadcast carrying text (one GSM SMS-DELIVER pdu, UCS-2). */
    private static Intent sms(String text) {
        // UCS-2 here means big-endian UTF-16 with two bytes per character, so every Chinese
        // character and every digit of the message costs two bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] head = {0x00, 0x04, 0x06, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x23};
        pdu.write(head, 0, head.length);
        // The user-data length is a single byte, and write(int) keeps only the low eight bits, so
        // the text must stay within 127 characters. The message in the first test has 11
        // characters before the code and 7 after it, which is 36 bytes plus two bytes per code
        // digit.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The platform's SMS parsing reads the "pdus" array and the "format" extra from an
        // SMS_RECEIVED intent, so the receiver sees one incoming message.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    @Test
    public void newNumberSignsUpWithTheSmsCodeAndCompletesTheProfile() throws Exception {
        String mobile = Users.newMobile();
        Intent write = submitPhone(mobile);
        assertEquals(WriteSecurityCodeActivity.class.getName(), write.getComponent().getClassName());
        // The account is saved as soon as the bind screen accepts the number, before any code has
        // been checked.
        assertEquals(mobile, PreferencesManger.getAccount(app));

        WriteSecurityCodeActivity screen = (WriteSecurityCodeActivity) Host.start(write);
        assertEquals(mobile, ((TextView) screen.findViewById(R.id.tv_phone)).getText().toString());
        // No code is typed here: the screen has to pull the code out of the broadcast text itself.
        // The submit button only turns enabled after that, which is why the next line polls for
        // it.
        app.sendBroadcast(sms("【帮帮买】您的验证码是" + Host.smsCode(mobile) + "，5分钟内有效"));
        Button submit = (Button) screen.findViewById(R.id.btn_p_v02_write_security_code_submit);
        assertTrue(Host.waitFor(submit::isEnabled, 3000));
        submit.performClick();

        assertEquals(CompleteMyMessageActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(bound.isFinishing()); // a finished binding closes the binding screen
        JSONObject user = Users.stored(mobile);
        // A successful sign-up must leave the backend's uid, token and device cid in agreement
        // with the local preferences.
        assertEquals(user.getString("uid"), PreferencesManger.getUserId(app));
        assertEquals(user.getString("token"), PreferencesManger.getTokens(app));
        assertEquals(Utils.getCid(app), user.getString("cid"));
    }

    @Test
    public void registeredNumberWithAvatarLogsInResavesTheAvatarAndGoesHome() throws Exception {
        String mobile = Users.newMobile();
        JSONObject data = Users.signUp(mobile, "老用户", "secret", "");
        Host.stub("/user/saveinfo", "uid=" + data.getString("user_id") + "&token=" + data.getString("tokens") + "&icon=/img/old.png");

        WriteSecurityCodeActivity screen = (WriteSecurityCodeActivity) Host.start(submitPhone(mobile));
        // resend once the countdown is over
        TextView resend = (TextView) screen.findViewById(R.id.tv_title_right);
        assertEquals(View.GONE, resend.getVisibility());
        // Advances the paused main looper 61 seconds, past the countdown, so the resend link
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // A resend hides the link again and restarts the timer, so the timer text is no longer
        // empty.
        assertTrue(Host.waitFor(() -> resend.getVisibility() == View.GONE));
        assertFalse(((TextView) screen.findViewById(R.id.tv_p_v02_write_security_code_timer)).getText().toString().isEmpty());

        ((EditText) screen.findViewById(R.id.part_activity_login_senior_code_input)).setText(Host.smsCode(mobile));
        screen.findViewById(R.id.btn_p_v02_write_security_code_submit).performClick();

        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(bound.isFinishing());
        String icon = Users.stored(mobile).getString("icon");
        assertTrue(icon, icon.startsWith("/upload/"));
        assertEquals(icon, PreferencesManger.getIcon(app));
        // A login must not change the password that was set at sign-up.
        assertEquals("secret", Users.stored(mobile).getString("password"));
        Users.assertNoCleartext();
    }

    /** A login that gets no answer ends the wait with a message; an avatar that cannot be fetched or uploaded again still lets the user in. */
    @Test
    public void failedLoginOrAvatarCopyIsNotLeftWaiting() throws Exception {
        String mobile = Users.newMobile();
        JSONObject data = Users.signUp(mobile, "老用户", "secret", "");
        Host.stub("/user/saveinfo", "uid=" + data.getString("user_id") + "&token=" + data.getString("tokens") + "&icon=/img/old2.png");
        // One round per failure point: the login call, the fetch of the old avatar, and the upload
        // of the copy. Only the first round blocks entry to MainActivity.
        String[] paths = {"/auth/register", "/img/old2.png", "/lxfsws/fsws/lxfs/upload"};
        for (String path : paths) {
            // Each round starts fresh screens, so screens from the previous round must not also
            // react to this round's answers.
            ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // only this round's screens hear the answer
            WriteSecurityCodeActivity screen = (WriteSecurityCodeActivity) Host.start(submitPhone(mobile));
            ((EditText) screen.findViewById(R.id.part_activity_login_senior_code_input)).setText(Host.smsCode(mobile));
            Host.whileDown(path, () -> {
                screen.findViewById(R.id.btn_p_v02_write_security_code_submit).performClick();
                if (path.equals(paths[0])) {
                    Users.waitToast(R.string.bm_network_connection_failed);
                } else {
                    assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
                }
                // Every branch must dismiss the progress dialog, whether it ends in a toast or in
                // MainActivity.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            });
        }
        // Round one never logs in, and rounds two and three fail before a new upload exists, so
        // the stored icon keeps its old path.
        assertEquals("/img/old2.png", Users.stored(mobile).getString("icon"));
    }

    /** An avatar address that answers no image still lets the user in. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarThatIsNoImageStillLetsTheUserIn() throws Exception {
        String mobile = Users.newMobile();
        JSONObject data = Users.signUp(mobile, "老用户", "secret", "");
        // The icon path points at something that answers but is not an image.
        Host.stub("/user/saveinfo", "uid=" + data.getString("user_id") + "&token=" + data.getString("tokens") + "&icon=/pages/old.png");
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        WriteSecurityCodeActivity screen = (WriteSecurityCodeActivity) Host.start(submitPhone(mobile));
        ((EditText) screen.findViewById(R.id.part_activity_login_senior_code_input)).setText(Host.smsCode(mobile));
        screen.findViewById(R.id.btn_p_v02_write_security_code_submit).performClick();
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongNumberOrCodeIsRefusedWithTheBackendsMessage() throws Exception {
        // A local screen that hides the field; submitPhone is not used because this number must be
        // rejected.
        BoundPhoneActivity bound = (BoundPhoneActivity) Host.start(new Intent(app, BoundPhoneActivity.class));
        ((EditText) bound.findViewById(R.id.phoneEdit)).setText("138 1234 56");
        Button next = (Button) bound.findViewById(R.id.nextButton);
        next.performClick();
        // The button is disabled while the number is checked and enabled again once it has been
        // refused. Nothing is saved as the account.
        assertFalse(next.isEnabled());
        assertTrue(Host.waitFor(next::isEnabled));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferencesManger.getAccount(app));

        String mobile = Users.newMobile();
        WriteSecurityCodeActivity screen = (WriteSecurityCodeActivity) Host.start(submitPhone(mobile));
        // Picks whichever of two fixed codes differs from the real one, so the code entered is
        // always wrong.
        String wrong = Host.smsCode(mobile).equals("000000") ? "111111" : "000000";
        ((EditText) screen.findViewById(R.id.part_activity_login_senior_code_input)).setText(wrong);
        screen.findViewById(R.id.btn_p_v02_write_security_code_submit).performClick();
        Users.waitToast("验证码错误");
        // A refused code must create no backend user and store no token.
        assertEquals(null, Users.stored(mobile));
        assertEquals("", PreferencesManger.getTokens(app));
    }
}
