package com.dordevio.bbm.home;

import static com.dordevio.bbm.home.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.MeActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.widget.LabelImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen and its feed: tabs, post button, hint, exit, location; rows, paging, votes, admin, badge. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void setUp() {
        App.setUp();
    }

    @Test
    public void homeTabsPostButtonHintExitAndLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        shadowOf((LocationManager) App.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        JSONObject u = App.register("小新");
        MainActivity main = App.login(u);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.container_main);
        main.findViewById(R.id.rb_me).performClick();
        Activity me = main.getLocalActivityManager().getActivity("Module2");
        assertTrue(me instanceof MeActivity && me.getWindow().getDecorView() == container.getChildAt(0));
        main.findViewById(R.id.rb_help_me).performClick();
        assertEquals(App.feed().getWindow().getDecorView(), container.getChildAt(0));
        assertTrue(Host.waitFor(() -> App.user(u).optDouble("lat") == 31.23));

        App.post(main, "第一次求助"); // through the friend picker (count_feed "0"), later ones straight to the form
        main.findViewById(R.id.bt_group).performClick();
        assertTrue(App.open() instanceof SentHelpActivity);

        PreferencesManger.setIsFirst(App.app(), true);
        View hint = Host.start(new Intent(App.app(), MainActivity.class)).findViewById(R.id.lay_first);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertTrue(App.open() instanceof SentHelpActivity);
        MainActivity last = (MainActivity) Host.start(new Intent(App.app(), MainActivity.class));
        assertEquals(View.GONE, last.findViewById(R.id.lay_first).getVisibility());

        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(App.app().getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(last.isFinishing());
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(last.isFinishing() && main.isFinishing() && App.feed() == null);
    }

    @Test
    public void feedShowsOthersPostsRefreshesAndPagesByLastFid() throws Exception {
        JSONObject author = App.register("阿乙"), viewer = App.register("阿甲");
        // photos and goods come from other screens: these two posts are made at the backend
        App.call(author, "/feed/postfeed", "content=照片求助&images=/img/a1.png,/img/a2.png");
        App.call(author, "/feed/postfeed", "content=商品求助&pid=101,102");
        App.post(App.login(author), "哪个颜色好", "红色", "蓝色");
        App.login(viewer);
        View row = App.row(App.feed(), "哪个颜色好");
        assertEquals("阿乙", text(row, R.id.tv_name));
        assertEquals(R.drawable.level2, shadowOf(((ImageView) row.findViewById(R.id.iv_level)).getDrawable()).getCreatedFromResId());
        ViewGroup votes = (ViewGroup) row.findViewById(R.id.lay_vote_text);
        assertNotNull(text(votes.getChildAt(1), "蓝色"));
        assertEquals(View.GONE, votes.getChildAt(0).findViewById(R.id.tv_statistics).getVisibility());
        assertEquals(2, ((ViewGroup) App.row(App.feed(), "照片求助").findViewById(R.id.lay_image)).getChildCount());
        ViewGroup goods = (ViewGroup) App.row(App.feed(), "商品求助").findViewById(R.id.lay_image);
        assertTrue(goods.getChildAt(1) instanceof LabelImageView);

        // pull down: posts made meanwhile come on top
        for (int i = 0; i < 12; i++) {
            App.call(author, "/feed/postfeed", "content=新求助" + i);
        }
        ListView list = (ListView) App.feed().findViewById(R.id.main_list_lv);
        list.setSelection(0);
        Host.idleFor(200);
        for (int y = 10; y <= 510; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 510, 0));
        assertTrue(Host.waitFor(() -> "新求助11".equals(App.items(list).get(0).getText())));

        // tap the footer until the backend has no more
        JSONArray feeds = App.state().getJSONArray("feeds");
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
        assertEquals(shown, new java.util.HashSet<>(App.items(list)).size());
    }

    @Test
    public void votesFromFeedAndDetailAreKeptAndListWhoChoseWhat() throws Exception {
        JSONObject author = App.register("阿丙"), first = App.register("阿丁"), second = App.register("阿戊");
        String fid = App.post(App.login(author), "选哪个", "甲款", "乙款");
        App.login(first);
        ViewGroup votes = (ViewGroup) App.row(App.feed(), "选哪个").findViewById(R.id.lay_vote_text);
        votes.getChildAt(0).performClick();
        assertEquals("100%", text(votes.getChildAt(0), R.id.tv_statistics));
        assertEquals("0%", text(votes.getChildAt(1), R.id.tv_statistics));
        assertFalse(votes.getChildAt(1).isClickable());
        assertTrue(Host.waitFor(() -> App.feedAt(fid).toString().contains("\"voters\":[\"" + first.optString("user_id"))));

        App.login(second);
        App.row(App.feed(), "选哪个").performClick();
        ViewGroup inDetail = (ViewGroup) App.open().findViewById(R.id.lay_vote_text);
        inDetail.getChildAt(1).performClick();
        assertEquals("50%", text(inDetail.getChildAt(1), R.id.tv_statistics));
        assertEquals("1", App.items((ListView) App.feed().findViewById(R.id.main_list_lv)).get(0).getVoted());
        assertTrue(Host.waitFor(() -> App.feedAt(fid).toString().contains("\"voters\":[\"" + second.optString("user_id"))));

        inDetail.performClick();
        ViewGroup result = (ViewGroup) App.open().findViewById(R.id.lay_result);
        assertTrue(Host.waitFor(() -> result.getChildCount() == 2));
        assertNotNull(text(result.getChildAt(0), "甲款(1)"));
        assertEquals(1, ((ViewGroup) result.getChildAt(1).findViewById(R.id.lay_content)).getChildCount());
    }

    @Test
    public void authorSeesPercentagesAndColoursWithoutVoting() throws Exception {
        JSONObject author = App.register("阿庚");
        String fid = App.post(App.login(author), "四选一", "一", "二", "三", "四");
        for (int i = 0; i < 3; i++) {
            App.call(App.register("投票人"), "/feed/voted", "fid=" + fid + "&id="
                    + App.feedAt(fid).getJSONArray("votes").getJSONObject(i).getString("vid"));
        }
        App.login(author);
        ViewGroup votes = (ViewGroup) App.row(App.feed(), "四选一").findViewById(R.id.lay_vote_text);
        int[] colours = {R.color.voteColor1, R.color.voteColor2, R.color.voteColor3, R.color.voteColor4};
        for (int i = 0; i < 4; i++) {
            assertEquals(i < 3 ? "33%" : "0%", text(votes.getChildAt(i), R.id.tv_statistics));
            assertEquals(App.app().getColor(colours[i]), ((ColorDrawable) votes.getChildAt(i).findViewById(R.id.tv_bg).getBackground()).getColor());
            assertFalse(votes.getChildAt(i).isClickable());
        }
    }

    @Test
    public void onlyAnAdminHidesAPostAndOthersNoLongerGetIt() throws Exception {
        JSONObject author = App.register("阿辛");
        String fid = App.post(App.login(author), "不该出现的求助");
        assertFalse(App.row(App.feed(), "不该出现的求助").performLongClick());
        App.login(App.admin());
        View row = App.row(App.feed(), "不该出现的求助");
        assertTrue(row.performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_delete).performClick();
        assertTrue(Host.waitFor(() -> row.findViewById(R.id.iv_shield).getVisibility() == View.VISIBLE));
        assertEquals("-2", App.feedAt(fid).getString("state"));
        App.login(author);
        for (HelpBuy post : App.items((ListView) App.feed().findViewById(R.id.main_list_lv))) {
            assertFalse(fid.equals(post.getFid()));
        }
    }

    @Test
    public void badgeForRepliesMentionsAndFriendRequestsAndEventPopUp() throws Exception {
        JSONObject author = App.register("阿癸"), replier = App.register("阿子"), mentioned = App.register("阿丑");
        JSONObject asked = App.register("阿寅");
        App.post(App.login(author), "谁来回复");
        App.login(replier);
        App.row(App.feed(), "谁来回复").performClick();
        Activity detail = App.open();
        ((android.widget.TextView) detail.findViewById(R.id.et_reply_content)).setText("我来了");
        detail.findViewById(R.id.bt_reply).performClick();
        assertTrue(Host.waitFor(() -> App.state().toString().contains("我来了")));
        App.call(replier, "/feed/postfeed", "content=看看这个&at=" + mentioned.getString("user_id"));
        App.call(replier, "/friend/apply", "gid=10&fid=" + asked.getString("user_id"));
        for (JSONObject u : new JSONObject[] {replier, author, mentioned, asked}) {
            App.login(u);
            assertEquals(u != replier, Host.waitFor(() -> App.feed().findViewById(R.id.iv_point).getVisibility() == View.VISIBLE, 3000));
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
