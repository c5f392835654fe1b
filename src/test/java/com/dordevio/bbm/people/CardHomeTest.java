/*
 * Drives the card home screen under Robolectric against the test host. In the first test, one user
 * posts seven cards and a second user signs in and pages through them in the ViewPager. It checks
 * card content, the loading of cards past the first five, and which screen each button starts. The
 * second test opens the boom page from home, checks the URL its web view loads, and passes share
 * links to its WebViewClient to check the WeChat requests built from them. Both tests start from
 * Host.setUp and a freshly signed-up viewer.
 */
package com.dordevio.bbm.people;

import static com.dordevio.bbm.Users.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.MainCardActivity;
import com.dordevio.bbm.activity.MeActivity;
import com.dordevio.bbm.activity.MessageMainActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the card home, and the boom page it opens. */
@RunWith(RobolectricTestRunner.class)
public class CardHomeTest {

    private final Application app = Users.app();
    private JSONObject me;
    /**
     * The home activity, set inside each test and reused by the tap calls that follow.
     */
    private Activity home;

    @Before
    public void setUp() {
        // The host is reset before any sign-up, so every test starts with no leftover users or
        // posts.
        Host.setUp();
        me = Users.signUp("张三", "&sex=1");
    }

    /**
     * Clicks the view and returns the next intent the screen started, or null when the click
     * started nothing. Each call consumes one started intent, so taps are checked one at a time.
     */
    private Intent tap(Activity screen, View view) {
        view.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void cardsComeInPagesOfFiveAndOpenPostsPeopleAndScreens() {
        // A second user posts the cards, so none of them belong to the viewer.
        JSONObject other = Users.signUp("李四", "&sex=0");
        String[] fids = new String[7];
        // Seven posts with contents 0 to 6. Each post id is kept at the index of its content, so a
        // card can later be matched to its fid.
        for (int i = 0; i < 7; i++) {
            fids[i] = Users.call(other, "/feed/postfeed", "content=" + i + "&images=/img/" + i + ".jpg&text="
                    + Users.encode("请你吃饭")).optString("data");
        }
        // The fix is set before sign-in and start, so the home screen has a location to report.
        Users.locate(30.25, 120.5);
        Users.signIn(me);
        home = Host.start(new Intent(app, MainCardActivity.class));
        ViewPager pager = (ViewPager) home.findViewById(R.id.id_viewPager);
        // Only five cards arrive at first, although seven were posted.
        assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() == 5));
        // Card "6" is the last one posted. It is found among the pager's laid-out pages rather
        // than by position.
        View card = card(pager, "6");
        assertEquals("李四", text(card, R.id.tv_name));
        assertEquals("请你吃饭", text(card, R.id.tv_gift_text));
        assertEquals(R.drawable.thank1, shadowOf(((ImageView) card.findViewById(R.id.iv_thank_image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_thing_photo1).getVisibility());
        // The fix reaches the host, so the stored latitude becomes 30.25.
        assertTrue(Host.waitFor(() -> Users.stored(me).optDouble("lat") == 30.25)); // /user/lbs

        // Stepping through items 1 to 4 reaches the last card of the first page, which makes the
        // next page load.
        for (int i = 1; i <= 4; i++) {
            pager.setCurrentItem(i);
        }
        // The remaining two cards are appended, so the count grows past five.
        assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() > 5));
        // Item 5 is the first card of the second page, and the checks below expect it to show card
        // "1".
        pager.setCurrentItem(5);
        // Gives the pager time to settle on item 5 before its pages are read.
        Host.idleFor(200);
        // Tapping a card's name opens the poster's page with the poster's uid.
        assertEquals(Users.uid(other), tap(home, card(pager, "1").findViewById(R.id.tv_name)).getStringExtra("uid"));
        // The help button acts on the current card, so its intent carries fids[1], the post whose
        // content was 1.
        assertEquals(fids[1], tap(home, home.findViewById(R.id.bt_help_him)).getStringExtra("fid"));
        assertEquals(MeActivity.class.getName(), tap(home, home.findViewById(R.id.iv_photo)).getComponent().getClassName());
        assertEquals(MessageMainActivity.class.getName(), tap(home, home.findViewById(R.id.ok_tv)).getComponent().getClassName());
        assertEquals(SentHelpActivity.class.getName(), tap(home, home.findViewById(R.id.bt_sent_help_card)).getComponent().getClassName());

        // Next reloads from the start: the count falls back to five, the pager returns to item 0,
        // and card "6" is laid out again.
        home.findViewById(R.id.bt_next).performClick();
        assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() == 5 && pager.getCurrentItem() == 0));
        card(pager, "6");
    }

    @Test
    public void boomPageLoadsTheEventAndSharesItsLinks() {
        Users.signIn(me);
        Host.whileDown("/feed/listfeed", () -> { // no cards: nothing to open
            home = Host.start(new Intent(app, MainCardActivity.class));
            assertNull(tap(home, home.findViewById(R.id.bt_help_him)));
        });
        // The home screen started inside the block stays in use after it, to open the boom page.
        Activity boom = Host.start(tap(home, home.findViewById(R.id.iv_boom)));
        // The start-boom row opens the screen whose web view is checked. The loaded URL carries
        // the nickname as username, an empty icon and the viewer's uid.
        WebView web = (WebView) Host.start(tap(boom, boom.findViewById(R.id.lay_start_boom))).findViewById(R.id.web_view);
        assertEquals("http://api.sharehost.example/share/shareIs.php?username=%E5%BC%A0%E4%B8%89&icon=&user_id=" + Users.uid(me),
                shadowOf(web).getLastLoadedUrl());

        // A link with a title parameter is shared to the timeline, using the decoded title as the
        // message title and the whole link as the page URL.
        String result = "http://api.sharehost.example/share/shareIs.php?title=" + Users.encode("我拆了3个炸弹");
        // Users.shared returns the WeChat request sent while the block runs; here the block is the
        // WebViewClient handling the link.
        SendMessageToWX.Req share = Users.shared(() -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
        assertEquals("我拆了3个炸弹", share.message.title);
        assertEquals(result, ((WXWebpageObject) share.message.mediaObject).webpageUrl);

        // An inspector link is shared to a chat session instead. The title is the bomb_share
        // string, the description is the desc parameter, and the page URL is the link parameter,
        // including the link's own query.
        String invite = "http://api.sharehost.example/share/inspector.php?desc=" + Users.encode("来帮我拆炸弹") + "&link=http://b.example/?id=7";
        share = Users.shared(() -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, invite));
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertEquals(app.getString(R.string.bomb_share) + " 来帮我拆炸弹", share.message.title + " " + share.message.description);
        assertEquals("http://b.example/?id=7", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
        // An empty desc parameter gives an empty description.
        String untitled = "http://api.sharehost.example/share/inspector.php?desc=&link=http://b.example/?id=8";
        assertEquals("", Users.shared(() -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, untitled)).message.description);
    }

    /** The card page showing text. */
    private static View card(ViewPager pager, String text) {
        // Only laid-out pages are searched, so the card must be close to the current item.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text.equals(text(pager.getChildAt(i), R.id.tv_text))) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test when no laid-out page shows the text.
        throw new AssertionError("no card " + text);
    }
}
