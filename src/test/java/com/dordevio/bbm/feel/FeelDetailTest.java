/*
 * Tests ShowFeelMessageActivity for a feel that setUp posts as the author. The feel has a goods
 * label linking to a shop URL, a user label carrying the author's uid, and an @ naming the
 * signed-in user. open() waits for the author's name so that the asynchronous load has finished,
 * and started() reduces the next started intent to its short class name plus one extra. The tests
 * cover label toggling and links, ding with an expired and a valid token, the complaint popup,
 * paging and deleting comments, the reply target, and ShowAtFriendActivity from a list or from a
 * feel id.
 */
package com.dordevio.bbm.feel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.ShowAtFriendActivity;
import com.dordevio.bbm.activity.ShowFeelMessageActivity;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.widget.MyLabelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** Job 2: a feel's detail (labels, ding, comments, complaint); job 5: its @ friends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeelDetailTest {

    private JSONObject author;
    private JSONObject me;
    private String xid;

    @Before
    public void setUp() {
        Host.setUp();
        author = Users.signUp("老虎");
        me = Users.signIn(Users.signUp("小明"));
        // The at value names only the signed-in user, after a leading comma;
        // atFriendsByListAndByFeel expects exactly that one friend.
        xid = FeelListTest.post(author, "好吃的蛋糕", "[" + label("蛋糕", 0.2, "http://shop.example/cake", "1", "2") + ","
                + label("老虎", 0.9, Users.uid(author), "2", "0") + "]", "," + Users.uid(me));
    }

    private static String label(String name, double x, String extra, String align, String flag) {
        return String.format("{\"uid\":\"\",\"id\":\"\",\"pid\":\"\",\"name\":\"%s\",\"x\":%s,\"y\":0.5,\"state\":\"\","
                + "\"extra\":\"%s\",\"align\":\"%s\",\"flag\":\"%s\"}", name, x, extra, align, flag);
    }

    private Activity open() {
        Activity a = Host.start(new Intent(Users.app(), ShowFeelMessageActivity.class).putExtra("fid", xid));
        TextView name = (TextView) a.findViewById(R.id.name_buy_goods_laohu_show_reply_mess);
        assertTrue(Host.waitFor(() -> "老虎".contentEquals(name.getText())));
        return a;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.xlv_show_replymes_reply);
    }

    private static int rows(Activity a) {
        // The adapter holds three views besides the comments; with two comments, rows(a) is 2.
        return list(a).getAdapter().getCount() - 3;
    }

    private static String started(Activity a, String extra) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // String concatenation prints "null" when the extra is missing, as the
        // MessageRemindActivity check expects.
        return next.getComponent().getShortClassName() + " " + next.getStringExtra(extra);
    }

    private static void reply(JSONObject u, String xid, String text) {
        Users.call(u, "/xinde/repply", "fid=" + xid + "&content=" + Users.encode(text));
    }

    @Test
    public void showsLabelsAndTheirLinksDingsAndComplains() throws Exception {
        Activity a = open();
        View photo = a.findViewById(R.id.img_show_photo_show_reply_mess);
        ViewGroup holder = (ViewGroup) photo.getParent();
        // Children 1 and 2 of the photo's parent are the two labels, in the order they were
        // posted.
        MyLabelView goods = (MyLabelView) holder.getChildAt(1);
        MyLabelView user = (MyLabelView) holder.getChildAt(2);
        assertEquals("蛋糕", goods.getText().toString());
        photo.performClick();
        assertEquals(View.INVISIBLE, user.getVisibility());
        // Each tap on the photo toggles the labels between invisible and visible.
        photo.performClick();
        assertEquals(View.VISIBLE, user.getVisibility());
        goods.performClick();
        assertEquals(".activity.WebViewsActivity http://shop.example/cake", started(a, "url"));
        user.performClick();
        assertEquals(".activity.FriendActivity " + Users.uid(author), started(a, "uid"));
        assertEquals("1", Users.text(a, R.id.tv_show_replymes_okreply));
        Users.click(a, R.id.tv_show_replymes_okreply);
        assertEquals(".activity.MessageRemindActivity null", started(a, "uid"));

        View ding = a.findViewById(R.id.iv_ding_show_reply_mess);
        String token = Users.pref("tokens");
        // With a bad token the ding is refused with a toast and stays enabled so it can be
        // retried. The next steps restore the token and expect the ding to go through and disable
        // the button.
        Users.setPref("tokens", "expired");
        Users.click(a, R.id.iv_ding_show_reply_mess);
        Users.waitToast("登录已失效，请重新登录");
        assertTrue(ding.isEnabled());
        Users.setPref("tokens", token);
        ding.performClick();
        assertTrue(Host.waitFor(() -> !ding.isEnabled()));
        assertTrue(Users.records("feels", "xid", xid).toString().contains(Users.uid(me)));

        Users.click(a, R.id.iv_show_feel_more);
        ((ViewGroup) shadowOf(Users.app()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        Users.waitToast("举报成功，我们会尽快处理");
        assertEquals(1, Users.records("complaints", "fid", xid).size());
    }

    @Test
    public void commentsPageReplyAndDeleteOwn() throws Exception {
        for (int i = 1; i <= 11; i++) {
            reply(author, xid, "第" + i + "条");
        }
        Activity a = open();
        assertTrue(Host.waitFor(() -> rows(a) == 10));
        ((ShowFeelMessageActivity) a).onLoadMore();
        // Ten comments per page, so the eleventh arrives only through onLoadMore.
        assertTrue(Host.waitFor(() -> rows(a) == 11));

        // Position 2 is the first comment, which is by the author, so the reply hint names him.
        list(a).performItemClick(null, 2, 0);
        EditText input = (EditText) a.findViewById(R.id.et_comment);
        assertEquals("回复  老虎", input.getHint().toString());
        input.setText("我也想要");
        Users.click(a, R.id.btn_comment);
        // After sending, the input is cleared and twelve comments are stored.
        assertTrue(Host.waitFor(() -> Users.records("comments", "parent", xid).size() == 12 && input.length() == 0));
        // Comments are kept oldest first, so index 11 is the new reply. It carries the replier's
        // uid and the author as its at.
        JSONObject mine = Users.records("comments", "parent", xid).get(11);
        assertEquals(Users.uid(me), mine.getString("uid"));
        assertEquals(Users.uid(author), mine.getString("at"));

        // Sending reloads the list from its first page of ten.
        assertTrue(Host.waitFor(() -> rows(a) == 10)); // the first page again
        ((ShowFeelMessageActivity) a).onLoadMore();
        assertTrue(Host.waitFor(() -> rows(a) == 12));
        // Position 12 is comment 10, which is the author's, and position 13 is comment 11, which
        // is the user's own. Only one delete happens (twelve to eleven), so a long press on
        // someone else's comment removes nothing.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 2 + 10, 0);
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 2 + 11, 0);
        assertTrue(Host.waitFor(() -> rows(a) == 11));
        assertEquals(11, Users.records("comments", "parent", xid).size());
    }

    /** The list has two headers (the pull header and the feel): a tap on row n answers comment n - 2. */
    @Test
    public void tappedCommentIsTheOneRepliedTo() throws Exception {
        reply(author, xid, "先到");
        reply(Users.signUp("小红"), xid, "后到");
        Activity a = open();
        // Oldest first: 先到 by the author at position 2, and 后到 by 小红 at position 3.
        assertTrue(Host.waitFor(() -> rows(a) == 2));
        EditText input = (EditText) a.findViewById(R.id.et_comment);
        list(a).performItemClick(null, 3, 0);
        assertEquals("回复  小红", input.getHint().toString());
        list(a).performItemClick(null, 2, 0);
        assertEquals("回复  老虎", input.getHint().toString());
        input.setText("我也想要");
        Users.setPref("tokens", "expired");
        Users.click(a, R.id.btn_comment);
        Users.waitToast("登录已失效，请重新登录");
        // A refused send keeps both the typed text and the reply target.
        assertEquals("我也想要 回复  老虎", input.getText() + " " + input.getHint());
        Users.click(a, R.id.simlpe_comment_of_first);
        // This button switches the target back to the feel's poster.
        assertEquals("评论楼主……", input.getHint().toString());
    }

    @Test
    public void atFriendsByListAndByFeel() throws Exception {
        Activity from = open();
        ArrayList<Friend> friends = new ArrayList<>();
        friends.add(new Friend());
        friends.get(0).setUid(Users.uid(author));
        friends.get(0).setName("老虎");
        ShowAtFriendActivity.startWithFriends(from, friends);
        Activity a = Host.start(shadowOf(from).getNextStartedActivity());
        GridView shown = (GridView) a.findViewById(R.id.gv_at_friends);
        // The grid is given 300 time units to lay out before its first child is read and tapped.
        Host.idleFor(300);
        assertEquals("老虎", Users.text(a, R.id.tv_name));
        shown.performItemClick(shown.getChildAt(0), 0, 0);
        assertEquals(".activity.FriendActivity " + Users.uid(author), started(a, "uid"));

        ShowAtFriendActivity.startByFid(from, xid);
        // By feel id the friends come from the backend, and only the user named in setUp's at is
        // returned.
        GridView byFeel = (GridView) Host.start(shadowOf(from).getNextStartedActivity()).findViewById(R.id.gv_at_friends);
        assertTrue(Host.waitFor(() -> byFeel.getCount() == 1));
        assertEquals(Users.uid(me), ((Friend) byFeel.getItemAtPosition(0)).getUid());
    }
}
