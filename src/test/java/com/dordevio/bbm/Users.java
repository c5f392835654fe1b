/*
 * Shared test steps around users. Accounts are made by calling the backend's auth endpoints
 * directly. A login is stored in the app's preferences the way the login screen stores it. The
 * backend's /stub/state snapshot is read to check what the app did. Screens are driven through
 * clicks, text, toasts, started activities, results and touches. Device data is set up: location,
 * photo files and content providers. Most helpers return JSONObject replies and use optString, so
 * a missing value reads as "".
 */
package com.dordevio.bbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.utils.PreferencesUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * What the tests share as users: accounts made at the backend stand-in, a session stored as the login screen does,
 * the stand-in's state, and driving the screens (texts, clicks, toasts, started screens, results, touches, device data).
 */
public final class Users {

    /** The password of the users signUp makes. */
    public static final String PASSWORD = "123456";

    private Users() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A mobile number nobody has registered yet. */
    public static String newMobile() {
        String mobile;
        do {
            // Gives 11 digits, "139" plus 8 zero-padded ones: 42 becomes 13900000042. The loop
            // repeats until the backend's check replies with "code":1, which is taken to mean the
            // number is free.
            mobile = "139" + String.format("%08d", new Random().nextInt(100000000));
        } while (!Host.stub("/auth/checkmobile?mobile=" + mobile, null).contains("\"code\":1"));
        return mobile;
    }

    /** A user signed up with a fresh mobile and PASSWORD: its login data (user_id, tokens, mobile, ...). */
    public static JSONObject signUp(String nickname) {
        // Empty extra fields, so the form has only the four basic ones.
        return signUp(nickname, "");
    }

    /** The same with more form fields ("&sex=1"). */
    public static JSONObject signUp(String nickname, String more) {
        return signUp(newMobile(), nickname, PASSWORD, more);
    }

    /** Signs mobile up at the stand-in (the SMS code from its gateway, the password form); answers its login data. */
    public static JSONObject signUp(String mobile, String nickname, String password, String more) {
        // The code is requested first, because smsCode reads the last code the backend sent for
        // this mobile. Only the nickname is URL-encoded; more is appended as it is, so it must
        // start with "&".
        Host.stub("/auth/SendVerifyCode", "mobile=" + mobile);
        // optJSONObject gives null when the reply has no data object.
        return json(Host.stub("/auth/register", "mobile=" + mobile + "&vcode=" + Host.smsCode(mobile) + "&password="
                + password + "&nickname=" + encode(nickname) + more)).optJSONObject("data");
    }

    /** Signs in as user (made by signUp) the way the login screen does; answers the session stored. */
    public static JSONObject signIn(JSONObject user) {
        // Logs in with PASSWORD, so this works only for users made with the default password.
        return signIn(user.optString("mobile"), PASSWORD);
    }

    /** Logs mobile in at the stand-in and stores the session it answers in the app's prefs as the login screen does. */
    public static JSONObject signIn(String mobile, String password) {
        JSONObject now = json(Host.stub("/auth/login", "mobile=" + mobile + "&password=" + password)).optJSONObject("data");
        // The preference keys match the ones the login screen writes; a key missing from the reply
        // is stored as "", which replaces an earlier user's value.
        setPref("account", mobile);
        for (String key : new String[] {"tokens", "user_id", "nickname", "icon", "sex", "bday", "city", "level", "mode", "gid", "tags"}) {
            setPref(key, now.optString(key));
        }
        return now;
    }

    public static String uid(JSONObject user) {
        return user.optString("user_id");
    }

    /** POSTs form to path at the stand-in as user; answers the reply. */
    public static JSONObject call(JSONObject user, String path, String form) {
        // The uid and token are put first and form comes after "&"; an empty form leaves a
        // trailing "&".
        return json(Host.stub(path, "uid=" + uid(user) + "&token=" + user.optString("tokens") + "&" + form));
    }

    /** a asks b to be friends and b agrees. */
    public static void befriend(JSONObject a, JSONObject b) {
        // The request must exist before b can accept it, so the order matters; state=1 is the
        // value sent to accept.
        call(a, "/friend/apply", "fid=" + uid(b));
        call(b, "/friend/doapply", "fid=" + uid(a) + "&state=1");
    }

    /** The stand-in's state. */
    public static JSONObject state() {
        return json(Host.stub("/stub/state", null));
    }

    /** Asserts that the app sent no token or password over plain http (the stand-in's record). */
    public static void assertNoCleartext() {
        // Compares the JSON text exactly, so it passes only when the cleartext array is present
        // and empty.
        assertEquals("[]", state().optJSONArray("cleartext").toString());
    }

    /** The stand-in's record of user. */
    public static JSONObject stored(JSONObject user) {
        // Records are keyed by user id; an unknown id gives null.
        return state().optJSONObject("users").optJSONObject(uid(user));
    }

