/*
 * Covers the huddle list screen and the GroupBuyFragment inside it, in two forms: everyone's
 * huddles by default, or one user's when the fragment gets sort 0 and a uid as arguments. Rows are
 * found by building them fresh from the adapter, so checks see the data rather than what happens
 * to be on screen. The tests follow a row to its detail and back, where a join must reach the list
 * through EventBus. They also cover creating a huddle, an owner's long-press share and delete, and
 * the fragment leaving EventBus when it is removed.
 */
package com.dordevio.bbm.groupbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.GroupBuyActivity;
import com.dordevio.bbm.activity.GroupBuyMessageActivity;
import com.dordevio.bbm.activity.SentHelpActivity;
import com.dordevio.bbm.fragment.GroupBuyFragment;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9, jobs 1 and 3: the huddle list of GroupBuyActivity (everyone's, or one user's) and its create action. */
@RunWith(RobolectricTestRunner.class)
public class GroupBuyListTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    static GroupBuyActivity open() {
        return (GroupBuyActivity) Host.start(new Intent(Users.app(), GroupBuyActivity.class));
    }

    /** A fresh row of the list showing text, or null. */
    static View row(Activity activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.lv_common);
        // The adapter is checked on every pass because it may not be set before the first load;
        // row then returns null and Host.waitFor keeps polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Users.find(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    /** The list screen showing only uid's huddles (sort 0), as the fragment's arguments allow. */
    static GroupBuyActivity openUserList(String uid) {
        GroupBuyActivity activity = open();
        // A new fragment with sort 0 and the uid replaces the default one;
        // executePendingTransactions attaches it before the method returns.
        GroupBuyFragment fragment = new GroupBuyFragment();
        Bundle args = new Bundle();
        args.putInt("sort", 0);
        args.putString("uid", uid);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void everyonesListOpensDetailAndReloadsAfterAJoin() throws Exception {
        Users.signIn(Users.signUp("看团的人"));
        GroupBuyActivity list = open();
        assertTrue(Host.waitFor(() -> row(list, "坚果礼包团购，周五截团") != null));
        // The row's count shows the total quantity on 502, summed over all users.
        int joined = sum(Users.record("huddles", "fid", "502").getJSONObject("joins"));
        View row = row(list, "坚果礼包团购，周五截团");
        assertNotNull(Users.find(row, "爱拼团的阿杰"));
        assertNotNull(Users.find(row, joined + "人已报名"));

        row.performClick();
        // Tapping a row starts the detail screen with the huddle id as the "fid" extra.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(GroupBuyMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("502", next.getStringExtra("fid"));
        Activity detail = Host.start(next);
        View signup = detail.findViewById(R.id.btn_signup);
        assertTrue(Host.waitFor(() -> Users.find(detail.getWindow().getDecorView(), "爱拼团的阿杰") != null));
        signup.performClick();
        // Confirming without moving the wheel joins with the starting quantity of 1, so the list's
        // count must grow by exactly one.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_number_ok).performClick();
        assertTrue(Host.waitFor(() -> signup.getVisibility() == View.GONE));
        detail.finish();
        // the join posts a RefreshEvent: the list reloads and shows the new count
        assertTrue(Host.waitFor(() -> row(list, "坚果礼包团购，周五截团") != null
                && Users.find(row(list, "坚果礼包团购，周五截团"), (joined + 1) + "人已报名") != null));
    }

    @Test
    public void createOpensTheComposeScreenAndBackCloses() throws Exception {
        Users.signIn(Users.signUp("发起的人"));
        GroupBuyActivity list = open();
        // The action text starts the compose screen and the back button finishes the list.
        list.findViewById(R.id.actionText).performClick();
        assertEquals(SentHelpActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.backButton).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void ownListLongPressSharesAndDeletes() throws Exception {
        // This account owns 503 and 504 but not 502, so its own list holds only those two.
        JSONObject session = Users.signIn("13900009003", "pin9003");
        String me = Users.uid(session);
        GroupBuyActivity list = openUserList(me);
        assertTrue(Host.waitFor(() -> row(list, "瑜伽垫拼团，两张起") != null));
        assertNull(row(list, "坚果礼包团购，周五截团"));

        // performLongClick returns true only when a long-click listener handled it; here that
        // listener opens the share-and-delete dialog.
        assertTrue(row(list, "瑜伽垫拼团，两张起").performLongClick());
        SendMessageToWX.Req req = Users.shared(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_share_friend).performClick());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("瑜伽垫拼团，两张起", req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("id=504"));
        // The request also carries thumbnail bytes for the huddle, besides its title and a URL
        // ending in its id.
        assertNotNull(req.message.thumbData);

        row(list, "瑜伽垫拼团，两张起").performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Delete removes the row and the backend record, while the other huddle stays.
        dialog.findViewById(R.id.bt_delete).performClick();
        assertTrue(Host.waitFor(() -> row(list, "瑜伽垫拼团，两张起") == null));
        assertNull(Users.record("huddles", "fid", "504"));
        assertNotNull(row(list, "口红拼团，三支起拼"));
        Users.assertNoCleartext();

        // the last one goes elsewhere: a pull to refresh shows no rows
        View lv = list.findViewById(R.id.lv_common);
        // This searches the list view's own children, so it checks what is on screen, not what the
        // adapter holds.
        assertNotNull(Users.find(lv, "口红拼团，三支起拼"));
        try {
            // 503 is deleted straight through the endpoint; the fragment's onRefresh then reloads
            // an empty list. The finally block calls the reset endpoint even when an assertion
            // fails.
            Users.call(session, "/huddle/delHuddle", "index=503");
            ((GroupBuyFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
            assertTrue(Host.waitFor(() -> Users.find(lv, "口红拼团，三支起拼") == null));
        } finally {
            Host.stub("/stub/reset", null);
        }
    }

    @Test
    public void anotherUsersListOffersNoLongPress() throws Exception {
        Users.signIn(Users.signUp("看别人的人"));
        // 9001 is another user's uid, so the rows shown offer no long press.
        GroupBuyActivity list = openUserList("9001");
        assertTrue(Host.waitFor(() -> row(list, "面膜拼团，满20盒包邮，有需要的报名～") != null));
        assertFalse(row(list, "面膜拼团，满20盒包邮，有需要的报名～").isLongClickable());
        Fragment shown = list.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Once removed, the fragment must no longer be registered on the default EventBus, or it
        // would still get refresh events.
        list.getSupportFragmentManager().beginTransaction().remove(shown).commit();
        list.getSupportFragmentManager().executePendingTransactions();
        assertFalse(EventBus.getDefault().isRegistered(shown));
    }

    static int sum(JSONObject joins) throws Exception {
        // Adds up every uid's quantity in joins; an empty joins object gives 0.
        int n = 0;
        for (java.util.Iterator<String> it = joins.keys(); it.hasNext(); ) {
            n += joins.getInt(it.next());
        }
        return n;
    }
}
