/*
 * Drives the app's account screens end to end under Robolectric. Each test starts an activity with
 * Host.start, types and clicks through the Users helpers, then waits for a toast or for the next
 * activity with waitStarted. It then checks both the backend record (stored) and the local
 * preferences (pref). The helpers user and session put a registered account and a saved login in
 * place before a screen opens. takePhoto plays the camera for the avatar dialogs, and user, logsIn
 * and answerDialog are also used by the other account test classes. A screen reached through
 * waitStarted must be passed to Host.start before it can be typed into.
 */
package com.dordevio.bbm.acct;

import static com.dordevio.bbm.Users.assertNoCleartext;
import static com.dordevio.bbm.Users.app;
import static com.dordevio.bbm.Users.click;
import static com.dordevio.bbm.Users.pref;
import static com.dordevio.bbm.Users.setPref;
import static com.dordevio.bbm.Users.stored;
import static com.dordevio.bbm.Users.text;
import static com.dordevio.bbm.Users.type;
import static com.dordevio.bbm.Users.waitStarted;
import static com.dordevio.bbm.Users.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.ForgetPasswordActivity;
import com.dordevio.bbm.activity.LoginActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.RegisterActivity;
import com.dordevio.bbm.activity.SelectLabelActivity;
import com.dordevio.bbm.activity.ServiceTermActivity;
import com.dordevio.bbm.activity.SetMessageActivity;
import com.dordevio.bbm.activity.SettingActivity;
import com.dordevio.bbm.activity.UpdateActivity;
import com.dordevio.bbm.activity.WelcomeActivity;
import com.dordevio.bbm.activity.WriteCodeActivity;
import com.dordevio.bbm.service.DownloadService;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/** The account jobs of issue 4, each driven through its screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        // Runs before every test; each test then makes its own account with a new mobile, so no
        // test reuses another's user.
        Host.setUp();
    }

    /** Jobs 1 and 8: empty-field checks, a refused password, then a login that stores the session and the push id. */
    @Test
    public void logInWithMobileAndPassword() throws Exception {
        String mobile = user("pw1");
        Activity login = Host.start(new Intent(app(), LoginActivity.class));
        View password = login.findViewById(R.id.et_password);
        // Pressing Enter in the empty password field must already give the empty-account toast, so
        // the keyboard path is checked as well as the button.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitToast(R.string.loginActivity_input_account);
        // A seven-digit account is refused with its own too-short toast even though the password
        // is right.
        type(login, R.id.et_account, "1860000");
        type(login, R.id.et_password, "pw1");
        click(login, R.id.bt_login);
        waitToast(R.string.loginActivity_input_account_long);
        type(login, R.id.et_account, mobile);
        type(login, R.id.et_password, "wrong");
        click(login, R.id.bt_login);
        waitToast(R.string.loginActivity_fail);
        // The refused login leaves no token behind, so tokens still reads as empty.
        assertEquals("", pref("tokens"));

        type(login, R.id.et_password, "pw1");
        click(login, R.id.bt_login);
        waitStarted(MainActivity.class);
        JSONObject u = stored(mobile);
        assertEquals(u.getString("token"), pref("tokens"));
        assertEquals(u.getString("uid"), pref("user_id"));
        assertEquals("u" + mobile, pref("nickname"));
        assertEquals(mobile, pref("account"));
        // The expiry is in seconds and must lie more than a day ahead: with now at 1,000,000 s it
        // has to exceed 1,086,400.
        assertTrue(Long.parseLong(pref("expire_time")) > System.currentTimeMillis() / 1000 + 86400);
        // The device's push id from Utils.getCid must have reached the backend with the login and
        // been saved there as cid.
        assertEquals(Utils.getCid(app()), u.getString("cid"));
        assertNoCleartext();
    }

    /** Job 2: a session far from expiry goes straight on; one about to expire logs in again with the stored account. */
    @Test
    public void startWithStoredSession() throws Exception {
        String mobile = user("pw2");
        // Expiry values are in seconds, the unit the login writes to expire_time.
        long now = System.currentTimeMillis() / 1000;
        // With five hours left the welcome screen keeps the session as it is, so expire_time is
        // still exactly the value written.
        session(mobile, "pw2", now + 5 * 3600);
        Host.start(new Intent(app(), WelcomeActivity.class));
        waitStarted(MainActivity.class);
        assertEquals(String.valueOf(now + 5 * 3600), pref("expire_time"));

        // With three hours left the session is renewed by logging in again with the stored account
        // and password, which moves expire_time past a day ahead and stores the backend's current
        // token.
        session(mobile, "pw2", now + 3 * 3600);
        Host.start(new Intent(app(), WelcomeActivity.class));
        waitStarted(MainActivity.class);
        assertTrue(Long.parseLong(pref("expire_time")) > now + 86400);
        assertEquals(stored(mobile).getString("token"), pref("tokens"));
        assertNoCleartext();
    }

    /** Jobs 3 and 8: register with an avatar; a wrong code is refused, the code is resent, the right one registers. */
    @Test
    public void registerWithCodeAndAvatar() throws Exception {
        // Unlike user(), this mobile is not registered yet, because the registration is done
        // through the screens.
        String mobile = Users.newMobile();
        Activity reg = Host.start(new Intent(app(), RegisterActivity.class));
        type(reg, R.id.et_name, "小买");
        type(reg, R.id.et_account, mobile);
        type(reg, R.id.ed_password, "pw3");
        // The woman button is what makes the label screen receive sex "1", checked on its intent
        // below.
        click(reg, R.id.bt_woman);
        takePhoto(reg);
        click(reg, R.id.tv_service_terms);
        waitStarted(ServiceTermActivity.class);
        click(reg, R.id.bt_register);
        // The code screen is reached only once the form passes; Host.smsCode then reads the code
        // sent to this mobile.
        Activity code = Host.start(waitStarted(WriteCodeActivity.class));
        String first = Host.smsCode(mobile);

        type(code, R.id.et_code, "x" + first);
        click(code, R.id.bt_register_ok);
        waitToast(R.string.registerActivity_fail);
        // Advances the main looper by 61 seconds before the get-code button is pressed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(code, R.id.bt_get_code);
        // The resend answers with a toast whose text is the literal access, and the progress
        // dialog must be closed afterwards.
        waitToast("access");
        assertFalse("spinner left", ShadowDialog.getLatestDialog().isShowing());
        String second = Host.smsCode(mobile);
        // A resend must issue a new code, not repeat the first one.
        assertNotEquals(first, second);

        type(code, R.id.et_code, second);
        click(code, R.id.bt_register_ok);
        Intent labels = waitStarted(SelectLabelActivity.class);
        // first=true is what makes the label screen ask for the birthday, as birthdayAndLabels
        // shows.
        assertEquals("1", labels.getStringExtra("sex"));
        assertTrue(labels.getBooleanExtra("first", false));
        JSONObject u = stored(mobile);
        assertEquals("小买", u.getString("nickname"));
        assertEquals(Utils.getCid(app()), u.getString("cid"));
        String icon = u.getString("icon");
        // The avatar was uploaded: the backend keeps a path under /upload/, the same path is
        // stored locally, and requesting it through Host.stub returns content.
        assertTrue(icon, icon.startsWith("/upload/"));
        assertEquals(icon, pref("icon"));
        assertFalse(Host.stub(icon, null).isEmpty());
        assertNoCleartext();
    }

    /** Job 4: first run asks the birthday, then takes at most three labels of the age/sex set. */
    @Test
    public void birthdayAndLabels() throws Exception {
        String mobile = user("pw4");
        // An expired session is enough here, because the label screen is opened directly rather
        // than through WelcomeActivity.
        session(mobile, "pw4", 0);
        // With first=true the screen opens the date picker at once, which the next lines take from
        // ShadowDialog.
        Activity a = Host.start(new Intent(app(), SelectLabelActivity.class).putExtra("sex", "1").putExtra("first", true));
        int year = Calendar.getInstance().get(Calendar.YEAR) - 20;
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month 0 is January, and the saved birthday is written as year-1-1 with no
        // zero padding.
        picker.updateDate(year, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String bday = year + "-1-1";
        // The birthday is saved asynchronously, so the test polls until it appears in the
        // preferences before checking the backend copy.
        assertTrue(Host.waitFor(() -> bday.equals(pref("bday"))));
        assertEquals(bday, stored(mobile).getString("bday"));

        // Box cb_labelN stands for set[N], as the saved tags below show.
        String[] set = app().getResources().getStringArray(R.array.label_name_text12);
        click(a, R.id.ok_tv);
        waitToast(R.string.select_label_not_empty);
        // Four boxes are clicked in order. The fourth goes over the limit of three, gets the toast
        // and stays unchecked, while the first three fill the chosen slots in click order.
        int[] boxes = {R.id.cb_label0, R.id.cb_label4, R.id.cb_label7, R.id.cb_label9};
        for (int id : boxes) {
            click(a, id);
        }
        waitToast(R.string.select_label_three);
        assertFalse(((CheckBox) a.findViewById(R.id.cb_label9)).isChecked());
        assertEquals(set[4], text(a, R.id.tv_label2));
        click(a, R.id.ok_tv);
        waitStarted(MainActivity.class);
        // Tags are saved comma-joined in click order: set[0], then set[4], then set[7].
        String tags = set[0] + "," + set[4] + "," + set[7];
        assertEquals(tags, stored(mobile).getString("tags"));
        assertEquals(tags, pref("tags"));
    }

    /** Job 5: reset a forgotten password from the login screen, then change it from the settings. */
    @Test
    public void resetAndChangePassword() throws Exception {
        String mobile = user("old5");
        Activity login = Host.start(new Intent(app(), LoginActivity.class));
        click(login, R.id.bt_forget_password);
        Activity reset = Host.start(waitStarted(ForgetPasswordActivity.class));
        type(reset, R.id.ed_phone, mobile);
        // newPassword presses get-code, types the code and the new password, and confirms that the
        // new password logs in.
        newPassword(reset, mobile, "new5");
        // A successful reset closes the screen, and the old password stops working.
        assertTrue(reset.isFinishing());
        assertFalse(logsIn(mobile, "old5"));

        // The change path needs a logged-in session that holds the current password, new5.
        session(mobile, "new5", 0);
        Activity settings = Host.start(new Intent(app(), SettingActivity.class));
        click(settings, R.id.lay_change_password);
        Activity change = Host.start(waitStarted(ForgetPasswordActivity.class));
        // Opened from the settings, the same ForgetPasswordActivity comes with the account's
        // mobile already filled in.
        assertEquals(mobile, text(change, R.id.ed_phone));
        newPassword(change, mobile, "new6");
        // The locally kept password is updated too, so a later automatic login uses new6.
        assertEquals("new6", pref("password"));
        assertFalse(logsIn(mobile, "new5"));
    }

    /** On ForgetPasswordActivity with the mobile filled in: gets the code, types it and the new password, which then logs in. */
    private static void newPassword(Activity screen, String mobile, String password) throws Exception {
        click(screen, R.id.bt_get_code);
        waitToast(R.string.acct_code_sent);
        // The code is read only after the sent toast, so smsCode returns the code of this request.
        type(screen, R.id.ed_code, Host.smsCode(mobile));
        type(screen, R.id.ed_password, password);
        click(screen, R.id.bt_register_ok);
        waitToast(R.string.acct_password_ok);
        // Checks against the backend directly, whatever the screen itself stored.
        assertTrue(logsIn(mobile, password));
    }

    /** Job 6: a newer version on start opens UpdateActivity, whose download fetches the package; settings say when none is newer. */
    @Test
    public void checkForUpdates() throws Exception {
        // The version answer is changed only for this test; finally restores versionCode 1, so the
        // other tests see no newer version.
        try {
            // type=1 leads straight to UpdateActivity on start, while type=0 first shows a dialog
            // that can be declined. v is the JSON answer, used to check the message text.
            String v = Host.stub("/stub/version", "versionCode=2&type=1&versionName=2.0");
            Activity welcome = Host.start(new Intent(app(), WelcomeActivity.class));
            Activity update = Host.start(waitStarted(UpdateActivity.class));
            assertTrue(text(update, R.id.app_version).contains("2.0"));
            // The 256KB shown matches the file length checked after the download: 256 × 1024 =
            // 262,144 bytes.
            assertTrue(text(update, R.id.app_size).contains("256KB"));
            assertEquals(Users.json(v).getJSONObject("data").getString("versionMsg"),
                    text(update, R.id.update_msg));
            click(update, R.id.update);
            // The download runs in a started service. Robolectric does not run started services by
            // itself, so the test builds and starts it with start id 1.
            Intent service = shadowOf(update).getNextStartedService();
            assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            NotificationManager nm = app().getSystemService(NotificationManager.class);
            // Completion is seen through notification id 1, whose content text turns into the
            // download-success string.
            assertTrue(Host.waitFor(() -> {
                Notification n = shadowOf(nm).getNotification(1);
                return n != null && app().getString(R.string.app_upgrade_download_sucess).equals(shadowOf(n).getContentText());
            }));
            // The package is saved as bbm.apk in the app's external files directory.
            assertEquals(256 * 1024, new File(app().getExternalFilesDir(null), "bbm.apk").length());

            // With type 0 the settings ask first; confirming the dialog opens UpdateActivity with
            // versionName 2.0.
            Host.stub("/stub/version", "versionCode=2&type=0");
            Activity settings = Host.start(new Intent(app(), SettingActivity.class));
            click(settings, R.id.lay_check_update);
            answerDialog("检测到新版本", DialogInterface.BUTTON_POSITIVE);
            assertEquals("2.0", waitStarted(UpdateActivity.class).getStringExtra("versionName"));
            // With versionCode 1 nothing is newer, and the settings answer with the new_version
            // toast instead of a dialog.
            Host.stub("/stub/version", "versionCode=1&type=0");
            click(settings, R.id.lay_check_update);
            waitToast(R.string.new_version);
        } finally {
            Host.stub("/stub/version", "versionCode=1&type=0&versionName=1.0");
        }
    }

    /** Personal information (SetMessageActivity from the settings): nickname, sex, city and a new avatar are saved. */
    @Test
    public void editPersonalInformation() throws Exception {
        String mobile = user("pw9");
        session(mobile, "pw9", 0);
        Activity settings = Host.start(new Intent(app(), SettingActivity.class));
        click(settings, R.id.lay_message);
        Activity info = Host.start(waitStarted(SetMessageActivity.class));
        type(info, R.id.et_name, "新昵称");
        type(info, R.id.tv_city, "杭州");
        click(info, R.id.lay_select_sex);
        // The first item of the sex dialog is saved as sex "0", as the backend record shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        takePhoto(info);
        click(info, R.id.tv_ok);
        // Saving finishes the screen once the backend answers, so the test polls isFinishing
        // before reading the record.
        assertTrue(Host.waitFor(info::isFinishing));
        JSONObject u = stored(mobile);
        assertEquals("新昵称", u.getString("nickname"));
        assertEquals("0", u.getString("sex"));
        assertEquals("杭州", u.getString("city"));
        assertTrue(u.getString("icon").startsWith("/upload/"));
        assertEquals(u.getString("icon"), pref("icon"));
    }

    /** Picks the avatar on screen a with the camera (the test plays the camera app). */
    static void takePhoto(Activity a) throws Exception {
        click(a, R.id.lay_photo);
        // Item 0 of the avatar dialog chooses the camera, which the app launches with
        // ACTION_IMAGE_CAPTURE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 64×64 image is written to the EXTRA_OUTPUT path the app chose, as a camera app would.
        // The result is RESULT_OK with no data intent, so the app has to read the file it named.
        Users.photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 64, 0);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** A user registered directly at the stand-in (not through the app); answers its mobile. */
    static String user(String password) {
        String mobile = Users.newMobile();
        // The nickname is u followed by the mobile, which logInWithMobileAndPassword expects after
        // login, and sex is 1.
        Users.signUp(mobile, "u" + mobile, password, "&sex=1");
        return mobile;
    }

    /** Whether the stand-in lets mobile + password log in. */
    static boolean logsIn(String mobile, String password) {
        // Posts to /auth/login directly and counts an answer containing "code":1, as success. The
        // trailing comma keeps a code such as 10 from matching.
        return Host.stub("/auth/login", "mobile=" + mobile + "&password=" + password).contains("\"code\":1,");
    }

    /** Waits for the dialog with this title (a progress dialog may show first) and presses its button. */
    static void answerDialog(String title, int button) {
        // Matches the title rather than any dialog, because a progress dialog can be the latest
        // one first. String.valueOf turns a missing title into "null" instead of throwing.
        assertTrue("dialog " + title, Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** A stored session of mobile as a login leaves it (expire_time 0 = expired). */
    private static void session(String mobile, String password, long expire) throws Exception {
        // Writes the same preference keys a login writes, taken from the backend record of mobile.
        // setExit(false) marks the user as not logged out, which a failed renewal sets back to
        // true.
        JSONObject u = stored(mobile);
        setPref("account", mobile);
        setPref("password", password);
        setPref("tokens", u.getString("token"));
        setPref("user_id", u.getString("uid"));
        setPref("sex", u.getString("sex"));
        setPref("expire_time", String.valueOf(expire));
        PreferencesManger.setExit(app(), false);
    }
}
