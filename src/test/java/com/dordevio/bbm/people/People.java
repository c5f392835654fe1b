package com.dordevio.bbm.people;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Random;

/** Test data for the people tests: users made over the backend stand-in, a session stored as the login screen does. */
final class People {

    private People() {
    }

    /** A mobile number nobody has registered yet. */
    static String newMobile() {
        String mobile;
        do {
            mobile = "139" + String.format("%08d", new Random().nextInt(100000000));
        } while (!Host.stub("/auth/checkmobile?mobile=" + mobile, null).contains("\"code\":1"));
        return mobile;
    }

    /** Registers a user (password 123456); answers its login data (user_id, tokens, mobile, ...). */
    static JSONObject user(String nickname, String sex) {
        String mobile = newMobile();
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        Host.stub("/auth/register", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile) + "&password=123456&nickname="
                + enc(nickname) + "&sex=" + sex);
        return json(Host.stub("/auth/login", "mobile=" + mobile + "&password=123456")).optJSONObject("data");
    }

    /** POSTs form to path as user; answers the reply. */
    static String as(JSONObject user, String path, String form) {
        return Host.stub(path, "uid=" + uid(user) + "&token=" + user.optString("tokens") + "&" + form);
    }

    static void befriend(JSONObject a, JSONObject b) {
        as(a, "/friend/apply", "fid=" + uid(b));
        as(b, "/friend/doapply", "fid=" + uid(a) + "&state=1");
    }

    /** Stores the user's session in the app's prefs as the login screen does after /auth/login. */
    static void signIn(JSONObject user) {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject now = json(Host.stub("/auth/login", "mobile=" + mobile(user) + "&password=123456")).optJSONObject("data");
        PreferencesUtils.setStringPreferences(c, "account", mobile(user));
        for (String key : new String[] {"tokens", "user_id", "nickname", "icon", "sex", "bday", "city", "level", "mode", "gid", "tags"}) {
            PreferencesUtils.setStringPreferences(c, key, now.optString(key));
        }
    }

    static String uid(JSONObject user) {
        return user.optString("user_id");
    }

    static String mobile(JSONObject user) {
        return user.optString("mobile");
    }

    /** The stand-in's state, and its record of a user. */
    static JSONObject state() {
        return json(Host.stub("/stub/state", null));
    }

    static JSONObject stored(JSONObject user) {
        return state().optJSONObject("users").optJSONObject(uid(user));
    }

    /** Whether the stand-in holds a friend request from a to b. */
    static boolean requested(JSONObject a, JSONObject b) {
        return state().toString().contains("\"from\":\"" + uid(a) + "\",\"to\":\"" + uid(b) + "\"");
    }

    static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new RuntimeException(s, e);
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- screens

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Rows of a list without its header and footer views. */
    static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a == null ? 0 : a.getCount();
    }

    /** The laid-out row whose tv_name shows name (null if none). */
    static View row(ListView list, String name) {
        Host.idleFor(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the latest toast shows the string id. */
    static boolean toast(int id) {
        return Host.waitFor(() -> RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The device's last known (GPS) location, which the Baidu stand-in reports. */
    static void locate(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        Context c = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Runs action and answers the request it hands to the WeChat stand-in. */
    static SendMessageToWX.Req share(Runnable action) {
        WXAPIFactory.lastReq = null;
        action.run();
        Host.waitFor(() -> WXAPIFactory.lastReq != null);
        return (SendMessageToWX.Req) WXAPIFactory.lastReq;
    }
}
