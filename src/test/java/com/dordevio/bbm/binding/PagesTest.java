/*
 * Covers the points web pages, the new and hot feed pages in aaaActivity, and DialogActivity, all
 * for a user signed in during setUp. The points test follows the "sort" extra from the points page
 * to the shop and on again, and checks the loaded URLs and the back button against WebView
 * history. The feed test posts eleven asks and two replies, then pages through both tabs with the
 * list footer. The helpers treat the ListView adapter as one header, the rows, and one footer.
 */
package com.dordevio.bbm.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.DialogActivity;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.SingleWebViewActivity;
import com.dordevio.bbm.activity.aaaActivity;
import com.dordevio.bbm.model.HelpBuy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: the points pages, the new/hot feed harness (aaaActivity) and DialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private Application app;
    /**
     * The uid and token query of the signed-in user; it is part of every page URL and every
     * backend call below.
     */
    private String auth;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = Users.app();
        JSONObject me = Users.signIn(Users.signUp("积分用户"));
        auth = "uid=" + me.getString("user_id") + "&token=" + me.getString("tokens");
    }

    @Test
    public void pointsPagesLoadWithTheSessionSwitchAndGoBack() {
        // Sort 2 is the user's own points page, which loads the session URL with "&way=exchange"
        // appended.
        SingleWebViewActivity mine = (SingleWebViewActivity) Host.start(new Intent(app, SingleWebViewActivity.class).putExtra("sort", 2));
        WebView web = (WebView) mine.findViewById(R.id.wv_mybill_alipay);
        String page = "https://api.app.example/score/index?" + auth;
        assertEquals("我的积分", ((TextView) mine.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(page + "&way=exchange", shadowOf(web).getLastLoadedUrl());
        // The page the screen loads must actually be served as HTML for this session.
        assertTrue(Host.stub("/score/index?" + auth, null).contains("<html>"));

        mine.findViewById(R.id.tv_right_button).performClick();
        // The shop loads the same URL without "way", and its right button moves on to sort 3.
        Activity shop = Host.start(Host.nextStarted());
        assertEquals("积分商城", ((TextView) shop.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(page, shadowOf((WebView) shop.findViewById(R.id.wv_mybill_alipay)).getLastLoadedUrl());
        shop.findViewById(R.id.tv_right_button).performClick();
        assertEquals(3, Host.nextStarted().getIntExtra("sort", 0));

        shadowOf(web).pushEntryToHistory(page); // the shadow WebView keeps no history of its own: the two pages loaded
        shadowOf(web).pushEntryToHistory(page + "&way=exchange");
        mine.findViewById(R.id.back_btn).performClick();
        // With two history entries, back returns to the previous page and keeps the screen. With
        // one entry, the next back finishes it.
        assertEquals(page, web.getUrl());
        assertFalse(mine.isFinishing());
        mine.findViewById(R.id.back_btn).performClick();
        assertTrue(mine.isFinishing());
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - 2; // header and footer
    }

    private static String text(ListView list, int row) {
        return ((HelpBuy) list.getItemAtPosition(row + 1)).getText();
    }

    private static void loadMore(ListView list) {
        ListAdapter a = list.getAdapter();
        // The last adapter position is the footer; clicking its view asks for the next page.
        a.getView(a.getCount() - 1, null, list).performClick();
    }

    @Test
    public void newAndHotFeedsPageAndOpenPosts() throws Exception {
        String oldest = null;
        for (int i = 1; i <= 11; i++) {
            String fid = new JSONObject(Host.stub("/feed/postfeed", auth + "&content=求推荐" + i)).getString("data");
            // Keeps the first post's fid, the oldest one, which the replies below target.
            oldest = oldest == null ? fid : oldest;
        }
        for (int i = 0; i < 2; i++) {
            // Two replies give the oldest post the highest comment count, which matters for the
            // hot order.
            Host.stub("/feed/repply", auth + "&fid=" + oldest + "&content=回复" + i);
        }
        aaaActivity screen = (aaaActivity) Host.start(new Intent(app, aaaActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.fragment_xlist);
        assertTrue(Host.waitFor(() -> rows(list) == 5));
        assertEquals("求推荐11", text(list, 0));
        loadMore(list);
        assertTrue(Host.waitFor(() -> rows(list) == 10));
        // Five rows per page, newest first: page one is 11 to 7 and page two is 6 to 2, so row 5
        // is 求推荐6.
        assertEquals("求推荐6", text(list, 5));

        screen.findViewById(R.id.bt2).performClick();
        Host.idleFor(100);
        // The list is looked up again after the switch, and the tab is given 100 time units to
        // run, because the hot tab may show a different list view.
        ListView hot = (ListView) screen.findViewById(R.id.fragment_xlist);
        assertTrue(Host.waitFor(() -> rows(hot) == 10));
        for (int i = 1; i < 10; i++) {
            HelpBuy before = (HelpBuy) hot.getItemAtPosition(i), after = (HelpBuy) hot.getItemAtPosition(i + 1);
            // Hot rows must be in non-increasing order of comment count; positions 1 to 10 are the
            // rows after the header.
            assertTrue(Integer.parseInt(before.getComment()) >= Integer.parseInt(after.getComment()));
        }
        loadMore(hot);
        assertTrue(Host.waitFor(() -> rows(hot) > 10));

        hot.performItemClick(null, 1, 0);
        Intent open = Host.nextStarted();
        assertEquals(HelpBuyMessageActivity.class.getName(), open.getComponent().getClassName());
        // Position 1 is the first row, and the detail screen receives that post's fid.
        assertEquals(((HelpBuy) hot.getItemAtPosition(1)).getFid(), open.getStringExtra("fid"));

        // DialogActivity must come up without finishing itself.
        assertFalse(Host.start(new Intent(app, DialogActivity.class)).isFinishing());
    }
}
