package com.dordevio.bbm.home;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.FirstSentHelpActivity;
import com.dordevio.bbm.activity.LoginActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** What the home tests do as users: accounts (made at the backend), sign-in and posting through the screens. */
final class App {

    private static int seq;
    static Activity sentOk; // the screen after the last post

    private App() {
    }

    /** Host.setUp(); drops nineoldandroids animations an earlier test left (their frames went with its looper). */
    static void setUp() {
        Host.setUp();
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new account made at the backend (SMS code from the stand-in's gateway): its sign-in data. */
    static JSONObject register(String nickname) throws Exception {
        return register(String.format("136%04d%04d", (System.nanoTime() / 1000) % 10000, ++seq), nickname);
    }

    /** The seed's administrator, registered on first use. */
    static JSONObject admin() throws Exception {
        JSONObject in = new JSONObject(Host.stub("/auth/login", "mobile=13900000000&password=pw1234"));
        return in.getInt("code") == 1 ? in.getJSONObject("data") : register("13900000000", "管理员");
    }

    private static JSONObject register(String mobile, String nickname) throws Exception {
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        return new JSONObject(Host.stub("/auth/register", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile)
                + "&password=pw1234&nickname=" + URLEncoder.encode(nickname, "UTF-8") + "&icon=/img/" + mobile + ".png"))
                .getJSONObject("data");
    }

    /** Calls the backend as user. */
    static JSONObject call(JSONObject user, String path, String form) throws Exception {
        return new JSONObject(Host.stub(path, "uid=" + user.getString("user_id") + "&token=" + user.getString("tokens")
                + "&" + form));
    }

    /** Signs in on the login screen, as one who saw the first-use hint (its endless animation keeps the looper busy). */
    static MainActivity login(JSONObject user) throws Exception {
        PreferencesManger.setIsFirst(app(), false);
        Activity login = Host.start(new Intent(app(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.et_account)).setText(user.getString("mobile"));
        ((TextView) login.findViewById(R.id.et_password)).setText("pw1234");
        login.findViewById(R.id.bt_login).performClick();
        return (MainActivity) open();
    }

    /** Waits for the next activity started and starts it. */
    static Activity open() {
        Intent next = Host.nextStarted();
        assertNotNull("no screen opened", next);
        return Host.start(next);
    }

    /** Posts from the home screen's centre button (with 2-4 vote options); answers the fid. */
    static String post(MainActivity main, String text, String... votes) {
        main.findViewById(R.id.bt_group).performClick();
        Activity sent = open();
        if (sent instanceof FirstSentHelpActivity) {
            Host.idleFor(300);
            sent.findViewById(R.id.bt_next).performClick();
            sent = open();
        }
        ((TextView) sent.findViewById(R.id.sent_text_ev)).setText(text);
        ((CheckBox) sent.findViewById(R.id.cb_vote)).setChecked(votes.length > 0);
        int[] ids = {R.id.et_vote1, R.id.et_vote2, R.id.et_vote3, R.id.et_vote4};
        for (int i = 0; i < votes.length; i++) {
            if (i >= 2) {
                sent.findViewById(R.id.bt_add_vote_view).performClick();
            }
            ((TextView) sent.findViewById(ids[i])).setText(votes[i]);
        }
        sent.findViewById(R.id.sent_tv).performClick();
        sentOk = open();
        return sentOk.getIntent().getStringExtra("fid");
    }

    static Activity feed() {
        return AppApplication.getInstance().getMainListActivity();
    }

    static ListView feedList() {
        return (ListView) feed().findViewById(R.id.main_list_lv);
    }

    static View row(Activity feed, String text) {
        return row((ListView) feed.findViewById(R.id.main_list_lv), text);
    }

    /** The list's last row: XListView's footer, which loads more when tapped. */
    static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The row of list showing text, scrolled into view (null if none within 10 s). */
    static View row(ListView list, String text) {
        View[] found = new View[1];
        int[] pos = {0};
        Host.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            list.setSelection(pos[0]++ % Math.max(1, list.getCount()));
            return false;
        });
        return found[0];
    }

    /** The posts a feed list holds, once it holds some. */
    static List<HelpBuy> items(ListView list) {
        List<HelpBuy> out = new ArrayList<>();
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof HelpBuy) {
                out.add((HelpBuy) list.getAdapter().getItem(i));
            }
        }
        return out;
    }

    /** The first view below root whose text is text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of the TextView id below root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static JSONObject state() {
        try {
            return new JSONObject(Host.stub("/stub/state", null));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static JSONObject user(JSONObject user) {
        return state().optJSONObject("users").optJSONObject(user.optString("user_id"));
    }
}
