/*
 * Drives the feel-publishing and photo-editing screens under Robolectric with native graphics, so
 * the photos written by Users.photo decode and can be filtered for real. Each test starts screens
 * with Host.start and follows what they launch with Users.next or the Robolectric shadows. It
 * feeds activity results back through Users.answer and Users.back, then checks the backend through
 * Users.records and the views on screen. The full publish test walks share → crop → label → search
 * and back down the same chain in reverse. The other tests each start one screen directly to check
 * its rules.
 */
package com.dordevio.bbm.feel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.AddLabelActivity;
import com.dordevio.bbm.activity.CutPhotoActivity;
import com.dordevio.bbm.activity.FilterPhotoActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.activity.ShareFeelActivity;
import com.dordevio.bbm.activity.ShowFeelActivity;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.LabelModel;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.widget.MyLabelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Job 3: publish a feel (photo, crop, labels, @ friends); job 4: filter a photo; the label and publish rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishFeelTest {

    @Before
    public void setUp() {
        // Runs before every test; each test then signs up or writes its photos from that starting
        // point.
        Host.setUp();
    }

    /** Picks the photo in the share screen's album (and answers the crop it then asks for when cut is given). */
    private static void pick(Activity share, String photo, Intent cut) {
        // The share screen shows a chooser dialog when it starts (the refusal test cancels it), so
        // the latest dialog must still be that chooser when pick is called.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_photo).performClick();
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo);
        // Code 2001 answers the album with a one-item "photos" list. When cut is given, code 3
        // answers the crop with the same path and an empty label list, so the share screen gets
        // its photo without opening the crop and label screens.
        Users.answer(share, 2001, new Intent().putStringArrayListExtra("photos", photos));
        if (cut != null) {
            Users.answer(share, 3, cut.putExtra("photo", photo).putParcelableArrayListExtra("labels", new ArrayList<LabelModel>()));
        }
    }

    @Test
    public void publishWithCroppedLabelledPhotoAndFriendShowsOnTheWall() throws Exception {
        // The friend is only signed up, never signed in, so the session stays mine and the
        // friend's uid is there to be @-picked.
        JSONObject me = Users.signIn(Users.signUp("小明"));
        JSONObject friend = Users.signUp("小红");
        Activity wall = Host.start(new Intent(Users.app(), ShowFeelActivity.class));
        // The wall's header_right button starts the share screen; its intent is taken from the
        // shadow and started for real.
        Users.click(wall, R.id.header_right);
        Activity share = Host.start(shadowOf(wall).getNextStartedActivity());
        // A 600 x 400 solid-colour photo with no crop answer, so the share screen goes on to start
        // the crop screen, which the test then walks itself.
        pick(share, Users.photo(new File(Environment.getExternalStorageDirectory(), "cake.jpg"), 600, 400, 0xFF3366CC), null);

        Activity cutPhoto = Users.next(share);
        Users.click(cutPhoto, R.id.tv_title_right);
        Activity addLabel = Users.next(cutPhoto);
        // From the label screen the search screen is opened, a label is typed and confirmed, and
        // Users.back carries its result back to the label screen.
        Users.click(addLabel, R.id.tv_p_v02_add_label_fragment_search_label);
        Activity search = Users.next(addLabel);
        Users.type(search, R.id.et_search_label, "蛋糕");
        Users.click(search, R.id.tv_search_label_ok);
        Users.back(addLabel, search);
        Users.click(addLabel, R.id.tv_title_right);
        // Results go back down the chain (label screen to crop, crop to share); only then does the
        // share screen show its photo container.
        Users.back(cutPhoto, addLabel);
        Users.back(share, cutPhoto);
        assertEquals(View.VISIBLE, share.findViewById(R.id.photos_container).getVisibility());

        Users.click(share, R.id.btn_at_friends);
        Friend picked = new Friend();
        picked.setUid(Users.uid(friend));
        // The result intent below carries an empty friends list, yet one avatar must appear, so
        // the share screen takes the pick from the static SentHelpActivity.callFriends list.
        SentHelpActivity.callFriends.add(picked); // as CallFriendActivity keeps a pick
        Users.answer(share, 101, new Intent().putParcelableArrayListExtra("friends", new ArrayList<Friend>()));
        assertEquals(1, ((ViewGroup) share.findViewById(R.id.at_users_container)).getChildCount());

        Users.type(share, R.id.feel_content_et, "今天的蛋糕不错");
        // btn_add_photo publishes: it uploads the photo, stores the feel and finishes the share
        // screen, so waiting for isFinishing means the record exists.
        Users.click(share, R.id.btn_add_photo);
        assertTrue(Host.waitFor(share::isFinishing));
        JSONObject feel = Users.records("feels", "uid", Users.uid(me)).get(0);
        assertEquals("今天的蛋糕不错", feel.getString("content"));
        assertTrue(feel.getString("img").startsWith("/upload/"));
        assertEquals(Users.uid(friend), feel.getJSONArray("at").getString(0));
        // extra holds the labels as a JSON array; the label picked through search is stored with
        // flag "1".
        assertTrue(feel.getString("extra").matches("\\[\\{.*\"name\":\"蛋糕\".*\"flag\":\"1\"\\}\\]"));
        // The wall reloads after the publish, so the new content shows up in its first
        // tv_feel_content without reopening it.
        assertTrue(Host.waitFor(() -> wall.findViewById(R.id.tv_feel_content) != null
                && "今天的蛋糕不错".contentEquals(((TextView) wall.findViewById(R.id.tv_feel_content)).getText())));
        Users.assertNoCleartext();
    }

    @Test
    public void publishIsRefusedWithoutAPhotoAndWhenTheUploadFails() throws Exception {
        JSONObject me = Users.signIn(Users.signUp("小明"));
        Activity share = Host.start(new Intent(Users.app(), ShareFeelActivity.class));
        // The chooser is cancelled first, so publishing with no photo can be tried and must be
        // refused with a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Users.click(share, R.id.btn_add_photo);
        Users.waitToast("请添加照片");

        Users.click(share, R.id.iv_add_photo);
        // With a bare Intent for cut, pick answers the crop as well, so the photo lands on the
        // share screen in one step.
        pick(share, Users.photo(new File(Environment.getExternalStorageDirectory(), "p.jpg"), 200, 200, 0xFF888888), new Intent());
        // A second add-photo tap is refused with a one-photo toast: a feel takes only one photo.
        Users.click(share, R.id.iv_add_photo);
        assertEquals("只能发一张照片", ShadowToast.getTextOfLatestToast());
        // A bad token makes the upload fail; the screen must stay open and no feel record may
        // exist for me.
        PreferencesUtils.setStringPreferences(Users.app(), "tokens", "expired");
        Users.click(share, R.id.btn_add_photo);
        Users.waitToast("照片上传失败");
        assertFalse(share.isFinishing());
        assertEquals(0, Users.records("feels", "uid", Users.uid(me)).size());
    }

    /** The add-label screen on a 300 x 200 photo (shown 320 x 213). */
    private static Activity labelScreen() {
        // Width and height extras give the photo's size; the screen shows it 320 wide, so the
        // height scales to 200 × 320 / 300 = 213.3, drawn as 213.
        return Host.start(new Intent(Users.app(), AddLabelActivity.class)
                .putExtra("photo", Users.photo(new File(Environment.getExternalStorageDirectory(), "l.jpg"), 300, 200, 0xFF33AA55)).putExtra("width", 300).putExtra("height", 200));
    }

    /** Taps button; answers the search it opens with code and data, or checks that it opens none. */
    private static void add(Activity a, int button, int code, Intent data) {
        // With data null the tap must start nothing for a result, which is how the refused taps
        // are checked; otherwise the result is sent straight back under code.
        a.findViewById(button).performClick();
        if (data == null) {
            assertNull(shadowOf(a).getNextStartedActivityForResult());
        } else {
            Users.answer(a, code, data);
        }
    }

    private static Intent label(String name) {
        return new Intent().putExtra("label", name);
    }

    @Test
    public void labelsAreLimitedAndPlacedOnThePhoto() throws Exception {
        Activity a = labelScreen();
        // Three plain labels (code 11) reach the limit, so a fourth tap opens no search and toasts
        // the three-label maximum.
        for (int i = 0; i < 3; i++) {
            add(a, R.id.tv_p_v02_add_label_fragment_search_label, 11, label("标签" + i));
        }
        add(a, R.id.tv_p_v02_add_label_fragment_search_label, 0, null);
        assertEquals("最多添加3个标签", ShadowToast.getTextOfLatestToast());
        // A shop label (code 13) carries its url; a second one is refused with the one-shop-label
        // toast.
        add(a, R.id.tv_p_v02_add_label_fragment_search_goods, 13, label("老王的店").putExtra("url", "u42"));
        add(a, R.id.tv_p_v02_add_label_fragment_search_goods, 0, null);
        assertEquals("只能添加1个商家标签", ShadowToast.getTextOfLatestToast());
        GoodsModel goods = new GoodsModel();
        goods.setUrl("http://shop.example/cake");
        // Focus labels (code 12) carry a GoodsModel and are not held to the plain-label limit, so
        // they take the total to five and then six.
        add(a, R.id.tv_p_v02_add_label_fragment_search_my_focus_label, 12, label("蛋糕").putExtra("goods", goods));

        // a label is dragged within the photo, flips around its dot when tapped, goes on a long press
        add(a, R.id.tv_p_v02_add_label_fragment_search_my_focus_label, 12, label("很好吃的蛋糕").putExtra("goods", goods));
        ViewGroup photo = (ViewGroup) a.findViewById(R.id.rl_p_v02_add_label_fragment_container);
        MyLabelView v = (MyLabelView) photo.getChildAt(6);
        Users.touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        // A move far past the photo is clamped: the label ends flush with the 320 x 213 display's
        // right and bottom edges.
        Users.touch(v, MotionEvent.ACTION_MOVE, 2000, 2000);
        Users.touch(v, MotionEvent.ACTION_UP, 2000, 2000);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
        assertEquals(320, p.leftMargin + v.getMeasuredWidth());
        assertEquals(213, p.topMargin + v.getMeasuredHeight());
        LabelModel m = v.getLabelModel();
        // The model keeps the position as a fraction of the displayed size; a leftMargin of 240,
        // for example, gives x = 0.75.
        assertEquals(p.leftMargin / 320.0, m.getX(), 1e-9);
        assertEquals(p.topMargin / 213.0, m.getY(), 1e-9);

        // The left margin before the tap marks the label's dot; after the flip, align is "2" and
        // the right edge sits where the left edge was.
        int dot = p.leftMargin;
        v.performClick();
        assertEquals("2", m.getAlign());
        assertEquals(dot, p.leftMargin + v.getMeasuredWidth());
        // An 800 ms long press removes the label from the photo, leaving five labels.
        Users.press(v, v, 800);
        assertEquals(6, photo.getChildCount());

        // Confirming puts the remaining labels into the result intent under "labels", in the order
        // they were added.
        Users.click(a, R.id.tv_title_right);
        ArrayList<LabelModel> labels = shadowOf(a).getResultIntent().getParcelableArrayListExtra("labels");
        assertEquals(5, labels.size());
        // Index 3 is the shop label (flag 0, its url as extra); index 4 is the remaining focus
        // label (flag 2, the goods url).
        assertEquals("0 u42", labels.get(3).getFlag() + " " + labels.get(3).getExtra());
        assertEquals("2 http://shop.example/cake", labels.get(4).getFlag() + " " + labels.get(4).getExtra());
    }

    @Test
    public void blackAndWhiteFilterIsSavedAndReturned() throws Exception {
        // A 400 x 300 solid red photo; its red and blue channels differ by 0xCC - 0x33 = 153, far
        // from grey.
        String path = Users.photo(new File(Environment.getExternalStorageDirectory(), "dish.jpg"), 400, 300, 0xFFCC3333);
        Activity a = Host.start(new Intent(Users.app(), FilterPhotoActivity.class).putExtra("photo", path));
        ImageView preview = (ImageView) a.findViewById(R.id.photo_preview);
        Drawable shown = preview.getDrawable();
        // The first drawable is kept so the wait below can see it being replaced.
        assertNotNull(shown); // the photo before any filter
        ((ViewGroup) a.findViewById(R.id.filter_buttons_layout)).getChildAt(6).performClick(); // 黑白
        // The filtered drawable may be set later, so the test polls for a different object instead
        // of checking at once.
        assertTrue(Host.waitFor(() -> preview.getDrawable() != shown));
        // Saving returns result code 11 with the path of a new JPEG named after the source, with a
        // _001 suffix, under a bbm folder.
        Users.click(a, R.id.tv_regis_nav_option);
        assertEquals(11, shadowOf(a).getResultCode());
        String saved = shadowOf(a).getResultIntent().getStringExtra("photo");
        assertTrue(saved.endsWith("/bbm/dish_001.jpeg"));
        Bitmap out = BitmapFactory.decodeFile(saved);
        int px = out.getPixel(out.getWidth() / 2, out.getHeight() / 2);
        // The centre pixel of the saved file must have its channels within 8 of each other, i.e.
        // grey, although the source was red.
        assertTrue(Math.abs(Color.red(px) - Color.blue(px)) < 8 && Math.abs(Color.red(px) - Color.green(px)) < 8);
    }

    /** Where /bbm/ cannot be made, the crop and filter screens say so and go no further. */
    @Test
    public void photoThatCannotBeSavedGoesNoFurther() throws Exception {
        String path = Users.photo(new File(Environment.getExternalStorageDirectory(), "s.jpg"), 200, 200, 0xFF888888);
        // A plain file named bbm in external storage stops the bbm folder from being created, so
        // every save there fails.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "bbm").createNewFile());
        Activity cut = Host.start(new Intent(Users.app(), CutPhotoActivity.class).putExtra("photo", path));
        // The crop screen toasts the save failure and starts no label screen.
        Users.click(cut, R.id.tv_title_right);
        assertEquals("照片保存失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cut).getNextStartedActivityForResult());
        Activity filter = Host.start(new Intent(Users.app(), FilterPhotoActivity.class).putExtra("photo", path));
        // The filter screen toasts the same failure and stays open instead of returning a result.
        Users.click(filter, R.id.tv_regis_nav_option);
        assertEquals("照片保存失败", ShadowToast.getTextOfLatestToast());
        assertFalse(filter.isFinishing());
    }
}
