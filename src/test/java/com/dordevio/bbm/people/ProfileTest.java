/*
 * Covers the user pages. My own page shows a profile header and a post list loaded ten at a time,
 * and a long-press menu shares or deletes a post. Another user's page starts an ask-for-help
 * screen and sends a friend request from its menu. The header's sex, age, level, seed and city are
 * read from stored preferences. A share of a post whose image is not an image must not crash and
 * must still carry a thumbnail. Data is built on the test host through Users, then the page is
 * started and read through its views, dialogs and the host's state.
 */
package com.dordevio.bbm.people;

import static com.dordevio.bbm.Users.assertNoCleartext;
import static com.dordevio.bbm.Users.rows;
import static com.dordevio.bbm.Users.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.FriendActivity;
import com.dordevio.bbm.activity.MeActivity;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 1-2: my page and another user's page; then how the header shows sex, age, level, seed and city. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = Users.app();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void myPageShowsProfileAndPagedPostsThenSharesAndDeletesOne() {
        JSONObject me = Users.signUp("张三", "&sex=1");
        // A city and an icon are saved, so the header shows the city and a background blurred from
        // the icon.
        Users.call(me, "/user/saveinfo", "city=" + Users.encode("上海") + "&icon=/img/me.png");
        // Twelve posts with contents 0 to 11, which is more than one page.
        for (int i = 0; i < 12; i++) {
            Users.call(me, "/feed/postfeed", "content=" + i);
        }
        Users.signIn(me);
        Activity page = Host.start(new Intent(app, MeActivity.class));
        assertEquals("张三", text(page, R.id.tv_name));
        assertEquals("上海", text(page, R.id.tv_city));
        ImageView bg = (ImageView) page.findViewById(R.id.iv_bg);
        // The background becomes a bitmap once the avatar has loaded and been blurred.
        assertTrue("blurred avatar", Host.waitFor(() -> bg.getDrawable() instanceof BitmapDrawable));

        ListView list = (ListView) page.findViewById(R.id.fragment_xlist);
        // The first page holds ten posts.
        assertTrue(Host.waitFor(() -> rows(list) == 10));
        // The last adapter item is the more footer, and clicking it loads the remaining two.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // "more"
        assertTrue(Host.waitFor(() -> rows(list) == 12));

        // Each post row shows its author's name, so row finds the first laid-out post, which is
        // the newest.
        View newest = FriendsTest.row(list, "张三");
        assertEquals("11", text(newest, R.id.tv_text));
        newest.performLongClick();
        // The long-press dialog's share button sends the post to the timeline.
        SendMessageToWX.Req share = Users.shared(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_share_friends).performClick());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
        // The post id is whatever follows the detail path's id= in the shared page URL.
        String fid = ((WXWebpageObject) share.message.mediaObject).webpageUrl.replaceFirst(".*/wap/detail/\\?id=", "");

        // A second long press opens a fresh dialog, this time for delete.
        newest.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_delete).performClick();
        // The row goes away and the host's state no longer holds that fid.
        assertTrue(Host.waitFor(() -> rows(list) == 11));
        assertFalse(Users.state().toString().contains("\"fid\":\"" + fid + "\""));
        assertNoCleartext();
    }

    @Test
    public void otherUsersPageAsksForHelpAndSendsFriendRequest() {
        JSONObject me = Users.signUp("张三", "&sex=1"), other = Users.signUp("李四", "&sex=0");
        Users.call(other, "/user/saveinfo", "icon=/img/other.png");
        Users.call(other, "/feed/postfeed", "content=" + Users.encode("李四的求助"));
        Users.signIn(me);
        // The other user's uid is passed as the uid extra, and the page fills in once the reply
        // arrives.
        Activity page = Host.start(new Intent(app, FriendActivity.class).putExtra("uid", Users.uid(other)));
        assertTrue(Host.waitFor(() -> text(page, R.id.tv_name).equals("李四")));
        // A sex of 0 shows the man background.
        assertEquals(R.drawable.nearby_man_bg, shadowOf(page.findViewById(R.id.tv_age_sex).getBackground()).getCreatedFromResId());
        ListView list = (ListView) page.findViewById(R.id.fragment_xlist);
        assertTrue(Host.waitFor(() -> rows(list) == 1));
        assertEquals("李四的求助", text(FriendsTest.row(list, "李四"), R.id.tv_text));

        // The ask-for-help button starts a screen with the user's uid, sort "friend" and their
        // icon path.
        page.findViewById(R.id.tv_sent_help).performClick();
        Intent ask = shadowOf(page).getNextStartedActivity();
        assertEquals(Users.uid(other), ask.getStringExtra("uid"));
        assertEquals("friend", ask.getStringExtra("sort"));
        assertEquals("/img/other.png", ask.getStringExtra("friend_photo"));

        // The menu opens a popup window whose add button sends the friend request.
        page.findViewById(R.id.iv_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.bt_add_friend).performClick();
        assertTrue(Host.waitFor(() -> Users.requested(Users.uid(me), Users.uid(other))));
        // This user has no saved icon, and signUp is called here without a sex.
        Activity plain = Host.start(new Intent(app, FriendActivity.class).putExtra("uid", Users.uid(Users.signUp("王五"))));
        ImageView bg = (ImageView) plain.findViewById(R.id.iv_bg); // no photo: the default image, blurred
        assertTrue(Host.waitFor(() -> bg.getDrawable() instanceof BitmapDrawable));
        assertNoCleartext();
    }

    @Test
    public void headerShowsSexAgeLevelSeedAndCityFromTheSession() {
        // The birthday is 30 years and 20 days ago, so the age is 30 and not at a birthday edge.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.DAY_OF_YEAR, -20);
        birthday.add(Calendar.YEAR, -30);
        // Each row holds the sex, level and mode written to preferences before the page starts.
        String[][] sessions = {{"2", "160", "3"}, {"1", "", "1"}};
        // The expected sex background, level badge and seed visibility for each session. Sex 2,
        // level 160 and mode 3 give the person background, level5 and a visible seed. Sex 1, an
        // empty level and mode 1 give the woman background, level2 and no seed.
        int[][] shown = {{R.drawable.nearby_person_bg, R.drawable.level5, View.VISIBLE}, {R.drawable.nearby_woman_bg, R.drawable.level2, View.GONE}};
        for (int i = 0; i < 2; i++) {
            // The header reads these preferences, not the host.
            PreferencesUtils.setStringPreferences(app, "bday", new SimpleDateFormat("yyyy-MM-dd").format(birthday.getTime()));
            PreferencesUtils.setStringPreferences(app, "sex", sessions[i][0]);
            PreferencesUtils.setStringPreferences(app, "level", sessions[i][1]);
            PreferencesUtils.setStringPreferences(app, "mode", sessions[i][2]);
            Activity page = Host.start(new Intent(app, MeActivity.class));
            assertEquals("30", text(page, R.id.tv_age_sex));
            assertEquals(shown[i][0], shadowOf(page.findViewById(R.id.tv_age_sex).getBackground()).getCreatedFromResId());
            assertEquals(shown[i][1], shadowOf(((ImageView) page.findViewById(R.id.iv_label)).getDrawable()).getCreatedFromResId());
            assertEquals(shown[i][2], page.findViewById(R.id.iv_seed).getVisibility());
            // No city is stored, so the city view is hidden.
            assertEquals(View.GONE, page.findViewById(R.id.tv_city).getVisibility());
        }
    }

    /** My posts: a share whose photo is no image, cancelled while its thumbnail loads; pull down once none is left. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mySharesSurviveABrokenPhotoAndCancelAndRefreshEmptiesTheList() throws Exception {
        JSONObject me = Users.signUp("张三");
        // The image path returns an html page, so its thumbnail cannot be decoded as an image.
        String fid = Users.call(me, "/feed/postfeed", "content=1&images=/wap/broken").getString("data"); // an html page
        Users.signIn(me);
        Activity page = Host.start(new Intent(app, MeActivity.class));
        ListView list = (ListView) page.findViewById(R.id.fragment_xlist);
        assertTrue(Host.waitFor(() -> rows(list) == 1));
        // Exceptions thrown on any thread are collected here instead of ending the run.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Both share buttons are tried, one after the other, on the same post.
            for (int button : new int[] {R.id.bt_share_friend, R.id.bt_share_friends}) {
                FriendsTest.row(list, "张三").performLongClick();
                Dialog menu = ShadowDialog.getLatestDialog();
                // The button is clicked and, if the dialog is still open, cancelled while the
                // thumbnail loads; a request must be sent all the same.
                SendMessageToWX.Req share = Users.shared(() -> {
                    menu.findViewById(button).performClick();
                    if (menu.isShowing()) {
                        menu.findViewById(R.id.bt_cancel).performClick(); // while the thumbnail loads
                    }
                });
                // A thumbnail is attached even though the post's image could not be decoded.
                assertTrue(share.message.thumbData.length > 0);
            }
            // Extra time lets background work finish and report any crash.
            Host.idleFor(300);
        } finally {
            // The previous handler is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals("[]", crashes.toString());

        // The post is deleted on the host only, so the list can learn of it only by refreshing.
        Users.call(me, "/feed/delete", "id=" + fid);
        boolean[] told = {false};
        // Records whether the adapter notified its observers, not just whether its data changed.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // A pull-down refresh reloads the list.
        Users.pull(list);
        assertTrue("list view told", Host.waitFor(() -> told[0] && rows(list) == 0));
    }
}
