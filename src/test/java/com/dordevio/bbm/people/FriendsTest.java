/*
 * Exercises the friend screens against the test host. These are the A-Z friend list with its
 * letter groups and side bar, and the nearby list with distance, age, tags and add state. They
 * also include search with a WeChat invite, and the phone contacts screen that marks each contact
 * as registered, friend or already invited. Each test builds its own users and friendships through
 * Users, signs in, starts the screen, and waits for rows. It then taps and checks both the views
 * and the host's stored state. The row helper finds a laid-out row by its name and is also used by
 * ProfileTest; icon reads which drawable the add button shows.
 */
package com.dordevio.bbm.people;

import static com.dordevio.bbm.Users.assertNoCleartext;
import static com.dordevio.bbm.Users.rows;
import static com.dordevio.bbm.Users.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.ContactsNativeActivity;
import com.dordevio.bbm.activity.HelpFriendActivity;
import com.dordevio.bbm.activity.NearbyFriendActivity;
import com.dordevio.bbm.activity.NewFriendActivity;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Random;

/** Jobs 3-5: friends A-Z, people nearby, finding and inviting friends, with the pinyin order and the contact states. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private final Application app = Users.app();
    private JSONObject me;

    @Before
    public void setUp() {
        Host.setUp();
        me = Users.signUp("张三", "&sex=1");
    }

    @Test
    public void friendsSortedByPinyinUnderLettersWithSideBar() {
        JSONObject li = null;
        // Nine friends mixing Chinese names, Latin names in both cases, a digit name and an empty
        // name, so the sort reaches several letters and the # group.
        for (String name : new String[] {"王五", "阿明", "Bob", "赵六", "123", "李四", "刘备", "bill", ""}) {
            JSONObject friend = Users.signUp(name, "&sex=0");
            Users.befriend(me, friend);
            // Keeps the 李四 user so the row tap below can be matched to its uid.
            li = name.equals("李四") ? friend : li;
        }
        Users.signIn(me);
        Activity screen = Host.start(new Intent(app, HelpFriendActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.lv_list_friend);
        // All nine friends must be rows before the order is read from HelpFriendActivity.friends.
        assertTrue(Host.waitFor(() -> rows(list) == 9));
        StringBuilder order = new StringBuilder();
        // Reads the static list the screen sorted, writing each entry's sort letter, then its
        // name.
        for (Friend f : HelpFriendActivity.friends) {
            order.append(f.getSortLetters()).append(f.getName()).append(' ');
        }
        // Pinyin initials decide the group, Latin names group under their upper-case first letter,
        // and both the digit name and the empty name fall into # at the end. The empty name leaves
        // just "# ".
        assertEquals("A阿明 BBob Bbill L李四 L刘备 W王五 Z赵六 #123 # ", order.toString());
        // Only the first row of a letter shows its group header. 李四 opens L, so its header is
        // visible, while 刘备 follows in the same group and hides it.
        assertEquals(View.VISIBLE, row(list, "李四").findViewById(R.id.tv_group).getVisibility());
        assertEquals(View.GONE, row(list, "刘备").findViewById(R.id.tv_group).getVisibility());

        // The bar is read as 27 equal slots, A to Z then #, with L in slot index 11.
        View bar = screen.findViewById(R.id.sidrbar); // "L" is the 12th of 27 letters
        // A touch at 11.5/27 of the bar's height lands mid-slot: slot 11 spans 11/27 to 12/27, so
        // the touch cannot spill into K or M.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 11.5f / 27, 0));
        // The letter dialog shows the touched letter straight away.
        assertEquals("L", text(screen, R.id.dialog));
        Host.idleFor(200);
        // The list scrolls so that L comes first. Position 0 is the header and 1 to 3 are A阿明,
        // BBob and Bbill, so 李四 sits at 4.
        assertEquals(1 + 3, list.getFirstVisiblePosition()); // the header, A, B, B

        View row = row(list, "李四");
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(Users.uid(li), shadowOf(screen).getNextStartedActivity().getStringExtra("uid"));
        screen.findViewById(R.id.lay_r_nearby_friend).performClick();
        assertEquals(NearbyFriendActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Key selection needs touch focus, and the last item is the friend-count footer.
        list.requestFocusFromTouch(); // confirming the friend-count footer with a keyboard opens no one
        list.setSelection(list.getCount() - 1);
        Host.idleFor(100);
        // Centre key down and then up is the keyboard form of a click on the selected item.
        list.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        list.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNoCleartext();
    }

    @Test
    public void leavingFriendsBeforeTheyArrive() {
        Users.befriend(me, Users.signUp("李四", "&sex=0"));
        Users.signIn(me);
        // The screen is created and torn down before the friend list reply can arrive.
        Robolectric.buildActivity(HelpFriendActivity.class).create().start().stop().destroy(); // back at once
        // The test passes only if the late reply is handled by the destroyed screen without
        // throwing.
        Host.idleFor(1500); // the list's reply reaches the closed screen
    }

    @Test
    public void nearbyShowsDistanceAgeTagsFriendStateAndSendsRequest() {
        // A random spot with latitude 10 to 50 and longitude 80 to 120; every user is placed
        // relative to it.
        double lat = 10 + new Random().nextDouble() * 40, lng = 80 + new Random().nextDouble() * 40;
        JSONObject near = Users.signUp("李四", "&sex=0"), friend = Users.signUp("王五", "&sex=1"), far = Users.signUp("赵六", "&sex=2");
        // The birthday and the two tags belong only to the near user, so its row shows an age and
        // two labels.
        Users.call(near, "/user/saveinfo", "bday=2000-01-01");
        Users.call(near, "/user/saveTags", "tags=" + Users.encode("数码,美食"));
        // Offsets are in latitude only. One degree is about 111 km, so 0.0006 is about 66.7 m,
        // 0.004 about 445 m and 0.05 about 5.6 km.
        Users.call(near, "/user/lbs", "lat=" + (lat + 0.0006) + "&lng=" + lng);
        Users.call(friend, "/user/lbs", "lat=" + (lat + 0.004) + "&lng=" + lng);
        Users.call(far, "/user/lbs", "lat=" + (lat + 0.05) + "&lng=" + lng);
        // Only the middle user is a friend, so the two add icons can be compared.
        Users.befriend(me, friend);
        Users.signIn(me);
        Users.locate(lat, lng);

        ActivityController<NearbyFriendActivity> nearby = Robolectric.buildActivity(NearbyFriendActivity.class).setup();
        ListView list = (ListView) nearby.get().findViewById(R.id.lv_list_nearby_friend);
        // At least the three placed users must show; the list may hold more.
        assertTrue(Host.waitFor(() -> rows(list) >= 3));
        View row = row(list, "李四");
        // The near user was just placed, so the time is the just-now text, and about 66.7 m shows
        // as 66m.
        assertEquals("刚刚 66m", text(row, R.id.tv_time_location));
        // The age text is whatever Utils.getAge gives for the saved birthday.
        assertEquals(String.valueOf(Utils.getAge("2000-01-01")), text(row, R.id.tv_age_sex));
        assertEquals("数码 美食", text(row, R.id.tv_label1) + " " + text(row, R.id.tv_label2));
        // With only two tags, the third label is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.tv_label3).getVisibility());
        // About 5.6 km shows as 5km.
        assertEquals("刚刚 5km", text(row(list, "赵六"), R.id.tv_time_location));
        // An existing friend gets the ok icon, and a stranger gets the plain add icon.
        assertEquals(R.drawable.nearby_add_friend_ok, icon(row(list, "王五")));
        assertEquals(R.drawable.nearby_add_friend, icon(row));

        row.findViewById(R.id.iv_add_friend).performClick();
        // Once the reply arrives the icon switches to the requested state, and the host has
        // recorded the request.
        assertTrue(Host.waitFor(() -> icon(row) == R.drawable.nearby_add_friend_ago));
        assertTrue(Users.requested(Users.uid(me), Users.uid(near)));

        // The screen is closed before the new fix, one degree further north, is produced.
        nearby.pause().stop().destroy(); // a later fix no longer reaches the closed screen
        Users.locate(lat + 1, lng);
        ((AppApplication) app).mLocationClient.start();
        Host.idleFor(1500);
        // The stored latitude is still the first one, to within 1e-9, so nothing was uploaded
        // after the screen closed.
        assertEquals(lat, Users.stored(me).optDouble("lat"), 1e-9);
        assertNoCleartext();
    }

    @Test
    public void searchAndAddThenInviteThroughWeChat() {
        // A random suffix keeps the searched name unique on the host, so exactly one row matches.
        String name = "寻友" + new Random().nextInt(1000000);
        JSONObject found = Users.signUp(name, "&sex=0");
        Users.signIn(me);
        Activity ways = Host.start(new Intent(app, NewFriendActivity.class));
        // The WeChat row sends an invite to a chat session.
        SendMessageToWX.Req invite = Users.shared(() -> ways.findViewById(R.id.lay_add_we_chat).performClick());
        assertEquals(SendMessageToWX.Req.WXSceneSession, invite.scene);
        // The description is the viewer's nickname followed by the invite_we_chat string.
        assertEquals("张三" + app.getString(R.string.invite_we_chat), invite.message.description);

        ways.findViewById(R.id.bt_add_friend).performClick();
        // The add-friend button starts the search screen.
        Activity search = Host.start(shadowOf(ways).getNextStartedActivity());
        ((TextView) search.findViewById(R.id.ed_search)).setText(name);
        search.findViewById(R.id.bt_search).performClick();
        ListView list = (ListView) search.findViewById(R.id.lv_list_contacts);
        assertTrue(Host.waitFor(() -> rows(list) == 1));
        assertEquals(found.optString("mobile"), text(row(list, name), R.id.tv_phone));
        row(list, name).findViewById(R.id.iv_add_friend).performClick();
        // The success toast is awaited before the host is checked for the request.
        Users.waitToast(R.string.search_friend_access);
        assertTrue(Users.requested(Users.uid(me), Users.uid(found)));
        ((TextView) search.findViewById(R.id.ed_search)).setText(name + "0"); // a new search text clears the shown results
        assertNull(row(list, name));
    }

    @Test
    public void contactsMarkedByStateThenInvitedAddedAndFiltered() {
        JSONObject user = Users.signUp("李四", "&sex=0"), friend = Users.signUp("王五", "&sex=0");
        Users.befriend(me, friend);
        // Three mobiles: a stranger, one that is invited before the screen opens, and the
        // registered user's own.
        String stranger = Users.newMobile(), invited = Users.newMobile(), m = user.optString("mobile");
        // The invite is recorded on the host, so that contact starts in the invited state.
        Users.call(me, "/friend/invite", "mobile=" + invited);
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID, Phone.CONTACT_ID));
        // Five contacts: the registered user written with a +86 prefix and a space, the friend,
        // the stranger with a dash, the invited number, and a five-digit short number.
        phones.setResults(new Object[][] {{"李四", "+86 " + m.substring(0, 3) + " " + m.substring(3), 0L, 1L},
                {"王五", friend.optString("mobile"), 0L, 2L}, {"老同学", stranger.substring(0, 3) + "-" + stranger.substring(3), 0L, 3L},
                {"旧邻居", invited, 0L, 4L}, {"短号", "12345", 0L, 5L}});
        // The content resolver returns these rows for the phone contacts query.
        shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
        Users.signIn(me);
        Activity screen = Host.start(new Intent(app, ContactsNativeActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.lv_list_contacts);
        // Four rows, because the existing friend is left out.
        assertTrue(Host.waitFor(() -> rows(list) == 4));
        assertNull(row(list, "王五"));
        View registered = row(list, "李四"), mate = row(list, "老同学");
        // The registered number is shown without the +86 prefix and the space.
        assertEquals(m, text(registered, R.id.tv_phone_number));
        assertEquals(View.VISIBLE, registered.findViewById(R.id.iv_add_friend).getVisibility());
        // The invited contact shows invited_friend, while the stranger shows invite_friend.
        assertEquals(app.getString(R.string.invited_friend), text(row(list, "旧邻居"), R.id.tv_invite_friend));
        assertEquals(app.getString(R.string.invite_friend), text(mate, R.id.tv_invite_friend));

        // Inviting the five-digit number is refused with the phoneNumber_is_fail toast.
        row(list, "短号").findViewById(R.id.tv_invite_friend).performClick();
        assertEquals(app.getString(R.string.phoneNumber_is_fail), ShadowToast.getTextOfLatestToast());
        // After invite_access, the stranger's row switches to invited and the host's invited list
        // holds that number.
        mate.findViewById(R.id.tv_invite_friend).performClick();
        Users.waitToast(R.string.invite_access);
        assertEquals(app.getString(R.string.invited_friend), text(mate, R.id.tv_invite_friend));
        assertTrue(Users.state().optJSONArray("invited").toString().contains(stranger));
        registered.findViewById(R.id.iv_add_friend).performClick();
        Users.waitToast(R.string.apply_access);
        assertTrue(Users.requested(Users.uid(me), Users.uid(user)));

        ((TextView) screen.findViewById(R.id.ed_search)).setText("老");
        // Filtering by part of a name leaves a single row.
        assertEquals(1, rows(list));
        ((TextView) screen.findViewById(R.id.ed_search)).setText(m.substring(4));
        // The first row is built straight from the adapter at position 0.
        assertEquals("李四", text(list.getAdapter().getView(0, null, list), R.id.tv_name));
        assertNoCleartext();
    }

    /** The laid-out row whose tv_name shows name (null if none). */
    static View row(ListView list, String name) {
        // Idling 100 ms lets pending replies and layout finish, so callers need no wait of their
        // own before looking.
        Host.idleFor(100);
        // Only laid-out children are searched, so rows scrolled out of view are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Returning null lets callers assert that a row is absent.
        return null;
    }

    /**
     * The resource id the add button's drawable was created from, which tells the add, ok and
     * requested states apart.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_add_friend)).getDrawable()).getCreatedFromResId();
    }
}
