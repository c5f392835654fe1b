/*
 * Drives the app's home screens end to end under Robolectric with native graphics. Each test
 * registers fresh accounts through the Users helpers, signs in on the real login screen, then taps
 * through the feed, detail, message-centre, share and push paths, checking both the views and the
 * backend's stored state. The helpers share one flow. login returns the MainActivity. post walks
 * the posting screens and keeps the final screen in sentOk. open starts whatever activity was last
 * requested. row, items and footer find things in the lists, polling with Host.waitFor because
 * every load is asynchronous.
 */
package com.dordevio.bbm.home;

import static com.dordevio.bbm.Users.assertNoCleartext;
import static com.dordevio.bbm.Users.app;
import static com.dordevio.bbm.Users.call;
import static com.dordevio.bbm.Users.pull;
import static com.dordevio.bbm.Users.find;
import static com.dordevio.bbm.Users.state;
import static com.dordevio.bbm.Users.stored;
import static com.dordevio.bbm.Users.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.FirstSentHelpActivity;
import com.dordevio.bbm.activity.FriendActivity;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.LoginActivity;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.MeActivity;
import com.dordevio.bbm.activity.MessageNewFriendActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.activity.aaaActivity;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.fragment.HelpBuyListFragment;
import com.dordevio.bbm.fragment.HelpBuyListFragmentOld;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.widget.LabelImageView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home jobs (issue 5) as users do them, one test a job, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Static and set only by post, so it holds the success screen of the most recent post; the
     * share test reads it inside a lambda after calling post.
     */
    private static Activity sentOk; // the screen after the last post

    /**
     * Runs before every test, so each test starts from Host's setup rather than from what an
     * earlier test left behind.
     */
    @Before
    public void setUp() {
        Host.setUp();
    }

    /** A new account made at the backend (SMS code from the stand-in's gateway), with an avatar: its sign-in data. */
    private static JSONObject register(String nickname) {
        // A fresh mobile per call keeps accounts apart; the avatar path is built from the same
        // mobile, which lets the job 7 test predict the avatar colour from that path with
        // colourOf.
        String mobile = Users.newMobile();
        // The avatar goes in as a raw parameter suffix, which is why it begins with '&'.
        return Users.signUp(mobile, nickname, Users.PASSWORD, "&icon=/img/" + mobile + ".png");
    }

    /** The seed's administrator, registered on first use. */
    private static JSONObject admin() {
        // Tries to sign in the fixed mobile first; code 1 means it worked and "data" holds the
        // sign-in data, otherwise the account is created, so repeated calls reuse one
        // administrator.
        JSONObject in = Users.json(Host.stub("/auth/login", "mobile=13900000000&password=" + Users.PASSWORD));
        return in.optInt("code") == 1 ? in.optJSONObject("data")
                : Users.signUp("13900000000", "管理员", Users.PASSWORD, "&icon=/img/13900000000.png");
    }

    /** Signs in on the login screen, as one who saw the first-use hint (its endless animation keeps the looper busy). */
    private static MainActivity login(JSONObject user) {
        // Set before the login screen starts, so the flag is already false by the time the home
        // screen opens after sign-in.
        PreferencesManger.setIsFirst(app(), false);
        Activity login = Host.start(new Intent(app(), LoginActivity.class));
        Users.type(login, R.id.et_account, user.optString("mobile"));
        Users.type(login, R.id.et_password, Users.PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        // The cast makes the test fail if sign-in opens anything other than the home screen.
        return (MainActivity) open();
    }

    /** Waits for the next activity started and starts it. */
    private static Activity open() {
        // Returns the intent without starting it; the assertion turns a missing navigation into a
        // clear failure instead of a null pointer further on.
        Intent next = Host.nextStarted();
        assertNotNull("no screen opened", next);
        return Host.start(next);
    }

    /** Posts from the home screen's centre button (with 2-4 vote options); answers the fid. */
    private static String post(MainActivity main, String text, String... votes) {
        // The centre button opens the friend picker (FirstSentHelpActivity) while the account has
        // no posts, and the compose screen otherwise; both cases are handled below.
        main.findViewById(R.id.bt_group).performClick();
        Activity sent = open();
        if (sent instanceof FirstSentHelpActivity) {
            // Lets the picker settle before its next button is tapped, which then leads on to the
            // compose screen.
            Host.idleFor(300);
            sent.findViewById(R.id.bt_next).performClick();
            sent = open();
        }
        Users.type(sent, R.id.sent_text_ev, text);
        ((CheckBox) sent.findViewById(R.id.cb_vote)).setChecked(votes.length > 0);
        // Only two vote fields exist at first. For a third or fourth option the add button is
        // tapped first, so three options means one extra tap. More than four would run past this
        // array.
        int[] ids = {R.id.et_vote1, R.id.et_vote2, R.id.et_vote3, R.id.et_vote4};
        for (int i = 0; i < votes.length; i++) {
            if (i >= 2) {
                sent.findViewById(R.id.bt_add_vote_view).performClick();
            }
            Users.type(sent, ids[i], votes[i]);
        }
        // Submitting leads to a success screen whose intent carries the new post's fid.
        sent.findViewById(R.id.sent_tv).performClick();
        sentOk = open();
        return sentOk.getIntent().getStringExtra("fid");
    }

    private static Activity feed() {
        // The feed activity registered with the application; it is null once the home screen has
        // exited, as job 1 checks.
        return AppApplication.getInstance().getMainListActivity();
    }

    private static ListView feedList() {
        return (ListView) feed().findViewById(R.id.main_list_lv);
    }

    private static View row(Activity feed, String text) {
        return row((ListView) feed.findViewById(R.id.main_list_lv), text);
    }

    /** The list's last row: XListView's footer, which loads more when tapped. */
    private static View footer(ListView list) {
        // Builds the last adapter position with a null convertView instead of reading laid-out
        // children, so the footer is found even when it is scrolled out of view.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The row of list showing text, scrolled into view (null if none within 10 s). */
    private static View row(ListView list, String text) {
        // One-element arrays let the lambda write its result and cursor, since locals it captures
        // must be effectively final.
        View[] found = new View[1];
        int[] pos = {0};
        Host.waitFor(() -> {
            // Only laid-out children are searched, so a row off screen is found only once the
            // scroll below brings it into view.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            // Scrolls one position further on each poll and wraps with the modulo. With 13
            // entries, pos runs 0 to 12 and then back to 0. Math.max(1, ...) avoids a modulo by
            // zero on an empty list.
            list.setSelection(pos[0]++ % Math.max(1, list.getCount()));
            return false;
        });
        // Stays null if the wait times out, and callers then fail on their next call into the row.
        return found[0];
    }

    /** The posts a feed list holds, once it holds some. */
    private static List<HelpBuy> items(ListView list) {
        List<HelpBuy> out = new ArrayList<>();
        // More than two entries are needed because the header and footer take two; the wait's
        // result is ignored, so after a timeout this returns whatever the list holds, which may be
        // empty.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header and footer entries are not HelpBuy and are skipped.
            if (list.getAdapter().getItem(i) instanceof HelpBuy) {
                out.add((HelpBuy) list.getAdapter().getItem(i));
            }
        }
        return out;
    }

    /** Job 1. */
    @Test
    public void homeTabsPostButtonHintExitAndLocation() throws Exception {
        // Sets the device location; latitude 31.23 is what the backend is expected to store for
        // the user later on.
        Users.locate(31.23, 0);
        JSONObject u = register("小新");
        MainActivity main = login(u);
        ViewGroup container = (ViewGroup) main.findViewById(R.id.container_main);
        main.findViewById(R.id.rb_me).performClick();
        // "Module2" is the local activity hosting the Me tab; the check is that its window is now
        // the content shown in the container.
        Activity me = main.getLocalActivityManager().getActivity("Module2");
        assertTrue(me instanceof MeActivity && me.getWindow().getDecorView() == container.getChildAt(0));
        main.findViewById(R.id.rb_help_me).performClick();
        assertEquals(feed().getWindow().getDecorView(), container.getChildAt(0));
        // The location reaches the backend only asynchronously after the feed opens, hence the
        // wait.
        assertTrue(Host.waitFor(() -> stored(u).optDouble("lat") == 31.23));

        // With no posts yet, the centre button goes to the picker; post() then takes that path
        // again and makes the first post.
        main.findViewById(R.id.bt_group).performClick(); // count_feed "0": the friend picker first
        assertTrue(open() instanceof FirstSentHelpActivity);
        post(main, "第一次求助");
        main.findViewById(R.id.bt_group).performClick();
        // With one post made, the same button skips the picker.
        assertTrue(open() instanceof SentHelpActivity);

        // With the first-use flag set again, a new home screen shows the hint, and tapping it
        // opens the compose screen.
        PreferencesManger.setIsFirst(app(), true);
        View hint = Host.start(new Intent(app(), MainActivity.class)).findViewById(R.id.lay_first);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertTrue(open() instanceof SentHelpActivity);
        MainActivity last = (MainActivity) Host.start(new Intent(app(), MainActivity.class));
        // The hint is shown only once: the next home screen finds it gone.
        assertEquals(View.GONE, last.findViewById(R.id.lay_first).getVisibility());

        // Keys other than Back are not consumed and go on to the system.
        assertFalse(last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        // The first Back only shows the exit toast and keeps the screen; the second, sent straight
        // after, finishes both home screens and clears the feed registration.
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(app().getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(last.isFinishing());
        last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(last.isFinishing() && main.isFinishing() && feed() == null);
    }

    /** Job 2 (the avatar: in the job 7 test). */
    @Test
    public void feedShowsOthersPostsRefreshesAndPagesByLastFid() throws Exception {
        JSONObject author = register("阿乙");
        // photos and goods come from other screens: these two posts are made at the backend
        call(author, "/feed/postfeed", "content=照片求助&images=/img/a1.png,/img/a2.png");
        call(author, "/feed/postfeed", "content=商品求助&pid=101,102");
        // The post with two vote options is made through the UI; its author then signs out by
        // another user signing in.
        post(login(author), "哪个颜色好", "红色", "蓝色");
        JSONObject viewer = register("阿甲");
        login(viewer);
        View row = row(feed(), "哪个颜色好");
        assertEquals("阿乙", text(row, R.id.tv_name));
        // The row shows the author's level as the level2 drawable.
        assertEquals(R.drawable.level2, shadowOf(((ImageView) row.findViewById(R.id.iv_level)).getDrawable()).getCreatedFromResId());
        ViewGroup votes = (ViewGroup) row.findViewById(R.id.lay_vote_text);
        assertNotNull(find(votes.getChildAt(1), "蓝色"));
        // Before the viewer votes, percentages stay hidden.
        assertEquals(View.GONE, votes.getChildAt(0).findViewById(R.id.tv_statistics).getVisibility());
        // Two image paths give two image views in the row; two product ids put a LabelImageView at
        // index 1.
        assertEquals(2, ((ViewGroup) row(feed(), "照片求助").findViewById(R.id.lay_image)).getChildCount());
        assertTrue(((ViewGroup) row(feed(), "商品求助").findViewById(R.id.lay_image)).getChildAt(1) instanceof LabelImageView);

        // pull down: posts made meanwhile come on top
        for (int i = 0; i < 12; i++) {
            call(author, "/feed/postfeed", "content=新求助" + i);
        }
        ListView list = feedList();
        // Scrolled to the top and left to settle before the pull, so the pull starts a refresh.
        list.setSelection(0);
        Host.idleFor(200);
        pull(list);
        // The feed lists newest first, so the last of the 12 posts, 新求助11, becomes item 0.
        assertTrue(Host.waitFor(() -> "新求助11".equals(items(list).get(0).getText())));

        // tap the footer until the backend has no more
        int shown;
        // Each pass taps the footer and waits up to 3 s for the list to grow; the loop ends on the
        // first tap that adds nothing. With sizes 10, 15, 15 it stops with shown at 15. Growth
        // arriving after the 3 s also ends the loop.
        do {
            shown = items(list).size();
            footer(list).performClick();
            int before = shown;
            Host.waitFor(() -> items(list).size() > before, 3000);
        } while (items(list).size() > shown);
        // An empty page and a size of 9999 fetch the whole feed in one call, so the count shown
        // must equal everything the backend has.
        assertEquals(call(viewer, "/feed/listfeed", "page=&size=9999").getJSONObject("data").getJSONArray("list").length(), shown);
    }

    /** Job 3, with the percentage and colour rules. */
    @Test
    public void votesFromFeedAndDetailAreKeptAndListWhoChoseWhat() throws Exception {
        JSONObject author = register("阿丙"), first = register("阿丁"), second = register("阿戊");
        String fid = post(login(author), "选哪个", "甲款", "乙款", "丙款");
        login(first);
        ViewGroup votes = (ViewGroup) row(feed(), "选哪个").findViewById(R.id.lay_vote_text);
        // The first voter's single vote is 1 of 1, so that option reads 100% and the others 0%;
        // after voting no option stays clickable.
        votes.getChildAt(0).performClick();
        assertEquals("100%", text(votes.getChildAt(0), R.id.tv_statistics));
        assertEquals("0%", text(votes.getChildAt(2), R.id.tv_statistics));
        assertFalse(votes.getChildAt(2).isClickable());
        // The vote is kept in the backend with this voter first in the voters list.
        assertTrue(Host.waitFor(() -> state().toString().contains("\"voters\":[\"" + first.optString("user_id"))));

        login(second);
        row(feed(), "选哪个").performClick();
        ViewGroup inDetail = (ViewGroup) open().findViewById(R.id.lay_vote_text);
        // The second vote, made in the detail screen, goes to another option: 1 of 2 votes, so
        // 50%.
        inDetail.getChildAt(1).performClick();
        assertEquals("50%", text(inDetail.getChildAt(1), R.id.tv_statistics));
        // The feed's model for the post, item 0 as the newest, is marked voted by the vote made in
        // the detail screen.
        assertEquals("1", items(feedList()).get(0).getVoted());
        assertTrue(Host.waitFor(() -> state().toString().contains("\"voters\":[\"" + second.optString("user_id"))));

        // After voting, tapping the options opens the results screen, which lists options with
        // their counts and the users who chose each.
        inDetail.performClick();
        ViewGroup result = (ViewGroup) open().findViewById(R.id.lay_result);
        assertTrue(Host.waitFor(() -> result.getChildCount() == 2));
        assertNotNull(find(result.getChildAt(0), "甲款(1)"));
        assertEquals(1, ((ViewGroup) result.getChildAt(1).findViewById(R.id.lay_content)).getChildCount());

        // The author sees results without having voted: 50%, 50% and 0%, each bar in its option's
        // colour, none clickable.
        login(author); // results without voting, the bar coloured by option
        votes = (ViewGroup) row(feed(), "选哪个").findViewById(R.id.lay_vote_text);
        int[] colours = {R.color.voteColor1, R.color.voteColor2, R.color.voteColor3};
        for (int i = 0; i < 3; i++) {
            assertEquals(i < 2 ? "50%" : "0%", text(votes.getChildAt(i), R.id.tv_statistics));
            assertEquals(app().getColor(colours[i]), ((ColorDrawable) votes.getChildAt(i).findViewById(R.id.tv_bg).getBackground()).getColor());
            assertFalse(votes.getChildAt(i).isClickable());
        }
        assertNoCleartext();
    }

    /** Job 4 and its admin branch. */
    @Test
    public void onlyAnAdminHidesAPostAndOthersNoLongerGetIt() throws Exception {
        JSONObject author = register("阿辛");
        String fid = post(login(author), "不该出现的求助");
        // Long-press on a post is not consumed for an ordinary user.
        assertFalse(row(feed(), "不该出现的求助").performLongClick());
        login(admin());
        View row = row(feed(), "不该出现的求助");
        // For the administrator, long-press opens a dialog whose delete button hides the post.
        assertTrue(row.performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_delete).performClick();
        // The hidden post's row shows a shield icon.
        assertTrue(Host.waitFor(() -> row.findViewById(R.id.iv_shield).getVisibility() == View.VISIBLE));
        // The backend keeps the post with state "-2" rather than removing it.
        assertEquals("-2", call(author, "/feed/main", "id=" + fid).getJSONObject("data").getString("state"));
        login(author);
        // The author's own feed no longer returns the hidden post.
        for (HelpBuy post : items(feedList())) {
            assertFalse(fid.equals(post.getFid()));
        }
    }

    /** Job 5. */
    @Test
    public void badgeForRepliesMentionsAndFriendRequestsAndEventPopUp() throws Exception {
        JSONObject author = register("阿癸"), replier = register("阿子"), mentioned = register("阿丑"), asked = register("阿寅");
        post(login(author), "谁来回复");
        login(replier);
        row(feed(), "谁来回复").performClick();
        Activity detail = open();
        ((TextView) detail.findViewById(R.id.et_reply_content)).setText("我来了");
        detail.findViewById(R.id.bt_reply).performClick();
        // The reply made in the detail screen is saved to the backend before the badges are
        // checked.
        assertTrue(Host.waitFor(() -> state().toString().contains("我来了")));
        // at= mentions a user by id, and the friend apply sends a request to asked.
        call(replier, "/feed/postfeed", "content=看看这个&at=" + mentioned.getString("user_id"));
        call(replier, "/friend/apply", "gid=10&fid=" + asked.getString("user_id"));
        for (JSONObject u : new JSONObject[] {replier, author, mentioned, asked}) {
            login(u);
            // Each user who got a reply, a mention or a request sees the badge; the replier, who
            // only acted, does not. A timeout returns false, so the replier's case waits the full
            // 3 s.
            assertEquals(u != replier, Host.waitFor(() -> feed().findViewById(R.id.iv_point).getVisibility() == View.VISIBLE, 3000));
        }

        // Switches the event setting on with the page to show; the finally switches it off even
        // when an assertion fails.
        Host.stub("/stub/settings", "key=activity_comeon&value=1&url=http://api.app.example/event/comeon.html");
        try {
            login(author);
            assertTrue(Host.waitFor(() -> feed().findViewById(R.id.iv_action).getVisibility() == View.VISIBLE));
            // The event pops up as a dialog whose WebView loads the configured page.
            WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_view_activity);
            assertEquals("http://api.app.example/event/comeon.html", shadowOf(web).getLastLoadedUrl());
        } finally {
            Host.stub("/stub/settings", "key=activity_comeon&value=0");
        }
    }

    private static String reply(ListView list, int i) {
        // Replies start at adapter position 2, after the two headers, so reply 0 is position 2.
        return text(list.getAdapter().getView(i + 2, null, list), R.id.tv_text);
    }

    /** Job 6 (opening by fid alone: in the job 10 test). */
    @Test
    public void detailPagesRepliesTakesRepliesAndAtRepliesAndChecksThem() throws Exception {
        JSONObject author = register("阿卯"), reader = register("阿辰");
        String fid = post(login(author), "详情页求助");
        for (int i = 0; i < 12; i++) {
            // Twelve replies at the backend, more than one page holds; "repply" is the endpoint's
            // path as it stands.
            call(author, "/feed/repply", "fid=" + fid + "&content=补充" + i);
        }
        login(reader);
        row(feed(), "详情页求助").performClick();
        Activity detail = open();
        ListView list = (ListView) detail.findViewById(R.id.lv_list_help_buy_message);
        assertEquals("阿卯", text(detail, R.id.tv_name));
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 10 + 3)); // two headers and the footer
        // Replies come newest first, so the last one added is at index 0.
        assertEquals("补充11", reply(list, 0));
        // Rebuilding the screen from the same intent must load the first page of 10 replies again.
        ListView turned = (ListView) Robolectric.buildActivity(HelpBuyMessageActivity.class, detail.getIntent()).setup()
                .recreate().get().findViewById(R.id.lv_list_help_buy_message); // made again, e.g. turned
        assertTrue(Host.waitFor(() -> Users.rows(turned) == 10));
        // The footer loads the remaining two: 12 replies plus 3 entries, the oldest, 补充0, last at
        // index 11.
        footer(list).performClick();
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 12 + 3));
        assertEquals("补充0", reply(list, 11));

        TextView box = (TextView) detail.findViewById(R.id.et_reply_content);
        View send = detail.findViewById(R.id.bt_reply);
        box.setText("我也想要");
        send.performClick();
        // A sent reply goes to the top and the box is cleared.
        assertTrue(Host.waitFor(() -> "我也想要".equals(reply(list, 0))));
        assertEquals("", box.getText().toString());
        // Position 3 is reply index 1, the author's newest reply under the reader's own one, so
        // tapping it prefills the box with an @ of the author.
        list.performItemClick(null, 2 + 1, 0);
        assertEquals("@阿卯 ", box.getText().toString());
        box.append("好的");
        Host.idleFor(1100); // a second tap within 1 s is ignored
        send.performClick();
        assertTrue(Host.waitFor(() -> "@阿卯 好的".equals(reply(list, 0))));
        // The backend stores the reply with empty images and the author's id in at.
        assertTrue(state().toString().contains("\"content\":\"@阿卯 好的\",\"images\":\"\",\"at\":\"" + author.getString("user_id")));

        // the reply box's checks; a reply to a post gone
        box.setText("  ");
        // Text of spaces only disables sending.
        assertFalse(send.isEnabled());
        // 120 characters are cut to 100 and a toast explains the limit.
        box.setText(new String(new char[120]).replace('\0', '长'));
        assertEquals(100, box.getText().length());
        assertEquals(app().getString(R.string.only_100), ShadowToast.getTextOfLatestToast());
        // After the post is deleted, sending fails with a toast and the button is enabled again;
        // the 1.1 s pause gets past the one-second guard on repeated taps.
        call(author, "/feed/delete", "id=" + fid);
        Host.idleFor(1100);
        send.performClick();
        Users.waitToast(R.string.no_sent_ok);
        assertTrue(send.isEnabled());
        assertNoCleartext();
    }

    /** Whether the image's middle pixel has (JPEG: about) the colour of the backend's generated image path. */
    private static boolean colourOf(String path, Bitmap image) {
        // The expected colour comes from the path's hash, each channel masked with 0xbf and then
        // with 0x40 forced on. A hash part of 0x001234 gives 0x405274, so red 0x40, green 0x52,
        // blue 0x74.
        int rgb = 0x404040 | (path.hashCode() & 0xbfbfbf), got = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored, and only the middle
        // pixel is sampled.
        for (int shift = 0; shift <= 16; shift += 8) {
            // A difference of 12 or more in any channel fails, which allows up to 11 of
            // compression drift.
            if (Math.abs(((got >> shift) & 0xff) - ((rgb >> shift) & 0xff)) >= 12) {
                return false;
            }
        }
        return true;
    }

    /** Job 7. */
    @Test
    public void avatarPhotosGoodsAndAuthorOpen() throws Exception {
        JSONObject author = register("阿酉");
        call(author, "/feed/postfeed", "content=看图求助&images=/img/b1.png,/img/b2.png");
        JSONObject viewer = register("阿戌");
        call(author, "/feed/postfeed", "content=看货求助&pid=103&at=" + viewer.getString("user_id"));
        login(viewer);
        View row = row(feed(), "看图求助");
        ImageView avatar = (ImageView) row.findViewById(R.id.iv_person_photo);
        String icon = "/img/" + author.getString("mobile") + ".png";
        // The avatar has loaded when it is a bitmap whose colour matches the icon path the account
        // was made with.
        assertTrue(Host.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && colourOf(icon, ((BitmapDrawable) avatar.getDrawable()).getBitmap())));
        ((ViewGroup) row.findViewById(R.id.lay_image)).getChildAt(1).performClick();
        Activity pager = open();
        // Tapping the second image opens the pager with every image of the post, starting on item
        // 1, which the indicator shows one-based as "2/2".
        assertArrayEquals(new String[] {"/img/b1.png", "/img/b2.png"}, pager.getIntent().getStringArrayExtra("images"));
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2/2", text(pager, R.id.indicator));

        View goodsRow = row(feed(), "看货求助");
        ((ViewGroup) goodsRow.findViewById(R.id.lay_image)).getChildAt(0).performClick();
        // The goods thumbnail opens a web page whose address is built from product id 103.
        WebView page = (WebView) open().findViewById(R.id.web_view1);
        assertEquals("http://www.partner-store.example/item/103.html", shadowOf(page).getLastLoadedUrl());
        goodsRow.findViewById(R.id.tv_name).performClick();
        Activity profile = open();
        // Tapping the author's name opens the author's profile, keyed by uid.
        assertTrue(profile instanceof FriendActivity);
        assertEquals(author.getString("user_id"), profile.getIntent().getStringExtra("uid"));
        goodsRow.performClick();
        Activity detail = open();
        // The post's one mentioned user gives one photo in the detail screen.
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.lay_friend_photos)).getChildCount()); // the @user
        detail.findViewById(R.id.iv_person_photo).performClick();
        assertEquals(author.getString("user_id"), open().getIntent().getStringExtra("uid"));
    }

    /** The request action hands to the WeChat stand-in; its thumbnail is 50 px wide. */
    private static SendMessageToWX.Req shared(Runnable action) {
        // Every share in the tests, the bad-image one included, must carry a thumbnail 50 px wide.
        SendMessageToWX.Req req = Users.shared(action);
        assertEquals(50, thumb(req).getWidth());
        return req;
    }

    private static Bitmap thumb(SendMessageToWX.Req req) {
        // decodeByteArray gives null for undecodable bytes, and the caller's getWidth then fails
        // the test.
        return BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
    }

    private static String link(SendMessageToWX.Req req) {
        // The cast assumes every share here is a web page.
        return ((WXWebpageObject) req.message.mediaObject).webpageUrl;
    }

    /** Job 8. */
    @Test
    public void sharesCarryLinkTitleAndThumbnail() throws Exception {
        JSONObject author = register("阿亥");
        call(author, "/feed/postfeed", "content=分享商品&pid=101");
        call(author, "/feed/postfeed", "content=分享坏图&images=/pages/bad.png"); // a page, not an image
        MainActivity main = login(author);
        String fid = post(main, "分享我的求助");
        SendMessageToWX.Req req = shared(() -> sentOk.findViewById(R.id.iv_share_wx_friend).performClick());
        // Sharing from the success screen goes to a chat, with the post's detail link and its text
        // as the description.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(link(req).endsWith("/wap/detail/?id=" + fid));
        assertEquals("分享我的求助", req.message.description);

        row(feed(), "分享商品").performClick();
        Activity goods = open();
        req = shared(() -> goods.findViewById(R.id.iv_ok).performClick());
        // Sharing goods goes to the timeline, titled with the post text.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("分享商品", req.message.title);
        // The thumbnail's colour matches the product image's path, so it is made from the product
        // image.
        assertTrue(colourOf("/img/p101.png", thumb(req)));
        row(feed(), "分享坏图").performClick();
        Activity bad = open();
        // A path that is not an image still gives a share with its title and a 50 px thumbnail.
        assertEquals("分享坏图", shared(() -> bad.findViewById(R.id.iv_ok).performClick()).message.title);

        main.findViewById(R.id.rb_me).performClick();
        ListView mine = (ListView) main.getLocalActivityManager().getActivity("Module2").findViewById(R.id.fragment_xlist);
        // Long-pressing one's own post in the Me tab list opens a dialog with a share button.
        assertTrue(row(mine, "分享我的求助").performLongClick());
        req = shared(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_share_friends).performClick());
        assertEquals("分享我的求助", req.message.title);
        assertTrue(link(req).endsWith("?id=" + fid));
    }

    /** Job 9. */
    @Test
    public void messageCentreRepliesToMeAndFriendRequests() throws Exception {
        JSONObject me = register("阿一"), other = register("阿二"), refused = register("阿三");
        String fid = post(login(me), "等回复的求助");
        for (int i = 0; i < 3; i++) {
            // Three replies and two friend requests for me, set up before signing in.
            call(other, "/feed/repply", "fid=" + fid + "&content=回复" + i);
        }
        call(other, "/friend/apply", "gid=10&fid=" + me.getString("user_id"));
        call(refused, "/friend/apply", "gid=10&fid=" + me.getString("user_id"));
        login(me);
        feed().findViewById(R.id.iv_message).performClick();
        // Tapping the message icon hides the badge at once.
        assertEquals(View.GONE, feed().findViewById(R.id.iv_point).getVisibility());
        Activity centre = open();
        // The centre counts 3 replies and 2 requests.
        assertTrue(Host.waitFor(() -> "3".equals(text(centre, R.id.tv_return_number))));
        assertEquals("2", text(centre, R.id.tv_new_friend_number));
        centre.findViewById(R.id.lay_return).performClick();
        Activity replies = open();
        ListView list = (ListView) replies.findViewById(R.id.xlv_message);
        View row = row(list, "回复2");
        // Three replies plus header and footer.
        assertEquals(3 + 2, list.getAdapter().getCount());
        // Position 1 is the newest reply; the detail intent is only read, not started.
        list.performItemClick(null, 1, 0);
        assertEquals(fid, shadowOf(app()).getNextStartedActivity().getStringExtra("fid"));
        // x runs 10 to 340 in steps of 30: DOWN at 10, MOVE from 40 to 310, UP at 340. The event
        // time equals x and y is the row's middle. Built with screen coordinates, then offset
        // back, so raw and local positions both hold.
        int[] at = new int[2]; // swipe the newest away (raw coordinates on the screen)
        list.getLocationOnScreen(at);
        for (int x = 10; x <= 340; x += 30) {
            MotionEvent e = MotionEvent.obtain(0, x, x == 10 ? MotionEvent.ACTION_DOWN : x > 310 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, at[0] + x, at[1] + row.getTop() + row.getHeight() / 2, 0);
            e.offsetLocation(-at[0], -at[1]);
            list.dispatchTouchEvent(e);
        }
        // The swipe removes one reply, leaving 2 plus header and footer.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2 + 2));
        // The hidden reply is kept per user at the backend.
        assertTrue(Host.waitFor(() -> stored(me).optJSONArray("hiddenComments").length() == 1));
        replies.findViewById(R.id.tv_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals(3, stored(me).getJSONArray("hiddenComments").length());

        centre.findViewById(R.id.lay_new_friend).performClick();
        ListView requests = (ListView) open().findViewById(R.id.lv_message);
        row(requests, "阿二").findViewById(R.id.bt_agree).performClick();
        row(requests, "阿三").findViewById(R.id.bt_refuse).performClick();
        // The refused request is kept with state 2.
        assertTrue(Host.waitFor(() -> state().toString().contains("\"from\":\"" + refused.optString("user_id") + "\",\"to\":\""
                + me.optString("user_id") + "\",\"state\":2")));
        // Only the accepted request makes friends, and on both sides.
        assertEquals("[\"" + other.getString("user_id") + "\"]", stored(me).getJSONArray("friends").toString());
        assertEquals("[\"" + me.getString("user_id") + "\"]", stored(other).getJSONArray("friends").toString());
    }

    /** Sends the push receiver's broadcast with extras; answers the notification it put up (null if none in 2 s). */
    private static Notification push(Intent extras) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so notification 0 can only come from this broadcast.
        nm.cancelAll();
        // The action and package send the broadcast only to the app's own receiver.
        app().sendBroadcast(extras.setAction("com.igexin.sdk.action.bbm").setPackage(app().getPackageName()));
        Host.waitFor(() -> shadowOf(nm).getNotification(0) != null, 2000);
        // Null when nothing is posted within 2 s.
        return shadowOf(nm).getNotification(0);
    }

    private static Intent message(int flag, String fid, String title) {
        // Built by plain concatenation with nothing escaped, so fid and title must not contain
        // quotes.
        String json = "{\"flag\":" + flag + ",\"fid\":\"" + fid + "\",\"uid\":\"1\",\"title\":\"" + title + "\",\"msg\":\"有新消息\"}";
        return new Intent().putExtra("action", 10001).putExtra("payload", json.getBytes());
    }

    /** Job 10. */
    @Test
    public void pushesSendTheClientIdAndPutUpNotificationsThatOpenTheRightScreen() throws Exception {
        JSONObject me = register("阿六");
        String fid = post(login(me), "推送里的求助");
        // The client-id push puts up no notification; its id is sent on to the backend and stored
        // as cid.
        assertEquals(null, push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid" + fid)));
        assertTrue(Host.waitFor(() -> ("cid" + fid).equals(stored(me).optString("cid"))));

        Notification reply = push(message(1, fid, "新回复"));
        assertEquals("新回复", shadowOf(reply).getContentTitle().toString());
        // A message push also shows the feed's badge.
        assertEquals(View.VISIBLE, feed().findViewById(R.id.iv_point).getVisibility());
        // The notification's intent opens the post, and the detail screen loads its text.
        Activity post = Host.start(shadowOf(reply.contentIntent).getSavedIntent());
        assertTrue(Host.waitFor(() -> "推送里的求助".equals(text(post, R.id.tv_text))));
        // With the post's endpoint down, opening by fid and tapping the avatar must not finish the
        // screen.
        Host.whileDown("/feed/main", () -> { // the author tapped before the post came
            Activity early = Host.start(new Intent(app(), HelpBuyMessageActivity.class).putExtra("fid", fid).putExtra("from", 1));
            early.findViewById(R.id.iv_person_photo).performClick();
            assertFalse(early.isFinishing());
        });
        // A flag 3 push opens the friend-request screen.
        Intent friends = shadowOf(push(message(3, "", "好友申请")).contentIntent).getSavedIntent();
        assertEquals(MessageNewFriendActivity.class.getName(), friends.getComponent().getClassName());
        assertNoCleartext();
    }

    /** The feed lists of the new/hot screen and one user's list: a search pages and refreshes within its hits; a failed load stops the list's spinner and says so; a refresh empties the list view at once. */
    @Test
    public void feedListsKeepASearchAndStopOnFailure() throws Exception {
        JSONObject me = register("阿七");
        for (int i = 1; i <= 12; i++) {
            // Even numbers make 找鞋 posts and odd numbers the others, so 6 of 12 match the search.
            call(me, "/feed/postfeed", "content=" + (i % 2 == 0 ? "找鞋" : "别的") + i);
        }
        // Signs in without the UI, since this screen is started directly.
        Users.signIn(me);
        aaaActivity screen = (aaaActivity) Host.start(new Intent(app(), aaaActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.fragment_xlist);
        // The new list's first page holds 5.
        assertEquals(5, items(list).size());
        ((HelpBuyListFragmentOld) screen.getSupportFragmentManager().findFragmentById(R.id.cont)).search("找鞋");
        assertTrue(Host.waitFor(() -> items(list).get(0).getText().startsWith("找鞋")));
        footer(list).performClick();
        // Paging a search stays within its hits: 5 plus 1, all 6 matches.
        assertTrue(Host.waitFor(() -> items(list).size() > 5));
        Host.idleFor(300);
        for (HelpBuy h : items(list)) {
            assertTrue(h.getText(), h.getText().startsWith("找鞋"));
        }
        assertEquals(6, items(list).size());

        Host.whileDown("/feed/search", () -> {
            pull(list);
            // With the search down, a pull empties the list at once to header and footer; the
            // failure then shows a toast and hides the spinner.
            assertEquals(2, list.getCount()); // header and footer
            Users.waitToast(R.string.net_error);
            View header = list.getAdapter().getView(0, null, list);
            assertEquals(View.INVISIBLE, header.findViewById(R.id.xlistview_header_progressbar).getVisibility());
        });
        pull(list);
        // Once it is back, a refresh keeps the search: a page of 5, all matches.
        assertTrue(Host.waitFor(() -> items(list).size() == 5 && items(list).get(4).getText().startsWith("找鞋")));

        screen.findViewById(R.id.bt2).performClick();
        Host.idleFor(100);
        // Switching to the hot tab gives a new fragment view, so the list is looked up again.
        ListView hot = (ListView) screen.findViewById(R.id.fragment_xlist);
        assertEquals(10, items(hot).size());
        Host.whileDown("/feed/hotlist", () -> {
            // Reset so the wait sees the new toast, not an earlier one.
            ShadowToast.reset();
            footer(hot).performClick();
            Users.waitToast(R.string.net_error);
            assertEquals(View.INVISIBLE, footer(hot).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
        });

        HelpBuyListFragment theirs = new HelpBuyListFragment();
        Bundle args = new Bundle();
        // The user list is chosen by the uid argument, read when the fragment is created.
        args.putString("uid", Users.uid(me));
        theirs.setArguments(args);
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.cont, theirs).commit();
        assertTrue(Host.waitFor(() -> theirs.getView() != null));
        ListView own = (ListView) theirs.getView().findViewById(R.id.fragment_xlist);
        assertEquals(10, items(own).size());
        pull(own);
        // A pull again empties the list at once, then reloads the user's page of 10.
        assertEquals(2, own.getCount());
        assertTrue(Host.waitFor(() -> items(own).size() == 10));
        assertNoCleartext();
    }
}
