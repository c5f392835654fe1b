package com.dordevio.bbm.post;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.utils.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the posting tests do again and again: users at the stand-in, the signed-in device, results between screens. */
final class Steps {

    private Steps() {
    }

    /** Signs a new user up at the stand-in (SMS code, password form); answers {uid, token}. */
    static String[] signUp(String nickname) throws Exception {
        String mobile = "176" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        JSONObject data = new JSONObject(Host.stub("/auth/register", "mobile=" + mobile + "&vcode="
                + Host.smsCode(mobile) + "&password=123456&nickname=" + nickname)).getJSONObject("data");
        return new String[] {data.getString("user_id"), data.getString("tokens")};
    }

    /** a asks b to be friends and b agrees. */
    static void befriend(String[] a, String[] b) {
        Host.stub("/friend/apply", "uid=" + a[0] + "&token=" + a[1] + "&fid=" + b[0]);
        Host.stub("/friend/doapply", "uid=" + b[0] + "&token=" + b[1] + "&fid=" + a[0] + "&state=1");
    }

    /** The device is signed in as user, with the given birthday and sex. */
    static void signIn(String[] user, String bday, String sex) {
        PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "user_id", user[0]);
        PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "tokens", user[1]);
        PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "bday", bday);
        PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "sex", sex);
    }

    /** The screen that from (or any screen) started for result and was not handed back yet, created and resumed. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Host.start(intent);
    }

    /** Hands the result the finished child set back to parent, as the system does for startActivityForResult. */
    static void back(Activity parent, Activity child) {
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The stand-in's post whose content is text. */
    static JSONObject feed(String text) throws Exception {
        JSONArray feeds = new JSONObject(Host.stub("/stub/state", null)).getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.getJSONObject(i).getString("content").equals(text)) {
                return feeds.getJSONObject(i);
            }
        }
        return null;
    }
}