    /** The stand-in's record of the user with this mobile, null if none. */
    public static JSONObject stored(String mobile) {
        JSONObject users = state().optJSONObject("users");
        // Returns the first match in the key order of the users object.
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.optJSONObject(it.next());
            if (mobile.equals(u.optString("mobile"))) {
                return u;
            }
        }
        return null;
    }

    /** The stand-in's records in list (feeds, feels, huddles, comments, ...) whose key is value. */
    public static List<JSONObject> records(String list, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = state().optJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            // A record without the key reads as "", so value "" also matches records that lack the
            // key.
            if (all.optJSONObject(i).optString(key).equals(value)) {
                out.add(all.optJSONObject(i));
            }
        }
        return out;
    }

    /** The first of those, null if none. */
    public static JSONObject record(String list, String key, String value) {
        List<JSONObject> found = records(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the stand-in holds a friend request from one uid to another. */
    public static boolean requested(String from, String to) {
        JSONArray requests = state().optJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.optJSONObject(i);
            if (r.optString("from").equals(from) && r.optString("to").equals(to)) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            // The raw text goes into the message so a failing test shows what the server actually
            // replied.
            throw new RuntimeException(s, e);
        }
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String pref(String key) {
        // Missing keys read as "", the same default that signIn stores for missing fields.
        return PreferencesUtils.getStringPreference(app(), key, "");
    }

    public static void setPref(String key, String value) {
        PreferencesUtils.setStringPreferences(app(), key, value);
    }

    // ---- screens

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // The id must exist and name a TextView, or this throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, so text watchers run but key listeners do not.
     */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks as a user can: only an enabled, shown view; messages shown before are forgotten. */
    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown also requires every ancestor to be visible, so a click inside a hidden layout
        // fails the test.
        assertTrue("enabled " + v, v.isEnabled() && v.isShown());
        // The toast history is reset before the click, so a later waitToast can match only
        // messages this click caused.
        ShadowToast.reset();
        v.performClick();
    }

    /** The visible view showing exactly text under root, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Whole-text match, depth first; the first match in child order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Rows of a list without its header and footer views. */
    public static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A ListView with header or footer views wraps its adapter in HeaderViewListAdapter; the
        // wrapped count leaves those views out, and no adapter counts as 0.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a == null ? 0 : a.getCount();
    }

    /** Waits for the message (toast) with the string id. */
    public static void waitToast(int id) {
        waitToast(app().getString(id));
    }

    /** Waits for the message (toast) text. */
    public static void waitToast(String text) {
        // Only the latest toast is compared, so a matching toast that is replaced by another
        // before a poll is missed.
        assertTrue("toast " + text + ", saw " + ShadowToast.getTextOfLatestToast(),
                Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Waits for the activity the app starts next and checks its class. */
    public static Intent waitStarted(Class<?> type) {
        // nextStarted takes intents off the queue, so each call checks the next screen started.
        Intent next = Host.nextStarted();
        assertNotNull("nothing started, toast " + ShadowToast.getTextOfLatestToast(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen that from (or any screen) started for result and was not handed back yet, created and resumed. */
    public static Activity next(Activity from) {
        // peek leaves the request in the queue, so answer() can still take it later.
        return Host.start(shadowOf(from).peekNextStartedActivityForResult().intent);
    }

    /** Hands the result the finished child set back to parent, as the system does for startActivityForResult. */
    public static void back(Activity parent, Activity child) {
        // The child must have called finish(), or there is no result to hand back yet.
        assertTrue(child.isFinishing());
        answer(parent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Answers what a started for result last with code and data. */
    public static void answer(Activity a, int code, Intent data) {
        // Takes the most recent request for result off the queue and delivers code and data under
        // its request code.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, code, data);
    }

    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier keys; the event is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A pull down on a list from its top. */
    public static void pull(ListView list) {
        // One DOWN at y=10, then ten MOVEs from 60 to 510 in 50 px steps, 500 px in all, every
        // event with time 0.
        for (int y = 10; y <= 510; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 510, 0));
    }

    /** A press on child of parent held for ms. */
    public static void press(View parent, View child, long ms) {
        // getLeft and getTop are relative to the parent, so child must be a direct child of parent
        // for this centre point to hit it.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        touch(parent, MotionEvent.ACTION_DOWN, x, y);
        // A hold longer than the long-press timeout lets the long click fire, because the looper
        // runs during the hold.
        Host.idleFor(ms);
        touch(parent, MotionEvent.ACTION_UP, x, y);
    }

    /** Runs action and answers the request it hands to the WeChat stand-in. */
    public static SendMessageToWX.Req shared(Runnable action) {
        // Clearing the static field first keeps an earlier share from counting; the cast expects a
        // SendMessageToWX request.
        WXAPIFactory.lastReq = null;
        action.run();
        assertTrue("shared", Host.waitFor(() -> WXAPIFactory.lastReq != null));
        return (SendMessageToWX.Req) WXAPIFactory.lastReq;
    }

    /** The device's last known (GPS) location, which the Baidu stand-in reports. */
    public static void locate(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Sets only the GPS provider's last location; other providers keep whatever they had.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** A w x h JPEG of one colour at file (as the camera or the album gives it); answers its path. */
    public static String photo(File file, int w, int h, int color) {
        // Creates any missing parent directories, so the path may point anywhere under a writable
        // root.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return file.getAbsolutePath();
    }

    /** A content provider (the phone's contacts, its photo library) answering these rows to every query. */
    public static class Rows extends ContentProvider {
        /**
         * Every query returns all of these rows, whatever its uri, selection or order.
         */
        private final Object[][] rows;

        public Rows(Object[]... rows) {
            this.rows = rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the query's projection, so each row must have one value per
            // projected column, in the same order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Reports a successful load; the provider holds no other state to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserts, deletes and updates change nothing and return null or 0, so only queries
         * matter.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
