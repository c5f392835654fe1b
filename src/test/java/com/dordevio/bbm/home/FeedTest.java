package com.dordevio.bbm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.FirstSentHelpActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.MainListActivity;
import com.dordevio.bbm.activity.MeActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.activity.VoteResultActivity;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.widget.LabelImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen and its feed: tabs, posting button, hint, exit, location; feed rows, votes, admin, badge. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void homeTabsPostButtonHintExitAndLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        shadowOf((LocationManager) App.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        JSONObject u = App.register("小新");
        MainActivity main = App.login(u);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.container_main);
        main.findViewById(R.id.rb_me).performClick();
        assertTrue(main.getLocalActivityManager().getActivity("Module2") instanceof MeActivity);
        assertEquals(main.getLocalActivityManager().getActivity("Module2").getWindow().getDecorView(), container.getChildAt(0));
        main.findViewById(R.id.rb_help_me).performClick();
        assertEquals(App.feed().getWindow().getDecorView(), container.getChildAt(0));
        assertTrue(Host.waitFor(() -> App.user(u).optDouble("lat") == 31.23));

        // a new user's first post goes through the friend picker, later ones straight to the form
        App.post(main, "第一次求助");
        main.findViewById(R.id.bt_group).performClick();
        assertTrue(App.open() instanceof SentHelpActivity);

        PreferencesManger.setIsFirst(App.app(), true);
        MainActivity again = (MainActivity) Host.start(new Intent(App.app(), MainActivity.class));
        View hint = again.findViewById(R.id.lay_first);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(App.open() instanceof SentHelpActivity);
        MainActivity third = (MainActivity) Host.start(new Intent(App.app(), MainActivity.class));
        assertEquals(View.GONE, third.findViewById(R.id.lay_first).getVisibility());

        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(App.app().getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(third.isFinishing());
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(third.isFinishing() && main.isFinishing() && App.feed() == null);
    }

    @Test
    public void feedShowsPostsOfOthersRefreshesAndPagesByLastFid() throws Exception {
        JSONObject author = App.register("阿乙"), viewer = App.register("阿甲");
        // photos, goods and @users need other screens: these two posts are made at the backend
        App.call(author, "/feed/postfeed", "content=照片求助&images=/img/a1.png,/img/a2.png&at=" + viewer.getString("user_id"));
        App.call(author, "/feed/postfeed", "content=商品求助&pid=101,102");
        App.post(App.login(author), "哪个颜色好", "红色", "蓝色");
        App.login(viewer);
        Activity feed = App.feed();
        View row = App.row(feed, "哪个颜色好");
        assertEquals("阿乙", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(R.drawable.level2, shadowOf(((ImageView) row.findViewById(R.id.iv_level)).getDrawable()).getCreatedFromResId());
        ViewGroup votes = (ViewGroup) row.findViewById(R.id.lay_vote_text);
        assertEquals(2, votes.getChildCount());
        assertNotNull(App.text(votes, "蓝色"));
        assertEquals(View.GONE, votes.getChildAt(0).findViewById(R.id.tv_statistics).getVisibility());
        ViewGroup photos = (ViewGroup) App.row(feed, "照片求助").findViewById(R.id.lay_image);
        assertEquals(2, photos.getChildCount());
        ViewGroup goods = (ViewGroup) App.row(feed, "商品求助").findViewById(R.id.lay_image);
        assertTrue(goods.getChildAt(1) instanceof LabelImageView);

        // pull down: posts made meanwhile come on top
        for (int i = 0; i < 11; i++) {
            App.call(author, "/feed/postfeed", "content=凑数" + i);
        }
        App.call(author, "/feed/postfeed", "content=刚发的求助");
        ListView list = (ListView) feed.findViewById(R.id.main_list_lv);
        list.setSelection(0);
        Host.idleFor(200);
        for (int y = 10; y <= 510; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 510, 0));
        assertTrue(Host.waitFor(() -> "刚发的求助".equals(App.items(list).get(0).getText())));

        // pull up (tap the footer) until the backend has no more
        org.json.JSONArray feeds = App.state().getJSONArray("feeds");
        int total = 0;
        for (int i = 0; i < feeds.length(); i++) {
            total += "-2".equals(feeds.getJSONObject(i).getString("state")) ? 0 : 1;
        }
        int shown;
        do {
            shown = App.items(list).size();
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
            int before = shown;
            Host.waitFor(() -> App.items(list).size() > before, 3000);
        } while (App.items(list).size() > shown);
        assertEquals(total, shown);
        assertEquals(new java.util.HashSet<>(App.items(list)).size(), shown);
    }

    @Test
    public void votesFromFeedAndDetailCountAndListWhoChoseWhat() throws Exception {
        JSONObject author = App.register("阿丙"), first = App.register("阿丁"), second = App.register("阿戊");
        String fid = App.post(App.login(author), "选哪个", "甲款", "乙款");
        App.login(first);
        ViewGroup votes = (ViewGroup) App.row(App.feed(), "选哪个").findViewById(R.id.lay_vote_text);
        votes.getChildAt(0).performClick();
        assertEquals("100%", ((TextView) votes.getChildAt(0).findViewById(R.id.tv_statistics)).getText().toString());
        assertEquals("0%", ((TextView) votes.getChildAt(1).findViewById(R.id.tv_statistics)).getText().toString());
        assertFalse(votes.getChildAt(1).isClickable());
        assertTrue(Host.waitFor(() -> App.feedAt(fid).toString().contains("\"voters\":[\"" + first.optString("user_id"))));

        App.login(second);
        App.row(App.feed(), "选哪个").performClick();
        Activity detail = App.open();
        ViewGroup inDetail = (ViewGroup) detail.findViewById(R.id.lay_vote_text);
        inDetail.getChildAt(1).performClick();
        assertEquals("50%", ((TextView) inDetail.getChildAt(1).findViewById(R.id.tv_statistics)).getText().toString());
        assertEquals("1", App.items((ListView) App.feed().findViewById(R.id.main_list_lv)).get(0).getVoted());
        assertTrue(Host.waitFor(() -> App.feedAt(fid).toString().contains("\"voters\":[\"" + second.optString("user_id"))));

        inDetail.performClick();
        Activity result = App.open();
        assertTrue(result instanceof VoteResultActivity);
        ViewGroup lay = (ViewGroup) result.findViewById(R.id.lay_result);
        assertTrue(Host.waitFor(() -> lay.getChildCount() == 2));
        assertNotNull(App.text(lay, "甲款(1)"));
        assertEquals(1, ((ViewGroup) lay.getChildAt(1).findViewById(R.id.lay_content)).getChildCount());
    }

    @Test
    public void authorSeesPercentagesAndColoursWithoutVoting() throws Exception {
        JSONObject author = App.register("阿庚");
        String fid = App.post(App.login(author), "四选一", "一", "二", "三", "四");
        JSONObject vote = App.feedAt(fid);
        for (int i = 0; i < 3; i++) {
            App.call(App.register("投票人" + i), "/feed/voted", "fid=" + fid + "&id="
                    + vote.getJSONArray("votes").getJSONObject(i).getString("vid"));
        }
        ((MainListActivity) App.feed()).aaa();
        Host.idleFor(1000);
        ViewGroup votes = (ViewGroup) App.row(App.feed(), "四选一").findViewById(R.id.lay_vote_text);
        int[] colours = {R.color.voteColor1, R.color.voteColor2, R.color.voteColor3, R.color.voteColor4};
        for (int i = 0; i < 4; i++) {
            View bar = votes.getChildAt(i).findViewById(R.id.tv_bg);
            assertEquals(i < 3 ? "33%" : "0%", ((TextView) votes.getChildAt(i).findViewById(R.id.tv_statistics)).getText().toString());
            assertEquals(App.app().getColor(colours[i]), ((ColorDrawable) bar.getBackground()).getColor());
            assertFalse(votes.getChildAt(i).isClickable());
        }
    }

    @Test
    public void adminHidesAPostOthersNoLongerGetIt() throws Exception {
        JSONObject author = App.register("阿辛"), other = App.register("阿壬");
        String fid = App.post(App.login(author), "不该出现的求助");
        assertFalse(App.row(App.feed(), "不该出现的求助").performLongClick());
        App.login(App.admin());
        View row = App.row(App.feed(), "不该出现的求助");
        assertTrue(row.performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_delete).performClick();
        assertTrue(Host.waitFor(() -> row.findViewById(R.id.iv_shield).getVisibility() == View.VISIBLE));
        assertEquals("-2", App.feedAt(fid).getString("state"));

        App.login(other);
        for (HelpBuy post : App.items((ListView) App.feed().findViewById(R.id.main_list_lv))) {
            assertFalse(fid.equals(post.getFid()));
        }
    }

    @Test
    public void badgeForRepliesMentionsAndFriendRequestsAndEventPopUp() throws Exception {
        JSONObject author = App.register("阿癸"), replier = App.register("阿子"), mentioned = App.register("阿丑");
        JSONObject asked = App.register("阿寅");
        App.post(App.login(author), "谁来回复");
        assertEquals(View.GONE, App.feed().findViewById(R.id.iv_point).getVisibility());
        App.login(replier);
        App.reply(App.feed(), "谁来回复", "我来了");
        App.call(replier, "/feed/postfeed", "content=看看这个&at=" + mentioned.getString("user_id"));
        App.call(replier, "/friend/apply", "gid=10&fid=" + asked.getString("user_id"));
        for (JSONObject u : new JSONObject[] {author, mentioned, asked}) {
            App.login(u);
            assertTrue(Host.waitFor(() -> App.feed().findViewById(R.id.iv_point).getVisibility() == View.VISIBLE));
        }

        Host.stub("/stub/settings", "key=activity_comeon&value=1&url=http://api.app.example/event/comeon.html");
        try {
            App.login(author);
            assertTrue(Host.waitFor(() -> App.feed().findViewById(R.id.iv_action).getVisibility() == View.VISIBLE));
            WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_view_activity);
            assertEquals("http://api.app.example/event/comeon.html", shadowOf(web).getLastLoadedUrl());
        } finally {
            Host.stub("/stub/settings", "key=activity_comeon&value=0");
        }
    }
}
