package com.dordevio.bbm.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.FirstSentHelpActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.activity.SentOkActivity;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.PreferencesManger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1 and 2: help requests with photos, gift, vote, @friends; the first post; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PostHelpTest {

    private SentHelpActivity a;
    private String text;

    @Before
    public void setUp() {
        Host.setUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SentHelpActivity.callFriends.clear(); // a post screen of an earlier test finished, but is not destroyed
    }

    /** The post screen, signed in as me, with a text. */
    private void open(JSONObject me, String name) {
        GoodsTest.signIn(me, "1990-01-01", "0");
        a = (SentHelpActivity) Host.start(new Intent(Users.app(), SentHelpActivity.class));
        text = name + " " + Users.uid(me);
        ((EditText) a.findViewById(R.id.sent_text_ev)).setText(text);
    }

    private void send() {
        a.findViewById(R.id.sent_tv).performClick();
        assertTrue(Host.waitFor(a::isFinishing, 20000));
    }

    /** Job 1: a camera photo and two album photos are uploaded first; a preset gift; a vote of three. */
    @Test
    public void postWithPhotosGiftAndVote() throws Exception {
        JSONObject me = Users.signUp("求助人");
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Users.Rows(
                new Object[] {Users.photo(new File(dcim, "a.png"), 64, 48, 0xffff0000)},
                new Object[] {Users.photo(new File(dcim, "b.png"), 64, 48, 0xff00ff00)}));

        open(me, "帮我挑双跑鞋");

        // camera
        a.findViewById(R.id.take_photo_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_take_photo).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Users.photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 48, 0xff0000ff);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // album: two more
        a.findViewById(R.id.take_photo_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_select_photo).performClick();
        Activity album = Users.next(a);
        assertEquals(3, album.getIntent().getIntExtra("number", 0));
        GridView grid = (GridView) album.findViewById(R.id.id_gridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == 2));
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(1);
        album.findViewById(R.id.tv_ok).performClick();
        Users.back(a, album);

        // gift
        a.findViewById(R.id.lay_set_gift).performClick();
        Activity thank = Users.next(a);
        thank.findViewById(R.id.cb_label2).performClick();
        thank.findViewById(R.id.tv_ok).performClick();
        Users.back(a, thank);
        String gift = a.getResources().getStringArray(R.array.thanks_text)[2];

        // vote with three options
        a.findViewById(R.id.cb_vote).performClick();
        ((EditText) a.findViewById(R.id.et_vote1)).setText("白色");
        ((EditText) a.findViewById(R.id.et_vote2)).setText("黑色");
        a.findViewById(R.id.bt_add_vote_view).performClick();
        ((EditText) a.findViewById(R.id.et_vote3)).setText("灰色");

        send();
        Intent ok = shadowOf(a).getNextStartedActivity();
        assertEquals(SentOkActivity.class.getName(), ok.getComponent().getClassName());
        assertEquals("1", PreferencesManger.getCountFeed(a));

        JSONObject feed = Users.record("feeds", "content", text);
        assertTrue(feed.getString("images").matches("(/upload/\\d+\\.jpg,){2}/upload/\\d+\\.jpg"));
        assertEquals("http://203.0.113.41:9999" + feed.getString("images").split(",")[0], ok.getStringExtra("photo"));
        assertEquals(gift, feed.getString("remark"));
        assertEquals(3, feed.getJSONArray("votes").length());
        assertEquals("灰色", feed.getJSONArray("votes").getJSONObject(2).getString("value"));
    }

    /** A failed upload or post is told and the send stays offered; the next send posts each photo once. */
    @Test
    public void failedUploadOrPostIsToldAndSentAgain() throws Exception {
        open(Users.signUp("重发"), "再发一次");
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        ArrayList<String> picked = new ArrayList<>();
        picked.add(Users.photo(new File(dcim, "c.png"), 64, 48, 0xffff0000));
        picked.add(Users.photo(new File(dcim, "d.png"), 64, 48, 0xff00ff00));
        a.findViewById(R.id.take_photo_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_select_photo).performClick();
        Users.answer(a, 2001, new Intent().putStringArrayListExtra("photos", picked));
        for (String path : new String[] {"/lxfsws/fsws/lxfs/upload", "/feed/postfeed"}) {
            Host.whileDown(path, () -> {
                Users.click(a, R.id.sent_tv);
                Users.waitToast(R.string.net_error);
                assertTrue(Host.waitFor(() -> a.findViewById(R.id.sent_tv).isEnabled()));
            });
        }
        send();
        assertTrue(Users.record("feeds", "content", text).getString("images").matches("/upload/\\d+\\.jpg,/upload/\\d+\\.jpg"));
    }

    /** A closed post screen takes no more of the location client's reports. */
    @Test
    public void closedScreenTakesNoMoreLocations() throws Exception {
        JSONObject me = Users.signUp("定位");
        GoodsTest.signIn(me, "1990-01-01", "0");
        Users.locate(30.25, 120.5);
        ActivityController<SentHelpActivity> screen = Robolectric.buildActivity(SentHelpActivity.class).setup();
        assertTrue(Host.waitFor(() -> Users.stored(me).optDouble("lat") == 30.25)); // /user/lbs
        screen.pause().stop().destroy();
        Users.locate(31.5, 121.5);
        AppApplication.getInstance().mLocationClient.start(); // a later report (the SDK's come every 3 s)
        Host.idleFor(1000);
        assertEquals(30.25, Users.stored(me).optDouble("lat"), 0);
    }

    /** Job 2: the first post from the home screen picks friends first; the post then heads the feed. */
    @Test
    public void firstPostPicksFriendsThenAppearsInFeed() throws Exception {
        JSONObject me = Users.signUp("新人");
        JSONObject f1 = Users.signUp("好友乙");
        JSONObject f2 = Users.signUp("好友丙");
        Users.befriend(me, f1);
        Users.befriend(me, f2);
        GoodsTest.signIn(me, "1995-01-01", "0");
        PreferencesManger.setCountFeed(Users.app(), "0");
        PreferencesManger.setIsFirst(Users.app(), false); // the home tips were seen
        Activity main = Host.start(new Intent(Users.app(), MainActivity.class));
        main.findViewById(R.id.bt_group).performClick();
        Activity first = Host.start(shadowOf(main).getNextStartedActivity());
        assertTrue(first instanceof FirstSentHelpActivity);
        GridView grid = (GridView) first.findViewById(R.id.pGridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == 2));
        shadowOf(grid).populateItems();
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        grid.getChildAt(0).performClick(); // changed my mind
        first.findViewById(R.id.bt_next).performClick();
        assertTrue(first.isFinishing());

        a = (SentHelpActivity) Host.start(shadowOf(first).getNextStartedActivity());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.lay_friend_photos)).getChildCount());
        text = "第一次求助 " + Users.uid(me);
        ((EditText) a.findViewById(R.id.sent_text_ev)).setText(text);
        send();
        assertEquals("[\"" + Users.uid(f2) + "\"]", Users.record("feeds", "content", text).getJSONArray("at").toString());
        assertEquals("1", PreferencesManger.getCountFeed(a));
        ListView feed = (ListView) AppApplication.getInstance().getMainListActivity().findViewById(R.id.main_list_lv);
        int top = feed.getHeaderViewsCount(); // the newest post
        assertTrue(Host.waitFor(() -> feed.getCount() > top && text.equals(((HelpBuy) feed.getItemAtPosition(top)).getText())));
    }

    // ---- the rules: at most four goods (not with photos), a vote of two options or more, ten friends

    @Test
    public void atMostFourGoodsAndATapRemovesOne() throws Exception {
        open(Users.signUp("商品"), "四件商品");
        for (int i = 1; i <= 4; i++) { // what the goods screens answer
            a.findViewById(R.id.iv_use_goods).performClick();
            GoodsModel goods = new GoodsModel();
            goods.setId("10" + i);
            goods.setImage("http://www.partner-store.example/img/p10" + i + ".png");
            Users.answer(a, 2000, new Intent().putExtra("goods", goods));
        }
        a.findViewById(R.id.iv_use_goods).performClick();
        assertEquals(a.getString(R.string.only_one_goods), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertFalse(a.findViewById(R.id.take_photo_bt).isEnabled());
        a.findViewById(R.id.add_photo_iv).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.add_photo_iv3).getVisibility());
        send();
        assertEquals("[\"102\",\"103\",\"104\"]", Users.record("feeds", "content", text).getJSONArray("pids").toString());
    }

    @Test
    public void voteNeedsTwoOptionsAndGoesOnlyWhenTicked() throws Exception {
        open(Users.signUp("投票"), "投票");
        a.findViewById(R.id.cb_vote).performClick();
        ((EditText) a.findViewById(R.id.et_vote1)).setText("只有一个");
        a.findViewById(R.id.sent_tv).performClick();
        assertEquals(a.getString(R.string.vote_is_null), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.sent_tv).isEnabled());
        Host.idleFor(500);
        assertNull(Users.record("feeds", "content", text));
        a.findViewById(R.id.cb_vote).performClick(); // no vote after all
        send();
        assertEquals(0, Users.record("feeds", "content", text).getJSONArray("votes").length());
    }

    /** Job 1's @friends: picked in CallFriendActivity, at most ten, their uids go out with the post. */
    @Test
    public void atMostTenFriendsAreAskedInThePost() throws Exception {
        JSONObject me = Users.signUp("好友多");
        List<String> friends = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            JSONObject friend = Users.signUp("友" + i);
            Users.befriend(me, friend);
            friends.add(Users.uid(friend));
        }
        open(me, "十位好友");
        a.findViewById(R.id.iv_call_friend).performClick();
        Activity call = Users.next(a);
        ListView list = (ListView) call.findViewById(R.id.lv_list);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 11));
        for (int i = 0; i < 11; i++) {
            shadowOf(list).performItemClick(i);
        }
        assertEquals(call.getString(R.string.only_ten), ShadowToast.getTextOfLatestToast());
        call.findViewById(R.id.call_tv).performClick();
        Users.back(a, call);
        assertEquals(10, ((ViewGroup) a.findViewById(R.id.lay_friend_photos)).getChildCount());
        send();
        JSONArray at = Users.record("feeds", "content", text).getJSONArray("at");
        assertEquals(10, at.length());
        assertFalse(at.toString().contains(friends.get(10)));
    }
}
