/*
 * Test support with no app logic. setUp prepares each run: it starts the backend once per JVM,
 * switches off an SDK sandbox flag and drops leftover animations. launch() starts the launcher
 * activity and follows each activity it starts, moving the main looper in step with real time. The
 * screen it settles on is returned. waitFor and idleFor drive the main looper the same way for
 * later checks. stub() and the helpers built on it call the backend's HTTPS endpoints directly,
 * skipping the app.
 */
package com.dordevio.bbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dordevio.bbm.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host helper for tests and the start (no app logic): starts the backend stand-in, turns off the platform's
 * sdk-sandbox activity flag (GUIDE section 3), launches the app as Android would, waits for async work, talks to
 * the stand-in's /stub/ endpoints.
 */
public final class Host {

    private Host() {
    }

    /**
     * What every run needs before the first activity starts: the backend stand-in and the platform flag; drops
     * nineoldandroids animations an earlier test left (their frames went with its looper).
     */
    public static void setUp() {
        // The backend has to be up before any activity starts, because the first screen makes
        // network requests at once.
        startBackend();
        disableSdkSandboxFlag();
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /**
     * Starts the backend stand-in once per JVM: loaded through the system class loader when it can see it (one
     * copy for all Robolectric sandboxes), else this sandbox's copy (which takes a bound port as running).
     */
    public static void startBackend() {
        try {
            // Loading with initialize=true through the system loader runs its static setup there.
            // The call has to go through reflection, because that Class is a different type from
            // the Backend this sandbox loaded.
            Class.forName(Backend.class.getName(), true, ClassLoader.getSystemClassLoader()).getMethod("start").invoke(null);
        } catch (ClassNotFoundException e) {
            // The system loader cannot see the test classes here, so the sandbox's own copy is
            // started instead.
            Backend.start();
        } catch (InvocationTargetException e) {
            // Unwraps the exception that start() itself threw, so the test fails with the real
            // cause.
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** LocalActivityManager (MainActivity is an ActivityGroup) fails on SDK 35 unless this flag is off. */
    public static void disableSdkSandboxFlag() {
        // Flags reads its static FEATURE_FLAGS field, so putting this fake there makes the one
        // flag read false for all code in the sandbox.
        com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(new com.android.sdksandbox.flags.FeatureFlagsImpl());
        flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
    }

    /**
     * Launches the app as Android would: the manifest's launcher activity (the manifest's application is already
     * there), then each activity an activity starts, until nothing new starts for 3 s (at most 60 s). Answers the
     * screen it ends on: the last started activity that is not finishing.
     */
    public static Activity launch() {
        setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's MAIN/LAUNCHER activity; an app with none cannot start.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        List<Activity> started = new ArrayList<>();
        started.add(start(intent));
        long begin = System.currentTimeMillis();
        long quietSince = begin;
        // Ends after 3 s with no new activity, or 60 s in all; e.g. when the last activity starts
        // at 1.2 s, the loop runs until about 4.2 s.
        while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() - begin < 60000) {
            idleFor(100);
            // Each call takes one recorded intent off the queue; implicit intents (no component)
            // are taken and dropped without being started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                started.add(start(next));
                quietSince = System.currentTimeMillis();
            }
        }
        // Searches from the newest; if every activity is finishing, the newest one is returned
        // anyway.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return started.get(started.size() - 1);
    }

    /** Creates, starts and resumes the activity the intent names (what the system does for startActivity). */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible, as
            // the system would for startActivity.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** {@link #waitFor(BooleanSupplier, long)} with 10 s. */
    public static boolean waitFor(BooleanSupplier cond) {
        return waitFor(cond, 10000);
    }

    /**
     * Runs the main looper (its clock kept in step with real time, so delayed posts and animations run too) in a
     * short sleep loop until cond holds or timeoutMs passes; answers whether cond held.
     */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            // Advances the looper clock by exactly the wall time passed since the last round, so a
            // post delayed by 500 ms runs about 500 ms into the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The condition is checked before the timeout, so it gets one last check after the
            // final idle.
            if (cond.getAsBoolean()) {
                return true;
            }
            if (now - start > timeoutMs) {
                return false;
            }
            try {
                // The short sleep gives background threads, such as HTTP callbacks, time to post
                // their results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the app run for ms (main looper and background work), e.g. to let a screen settle. */
    public static void idleFor(long ms) {
        // The condition never holds, so this always runs the full time; the false result is
        // ignored.
        waitFor(() -> false, ms);
    }

    /** The last SMS code the stand-in's gateway sent to mobile, "" if none. */
    public static String smsCode(String mobile) {
        try {
            return stub("/stub/sms?mobile=" + URLEncoder.encode(mobile, "UTF-8"), null);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the stand-in directly (not through the app): GET pathAndQuery, or POST it with the url-encoded form
     * when form is not null, e.g. stub("/stub/version", "versionCode=2&type=0"). Answers the body ("" on 404).
     */
    public static String stub(String pathAndQuery, String form) {
        try {
            // HTTPS on the loopback address, with no proxy, so system proxy settings cannot
            // reroute the call.
            HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:443" + pathAndQuery).openConnection(Proxy.NO_PROXY);
            if (form != null) {
                c.setRequestMethod("POST");
                // Must be set before getOutputStream for the connection to accept a request body.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request. Other error codes make getInputStream throw, and
            // that IOException becomes a RuntimeException.
            if (c.getResponseCode() == 404) {
                return "";
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns −1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bos.write(buf, 0, n);
                }
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs action while the stand-in drops path's requests unanswered (a failed network), then answers them again. */
    public static void whileDown(String path, Runnable action) {
        // Restoring the path in finally brings the endpoint back even when the action fails an
        // assertion, so later tests are not affected.
        stub("/stub/down?path=" + path, null);
        try {
            action.run();
        } finally {
            stub("/stub/down?path=" + path + "&up=1", null);
        }
    }

    /** Waits (10 s at most) until the app starts one of its screens (implicit intents, e.g. the camera, are passed over); answers that intent, null if none. */
    public static Intent nextStarted() {
        // A one-element array lets the lambda store the intent it polled, because the lambda can
        // only capture effectively final variables.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        // On timeout the last polled intent may be null or implicit; both give null.
        return next[0] != null && next[0].getComponent() != null ? next[0] : null;
    }
}
