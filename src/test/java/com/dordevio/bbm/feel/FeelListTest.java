/*
 * Tests the feel wall and a user's own list in ShowFeelActivity. open() either keeps the wall or
 * replaces it with a ShowFeelFragment given a "uid" argument. cell() finds a feel by its text
 * among the grid's laid-out children. post() creates feels through the backend, and FeelDetailTest
 * uses it too. The wall test covers recreating the view, paging by swiping, refreshing through
 * onRefresh and through a RefreshEvent, and opening a detail. The own-list test covers sharing and
 * deleting from the long-press dialog.
 */
package com.dordevio.bbm.feel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.ShowFeelActivity;
import com.dordevio.bbm.event.RefreshEvent;
import com.dordevio.bbm.fragment.ShowFeelFragment;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the feel wall and a user's own list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeelListTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** The wall, or (uid given) that user's list as the fragment shows it with its "uid" argument. */
    private static FragmentActivity open(String uid) {
        FragmentActivity a = (FragmentActivity) Host.start(new Intent(Users.app(), ShowFeelActivity.class));
        if (uid != null) {
            ShowFeelFragment f = new ShowFeelFragment();
            Bundle args = new Bundle();
            args.putString("uid", uid);
            f.setArguments(args);
            a.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, f).commit();
            // Runs the transaction at once, so the fragment's view exists when open returns.
            a.getSupportFragmentManager().executePendingTransactions();
        }
        return a;
    }

    /** The shown cell of the feel with this text, or null. */
    private static View cell(FragmentActivity a, String content) {
        ViewGroup grid = (ViewGroup) a.findViewById(R.id.staggeredGridView1);
        // Only children that are currently laid out are checked, so a feel scrolled out of view
        // also yields null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (content.contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.tv_feel_content)).getText())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** A 300 x 200 feel posted at the stand-in by u; answers its id. */
    static String post(JSONObject u, String content, String extra, String at) {
        // optString returns "" when the response has no "data", so the caller gets an empty id
        // instead of an exception.
        return Users.call(u, "/xinde/save", "img=/upload/x.jpg&width=300&height=200&content=" + Users.encode(content)
                + "&extra=" + Users.encode(extra) + "&at=" + Users.encode(at)).optString("data");
    }

    @Test
    public void wallPagesRefreshesAndOpensAFeel() throws Exception {
        JSONObject other = Users.signUp("老王");
        Users.signIn(Users.signUp("小明"));
        for (int i = 0; i < 11; i++) {
            post(other, "心得" + i, "[]", "");
        }
        FragmentActivity a = open(null);
        // Eleven feels, 心得0 to 心得10. The newest is on the first page, while 心得0 needs the next
        // page.
        assertTrue(Host.waitFor(() -> cell(a, "心得10") != null));
        // another page over the wall and back: the wall's view is made again
        a.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new Fragment()).addToBackStack(null).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        // Popping the back stack builds the wall fragment's view again, and the wall must fill it
        // again.
        a.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(Host.waitFor(() -> cell(a, "心得10") != null));
        View grid = a.findViewById(R.id.staggeredGridView1);
        // to the end of the first page (which asks for the next), then to the end of the next
        assertTrue(Host.waitFor(() -> {
            Users.touch(grid, MotionEvent.ACTION_DOWN, 100, 400);
            Users.touch(grid, MotionEvent.ACTION_MOVE, 100, 300);
            // A drag far beyond the grid's top scrolls to the end. The first rounds reach the end
            // of page one and start the next load, so the test repeats until 心得0 appears.
            Users.touch(grid, MotionEvent.ACTION_MOVE, 100, -3000);
            Users.touch(grid, MotionEvent.ACTION_UP, 100, -3000);
            return cell(a, "心得0") != null;
        }));

        post(other, "新心得", "[]", "");
        // a pull on the refresh layout ends in onRefresh (after a view animation Robolectric does not run)
        ((ShowFeelFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
        assertTrue(Host.waitFor(() -> cell(a, "新心得") != null));
        String last = post(other, "又一条", "[]", "");
        // The wall must also reload when a RefreshEvent is posted on the default bus.
        EventBus.getDefault().post(new RefreshEvent());
        assertTrue(Host.waitFor(() -> cell(a, "又一条") != null));

        // A press with 0 opens the detail; the long presses below use 800 and open the action
        // dialog.
        Users.press(grid, cell(a, "又一条"), 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals("com.dordevio.bbm.activity.ShowFeelMessageActivity", detail.getComponent().getClassName());
        assertEquals(last, detail.getStringExtra("fid"));
    }

    @Test
    public void ownListSharesAndDeletesOnLongPress() throws Exception {
        JSONObject me = Users.signIn(Users.signUp("小明"));
        post(me, "我的心得1", "[]", "");
        String x2 = post(me, "我的心得2", "[]", "");
        FragmentActivity a = open(Users.uid(me));
        // The header is hidden on a user's own list.
        assertEquals(View.GONE, a.findViewById(R.id.header_layout).getVisibility());
        assertTrue(Host.waitFor(() -> cell(a, "我的心得2") != null));
        View grid = a.findViewById(R.id.staggeredGridView1);

        Users.press(grid, cell(a, "我的心得2"), 800);
        // Users.shared captures the WeChat request that the timeline button sends. It must target
        // the timeline and link to a URL ending with the feel's id.
        SendMessageToWX.Req req = Users.shared(() -> ShadowDialog.getLatestDialog().findViewById(R.id.share_timeline).performClick());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith(x2));

        Users.press(grid, cell(a, "我的心得2"), 800);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertTrue(Host.waitFor(() -> cell(a, "我的心得2") == null));
        assertEquals(0, Users.records("feels", "xid", x2).size());
        // Deleting removes both the cell and the backend record, and leaves the other feel in
        // place.
        assertNotNull(cell(a, "我的心得1"));
    }
}
