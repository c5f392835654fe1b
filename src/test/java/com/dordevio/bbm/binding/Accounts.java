package com.dordevio.bbm.binding;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Random;

/** Test data for the binding tests: fresh mobiles, users made at the stand-in, a signed-in session, the stand-in's users. */
final class Accounts {
    private static final Random RANDOM = new Random();

    private Accounts() {
    }

    static String newMobile() {
        return "13" + (100000000 + RANDOM.nextInt(900000000));
    }

    /** Signs a user up at the stand-in (phone, SMS code, password, nickname) and answers the login data. */
    static JSONObject signUp(String mobile, String nickname) throws Exception {
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        String reply = Host.stub("/auth/register", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile)
                + "&password=secret&nickname=" + URLEncoder.encode(nickname, "UTF-8"));
        return new JSONObject(reply).getJSONObject("data");
    }

    /** Stores the session the way the login screen does. */
    static void signIn(JSONObject data) throws Exception {
        PreferencesManger.setUserId(RuntimeEnvironment.getApplication(), data.getString("user_id"));
        PreferencesManger.setTokens(RuntimeEnvironment.getApplication(), data.getString("tokens"));
    }

    /** The stand-in's record of the user with this mobile. */
    static JSONObject user(String mobile) throws Exception {
        JSONObject users = state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            if (mobile.equals(u.getString("mobile"))) {
                return u;
            }
        }
        return null;
    }

    static JSONObject state() throws Exception {
        return new JSONObject(Host.stub("/stub/state", null));
    }

    /** Pending friend requests from one uid to another in the stand-in's state. */
    static boolean requested(String from, String to) throws Exception {
        JSONArray requests = state().getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            if (r.getString("from").equals(from) && r.getString("to").equals(to)) {
                return true;
            }
        }
        return false;
    }
}
