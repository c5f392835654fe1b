/*
 * Drives the huddle detail screen for the huddles already in the backend state (ids 501 to 503),
 * checking both the views and the stored state. The helpers open a detail and wait for it to load,
 * find comment rows by text, send comments, read stored comments and join counts, and move the
 * quantity wheel with touch events. Joining, replying, deleting, the more menu and paging each go
 * through the same open → act → Host.waitFor → check-state sequence, because the screen loads and
 * posts asynchronously.
 */
package com.dordevio.bbm.groupbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.GroupBuyMessageActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9, job 2: the huddle detail (GroupBuyMessageActivity) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class GroupBuyDetailTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Opens the detail of huddle fid and waits until its author's name shows. */
    static Activity open(String fid, String author) {
        Intent intent = new Intent(Users.app(), GroupBuyMessageActivity.class);
        intent.putExtra("fid", fid);
        Activity activity = Host.start(intent);
        // The detail fills in asynchronously; waiting for the author's name means the rest of the
        // header is loaded before a test reads it.
        assertTrue(Host.waitFor(() -> author.contentEquals(((TextView) activity.findViewById(R.id.tvName)).getText())));
        return activity;
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lstView);
    }

    /** The position in the list of the comment showing text, or -1. */
    static int comment(Activity activity, String text) {
        ListView list = list(activity);
        // Header and footer rows are skipped. Each row is built fresh with getView(i, null, list),
        // so rows that are not on screen are still searched.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (Users.find(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    static int comments(Activity activity) {
        return Users.rows(list(activity));
    }

    static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.etComment)).setText(text);
        activity.findViewById(R.id.buttonSend).performClick();
    }

    /** The backend's comment on huddle fid by uid with content, or null. */
    static JSONObject stored(String fid, String uid, String content) throws Exception {
        // Walks the whole comments array and returns the first huddle comment with matching
        // parent, uid and content; a deleted comment yields null.
        JSONArray all = Users.state().getJSONArray("comments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("kind").equals("huddle") && c.getString("parent").equals(fid)
                    && c.getString("uid").equals(uid) && c.getString("content").equals(content)) {
                return c;
            }
        }
        return null;
    }

    static int joinedCount(String fid, String uid) throws Exception {
        // joins maps uid to the quantity joined; optInt gives 0 for a user who never joined.
        return Users.record("huddles", "fid", fid).getJSONObject("joins").optInt(uid, 0);
    }

    /** Picks a quantity in the number dialog the way a finger does: drags the wheel up by rows, then confirms. */
    static void pick(int rows) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View wheel = dialog.findViewById(R.id.wheel_number);
        // A wheel row is 40 dp, turned into pixels by density. The move goes up by rows whole rows
        // plus 5 px; pick(2) ends at a quantity of 3 and pick(0) at 1, so the wheel starts at 1.
        float row = 40 * wheel.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, so the wheel reads them as a single drag lasting
        // 60 ms.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300 - rows * row - 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300 - rows * row - 5, 0));
        dialog.findViewById(R.id.tv_number_ok).performClick();
    }

    @Test
    public void joinWithAQuantityPickedOnTheWheel() throws Exception {
        String me = Users.uid(Users.signIn(Users.signUp("报名的人")));
        int before = GroupBuyListTest.sum(Users.record("huddles", "fid", "501").getJSONObject("joins"));
        Activity detail = open("501", "团长小美");
        assertEquals("补水保湿面膜10片", ((TextView) detail.findViewById(R.id.tvGoodsName)).getText().toString());
        View signup = detail.findViewById(R.id.btn_signup);
        assertEquals(View.VISIBLE, signup.getVisibility());

        signup.performClick();
        pick(2);
        // The sign-up button hides once the join has gone through, which marks the moment to check
        // the stored count.
        assertTrue(Host.waitFor(() -> signup.getVisibility() == View.GONE));
        assertEquals(3, joinedCount("501", me));
        // The count line shows the total quantity joined, so it grows by my 3, not by one person.
        assertEquals((before + 3) + "件已报名", ((TextView) detail.findViewById(R.id.tvCommentCount)).getText().toString());
        assertNotNull(Users.find(detail.findViewById(R.id.ll_persons), "3"));
    }

    @Test
    public void commentReplyToACommentAndDeleteMine() throws Exception {
        String me = Users.uid(Users.signIn(Users.signUp("评论的人")));
        Activity detail = open("501", "团长小美");
        send(detail, "我也要两盒");
        assertTrue(Host.waitFor(() -> comment(detail, "我也要两盒") >= 0));
        assertNotNull(stored("501", me, "我也要两盒"));

        int position = comment(detail, "我也要两盒");
        // Tapping a comment makes it the reply target, and the input hint then names that
        // comment's author.
        list(detail).performItemClick(null, position, position);
        assertEquals("回复 评论的人", ((EditText) detail.findViewById(R.id.etComment)).getHint().toString());
        send(detail, "好的，记上了");
        assertTrue(Host.waitFor(() -> comment(detail, "好的，记上了") >= 0));
        // A reply stores the replied-to author's uid in at; replying to my own comment puts my uid
        // there.
        assertEquals(me, stored("501", me, "好的，记上了").getString("at"));

        int mine = comment(detail, "好的，记上了");
        // The long-click listener is called directly with a null view; its confirm dialog's
        // positive button deletes the comment.
        list(detail).getOnItemLongClickListener().onItemLongClick(list(detail), null, mine, mine);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> comment(detail, "好的，记上了") < 0));
        assertNull(stored("501", me, "好的，记上了"));
        // Only the reply is removed; my first comment on the same huddle stays in the backend.
        assertNotNull(stored("501", me, "我也要两盒"));
    }

    @Test
    public void complainAndShareFromTheMoreMenu() throws Exception {
        String me = Users.uid(Users.signIn(Users.signUp("举报的人")));
        Activity detail = open("502", "爱拼团的阿杰");
        // The more button opens a popup; the second tap below reuses the same menu view, so the
        // test relies on the popup keeping its content view.
        detail.findViewById(R.id.ivMore).performClick();
        View menu = shadowOf(Users.app()).getLatestPopupWindow().getContentView();
        Users.find(menu, "举报").performClick();
        Users.waitToast("举报成功，我们会尽快处理");
        JSONArray complaints = Users.state().getJSONArray("complaints");
        JSONObject last = complaints.getJSONObject(complaints.length() - 1);
        // The complaint is stored with my uid, fid 502 and type 3.
        assertEquals(me + "/502/3", last.getString("uid") + "/" + last.getString("fid") + "/" + last.getString("type"));

        detail.findViewById(R.id.ivMore).performClick();
        Users.find(menu, "分享").performClick();
        View share = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Users.shared runs the tap and returns the share request sent; the friend-chat entry must
        // pick the session scene.
        SendMessageToWX.Req req = Users.shared(() -> Users.find(share, detail.getString(R.string.ToTalkFriend)).performClick());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The shared page's URL carries the huddle id 502 as its query.
        assertEquals("http://share.service.example/wap/huddle/?id=502", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("坚果礼包团购，周五截团", req.message.title);
    }

    @Test
    public void signupButtonGoesForTheAuthorAndAJoinedUserWhoseRejoinReplacesTheCount() throws Exception {
        // This account is the author of 503, for whom the sign-up button is hidden.
        Users.signIn("13900009003", "pin9003");
        assertEquals(View.GONE, open("503", "拼团达人").findViewById(R.id.btn_signup).getVisibility());

        String me = Users.uid(Users.signIn(Users.signUp("报过名的人")));
        String token = com.dordevio.bbm.utils.PreferencesManger.getTokens(Users.app());
        Host.stub("/huddle/signup", "uid=" + me + "&token=" + token + "&fid=502&count=2");
        Activity detail = open("502", "爱拼团的阿杰");
        assertEquals(View.GONE, detail.findViewById(R.id.btn_signup).getVisibility());
        ViewGroup persons = (ViewGroup) detail.findViewById(R.id.ll_persons);
        int shown = persons.getChildCount();
        assertNotNull(Users.find(persons, "2"));

        // joining again (title-bar entry) keeps one entry for me, with the new count
        detail.findViewById(R.id.ivShare).performClick();
        // ivShare is the title-bar join entry; pick(0) leaves the wheel at 1.
        pick(0);
        assertTrue(Host.waitFor(() -> Users.find(persons, "2") == null));
        // The new quantity replaces the old one (1, not 2 + 1), and the persons row keeps the same
        // number of entries.
        assertEquals(1, joinedCount("502", me));
        assertEquals(shown, persons.getChildCount());
        assertNotNull(Users.find(persons, "1"));
    }

    @Test
    public void nineteenCommentsOpenLoadMoreAndTheFooterLoadsTheRest() throws Exception {
        String me = Users.uid(Users.signIn(Users.signUp("刷屏的人")));
        String token = com.dordevio.bbm.utils.PreferencesManger.getTokens(Users.app());
        for (int i = 1; i <= 21; i++) {
            // 21 replies are posted to 503 through the endpoint; total then counts every 503
            // comment in the state, including any that were there already.
            Host.stub("/huddle/reply", "uid=" + me + "&token=" + token + "&fid=503&images=&content=第" + i + "条");
        }
        int total = 0;
        JSONArray all = Users.state().getJSONArray("comments");
        for (int i = 0; i < all.length(); i++) {
            total += all.getJSONObject(i).getString("parent").equals("503") ? 1 : 0;
        }
        Activity detail = open("503", "拼团达人");
        // The first page shows 19 comments, and the footer carries a click listener for loading
        // more.
        assertTrue(Host.waitFor(() -> comments(detail) == 19));
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(detail).getAdapter();
        View footer = adapter.getView(adapter.getCount() - 1, null, list(detail));
        assertTrue(footer.hasOnClickListeners());

        footer.performClick();
        // The footer loads the next page, up to 38 rows; with fewer stored comments all of them
        // show, e.g. total 24 gives 24.
        int expected = Math.min(total, 38);
        assertTrue(Host.waitFor(() -> comments(detail) == expected));
        // The row just above the footer is the last reply posted, and once everything is loaded
        // the footer has no listener left.
        assertEquals("第21条", ((com.dordevio.bbm.model.HelpBuy) adapter.getItem(adapter.getCount() - 2)).getText());
        assertFalse(footer.hasOnClickListeners());
    }
}
