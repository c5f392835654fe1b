package com.dordevio.bbm.feel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Random;

/** What the feel tests share: users and feels made at the stand-in, its state, touches, photos, results. */
final class Feel {
    private static final String BASE = String.format("%05d", new Random().nextInt(100000));
    private static int count;

    private Feel() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new user registered at the stand-in: {uid, token}. */
    static String[] user(String nickname) {
        String mobile = "187" + BASE + String.format("%03d", ++count);
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        JsonObject data = json(Host.stub("/auth/register", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile)
                + "&password=123456&nickname=" + enc(nickname))).getAsJsonObject("data");
        return new String[] {data.get("user_id").getAsString(), data.get("tokens").getAsString()};
    }

    static String[] signIn(String nickname) {
        String[] u = user(nickname);
        PreferencesUtils.setStringPreferences(app(), "user_id", u[0]);
        PreferencesUtils.setStringPreferences(app(), "tokens", u[1]);
        return u;
    }

    /** A 300 x 200 feel posted at the stand-in by u; answers its id. */
    static String post(String[] u, String content, String extra, String at) {
        return json(Host.stub("/xinde/save", "uid=" + u[0] + "&token=" + u[1] + "&img=/upload/x.jpg&width=300&height=200"
                + "&content=" + enc(content) + "&extra=" + enc(extra) + "&at=" + enc(at))).get("data").getAsString();
    }

    static JsonObject state() {
        return json(Host.stub("/stub/state", null));
    }

    static JsonArray find(String list, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : state().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                out.add(e);
            }
        }
        return out;
    }

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A press on child of parent held for ms. */
    static void press(View parent, View child, long ms) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        touch(parent, MotionEvent.ACTION_DOWN, x, y);
        Host.idleFor(ms);
        touch(parent, MotionEvent.ACTION_UP, x, y);
    }

    /** A w x h JPEG of one colour in external storage (as the camera or the album gives it). */
    static String photo(String name, int w, int h, int color) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return file.getAbsolutePath();
    }

    /** Starts what a started for result: {request, activity}. */
    static Object[] follow(Activity a) {
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        return new Object[] {next.intent, Host.start(next.intent)};
    }

    /** Hands the result of follow(a)'s finished activity back to a. */
    static void back(Activity a, Object[] started) {
        Activity done = (Activity) started[1];
        assertTrue(done.isFinishing());
        shadowOf(a).receiveResult((Intent) started[0], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }


    static void answer(Activity a, int code, Intent data) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, code, data);
    }
}
