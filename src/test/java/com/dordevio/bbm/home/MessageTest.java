package com.dordevio.bbm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.MessageNewFriendActivity;
import com.dordevio.bbm.activity.MessageReturnActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The message centre (replies to me, friend requests) and the push receiver. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Before
    public void setUp() {
        App.setUp();
    }

    /** Opens the message centre from the feed. */
    private static Activity centre() {
        App.feed().findViewById(R.id.iv_message).performClick();
        assertEquals(View.GONE, App.feed().findViewById(R.id.iv_point).getVisibility());
        return App.open();
    }

    @Test
    public void repliesToMeOpenTheirPostSwipeAwayAndClear() throws Exception {
        JSONObject me = App.register("阿一"), other = App.register("阿二");
        String fid = App.post(App.login(me), "等回复的求助");
        for (int i = 0; i < 3; i++) {
            App.call(other, "/feed/repply", "fid=" + fid + "&content=回复" + i);
        }
        App.login(me);
        Activity centre = centre();
        assertTrue(Host.waitFor(() -> "3".equals(App.text(centre.getWindow().getDecorView(), R.id.tv_return_number))));
        centre.findViewById(R.id.lay_return).performClick();
        Activity replies = App.open();
        assertTrue(replies instanceof MessageReturnActivity);
        ListView list = (ListView) replies.findViewById(R.id.xlv_message);
        assertTrue(Host.waitFor(() -> App.row(list, "回复2") != null && list.getAdapter().getCount() == 3 + 2));
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(HelpBuyMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(fid, open.getStringExtra("fid"));
        assertEquals(1, open.getIntExtra("from", 0));

        // swipe the newest away
        View row = App.row(list, "回复2");
        int y = row.getTop() + row.getHeight() / 2;
        for (int x = 10; x <= 310; x += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, x, x == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 320, MotionEvent.ACTION_UP, 310, y, 0));
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2 + 2));
        assertTrue(Host.waitFor(() -> App.user(me).optJSONArray("hiddenComments").length() == 1));

        replies.findViewById(R.id.tv_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals(3, App.user(me).getJSONArray("hiddenComments").length());
    }

    @Test
    public void friendRequestsAcceptedOrRefused() throws Exception {
        JSONObject me = App.register("阿三"), liked = App.register("阿四"), refused = App.register("阿五");
        App.call(liked, "/friend/apply", "gid=10&fid=" + me.getString("user_id"));
        App.call(refused, "/friend/apply", "gid=10&fid=" + me.getString("user_id"));
        App.login(me);
        Activity centre = centre();
        assertTrue(Host.waitFor(() -> "2".equals(App.text(centre.getWindow().getDecorView(), R.id.tv_new_friend_number))));
        centre.findViewById(R.id.lay_new_friend).performClick();
        Activity requests = App.open();
        ListView list = (ListView) requests.findViewById(R.id.lv_message);
        App.row(list, "阿四").findViewById(R.id.bt_agree).performClick();
        assertTrue(Host.waitFor(() -> App.user(me).optJSONArray("friends").toString().contains(liked.optString("user_id"))));
        App.row(list, "阿五").findViewById(R.id.bt_refuse).performClick();
        assertTrue(Host.waitFor(() -> App.state().toString().contains("\"from\":\"" + refused.optString("user_id") + "\",\"to\":\""
                + me.optString("user_id") + "\",\"state\":2")));
        assertTrue(App.user(liked).getJSONArray("friends").toString().contains(me.getString("user_id")));
        assertEquals(1, App.user(me).getJSONArray("friends").length());
    }

    private static Notification push(String payload) {
        App.app().sendBroadcast(new Intent("com.igexin.sdk.action.bbm").setPackage(App.app().getPackageName())
                .putExtra("action", 10001).putExtra("payload", payload.getBytes()));
        NotificationManager nm = (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification n = shadowOf(nm).getNotification(0);
        nm.cancelAll();
        return n;
    }

    @Test
    public void pushesSendTheClientIdAndPutUpNotificationsThatOpenTheRightScreen() throws Exception {
        JSONObject me = App.register("阿六");
        String fid = App.post(App.login(me), "推送里的求助");
        App.app().sendBroadcast(new Intent("com.igexin.sdk.action.bbm").setPackage(App.app().getPackageName())
                .putExtra("action", 10002).putExtra("clientid", "cid" + fid));
        assertTrue(Host.waitFor(() -> ("cid" + fid).equals(App.user(me).optString("cid"))));

        Notification reply = push("{\"flag\":1,\"fid\":\"" + fid + "\",\"uid\":\"1\",\"title\":\"新回复\",\"msg\":\"有人回复了你\"}");
        assertEquals("新回复", shadowOf(reply).getContentTitle().toString());
        assertEquals(View.VISIBLE, App.feed().findViewById(R.id.iv_point).getVisibility());
        Activity post = Host.start(shadowOf(reply.contentIntent).getSavedIntent());
        assertTrue(Host.waitFor(() -> "推送里的求助".equals(App.text(post.getWindow().getDecorView(), R.id.tv_text))));

        Notification friend = push("{\"flag\":3,\"fid\":\"\",\"uid\":\"1\",\"title\":\"好友申请\",\"msg\":\"有人想加你\"}");
        assertEquals(MessageNewFriendActivity.class.getName(),
                shadowOf(friend.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
