package com.dordevio.bbm.groupbuy;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Signed-in users for the group-buy tests, and what the screens and the backend stand-in show. */
final class Users {

    private Users() {
    }

    /** Registers a new user with a fresh mobile and stores the session as login does; answers its uid. */
    static String signUp(String nickname) throws JSONException {
        String mobile = String.format("13%09d", (System.nanoTime() / 1000) % 1000000000L);
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        return store(Host.stub("/auth/register", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile)
                + "&password=abc123&nickname=" + nickname));
    }

    /** Signs in as the seeded author of huddle 503. */
    static String signInAuthor() throws JSONException {
        return store(Host.stub("/auth/login", "mobile=13900009003&password=pin9003"));
    }

    private static String store(String reply) throws JSONException {
        JSONObject d = new JSONObject(reply).getJSONObject("data");
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManger.setUserId(app, d.getString("user_id"));
        PreferencesManger.setTokens(app, d.getString("tokens"));
        PreferencesManger.setNickname(app, d.getString("nickname"));
        PreferencesManger.setIcon(app, d.getString("icon"));
        return d.getString("user_id");
    }

    /** The stand-in's list under key (huddles, comments, complaints). */
    static JSONArray state(String key) throws JSONException {
        return new JSONObject(Host.stub("/stub/state", null)).getJSONArray(key);
    }

    static JSONObject huddle(String fid) throws JSONException {
        JSONArray huddles = state("huddles");
        for (int i = 0; i < huddles.length(); i++) {
            if (huddles.getJSONObject(i).getString("fid").equals(fid)) {
                return huddles.getJSONObject(i);
            }
        }
        return null;
    }

    /** The visible view showing exactly text under root, or null. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
