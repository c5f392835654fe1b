/*
 * Drives CompleteMyMessageActivity. Tapping the head view opens a dialog whose camera button
 * starts an image capture that writes to a file Uri. The test writes a 300 x 300 photo to that
 * path, returns RESULT_OK, and then cropAndName answers the crop request that follows with a
 * bitmap and types a nickname. The first test checks the backend record and the preferences after
 * submit. The second checks that the camera result still reaches an instance recreated in between,
 * and that an upload with no answer shows a toast.
 */
package com.dordevio.bbm.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.CompleteMyMessageActivity;
import com.dordevio.bbm.activity.OpenMyFriendActivity;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 2: a new user sets avatar (camera, crop) and nickname, saved at the backend, then goes on to the friends step. */
@RunWith(RobolectricTestRunner.class)
public class CompleteProfileTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Answers the crop the screen started with a cropped photo and types the nickname 小买. */
    private static void cropAndName(CompleteMyMessageActivity screen) {
        // Must be called after the camera result has been delivered, because the crop request is
        // only started in response to it.
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop answer carries the image as a 150 x 150 bitmap in the "data" extra, not as a
        // file.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        ((EditText) screen.findViewById(R.id.nicknameEdit)).setText("小买");
    }

    @Test
    public void photoAndNicknameAreUploadedAndSaved() throws Exception {
        // The mobile comes from the object signIn returns, which is then used to look up the
        // stored user.
        String mobile = Users.signIn(Users.signUp("")).optString("mobile");
        CompleteMyMessageActivity screen = (CompleteMyMessageActivity) Host.start(
                new Intent(Users.app(), CompleteMyMessageActivity.class));
        screen.findViewById(R.id.submitButton).performClick();
        // Submitting without an avatar and nickname stays on the screen with this toast.
        assertEquals("请设置头像和昵称", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.headView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonCamera).performClick();
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Users.photo(new File(photo.getPath()), 300, 300, 0);
        // The camera result has no data, so the screen can only find the photo through the
        // EXTRA_OUTPUT path it chose itself.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndName(screen);
        screen.findViewById(R.id.submitButton).performClick();

        assertEquals(OpenMyFriendActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        JSONObject user = Users.stored(mobile);
        assertEquals("小买", user.getString("nickname"));
        // The avatar must have been uploaded, so its path lies under /upload/, and the preferences
        // hold the same path.
        assertTrue(user.getString("icon").startsWith("/upload/"));
        assertEquals(user.getString("icon"), PreferencesManger.getIcon(Users.app()));
        assertEquals("小买", PreferencesManger.getNickname(Users.app()));
        Users.assertNoCleartext();
    }

    /** The camera's photo reaches a screen recreated while the camera was open; an upload that gets no answer says so. */
    @Test
    public void photoAfterRecreationAndFailedUpload() throws Exception {
        Users.signIn(Users.signUp(""));
        // A controller rather than Host.start so the activity can be recreated; setup runs it
        // through create, start and resume.
        ActivityController<CompleteMyMessageActivity> c = Robolectric.buildActivity(CompleteMyMessageActivity.class).setup();
        c.get().findViewById(R.id.headView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCamera).performClick();
        IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
        Users.photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 300, 0);
        // Destroys this instance and builds a new one while the camera is still open. The new
        // instance must still know the output path that the old one chose.
        c.recreate();
        CompleteMyMessageActivity screen = c.get();
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndName(screen);
        // The upload endpoint gives no answer inside this block, so submit must end in the
        // network-failure toast.
        Host.whileDown("/lxfsws/fsws/lxfs/upload", () -> {
            screen.findViewById(R.id.submitButton).performClick();
            Users.waitToast(R.string.bm_network_connection_failed);
        });
    }
}
