/*
 * Follows a newly signed-up user from OpenMyFriendActivity to the friend-selection screen. The
 * phone's contacts are served through a provider registered at the ContactsContract authority. One
 * contact matches a registered user; the other matches no one. The test deselects one suggestion,
 * taps done, and checks that friend requests reached the backend for the contact and the kept
 * suggestion, but not for the dropped one.
 */
package com.dordevio.bbm.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.GridView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.Users;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.OpenMyFriendActivity;
import com.dordevio.bbm.model.Friend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 3: after sign-up, friends from the phone's contacts and suggestions, all preselected, are asked on done. */
@RunWith(RobolectricTestRunner.class)
public class SelectFriendTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void contactsAndSuggestionsArePreselectedAndAskedOnDone() throws Exception {
        JSONObject contactUser = Users.signUp("通讯录好友");
        String contact = contactUser.getString("mobile"), contactUid = Users.uid(contactUser);
        Users.signUp("推荐的人");
        JSONObject me = Users.signIn(Users.signUp(""));
        // Writes the contact's number the way a phone book might, for example 13812345678 becomes
        // "+86 138 1234 5678". The screen has to normalise it to find the registered user.
        String spaced = "+86 " + contact.substring(0, 3) + " " + contact.substring(3, 7) + " " + contact.substring(7);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY,
                new Users.Rows(new Object[] {"小王", spaced, 0, 1}, new Object[] {"没注册的", "13000000000", 0, 1}));

        OpenMyFriendActivity open = (OpenMyFriendActivity) Host.start(
                new Intent(Users.app(), OpenMyFriendActivity.class));
        open.findViewById(R.id.openButton).performClick();
        android.app.Activity screen = Host.start(Host.nextStarted());
        GridView friends = (GridView) screen.findViewById(R.id.friend_grid);
        GridView suggested = (GridView) screen.findViewById(R.id.suggest_grid);
        // Suggestions load asynchronously, and the test needs at least two of them.
        assertTrue(Host.waitFor(() -> suggested.getCount() > 1));
        assertEquals(1, friends.getCount());
        Friend friend = (Friend) friends.getItemAtPosition(0);
        assertEquals(contactUid, friend.getUid());
        // getCool is the selection flag, and it is already true before any tap.
        assertTrue(friend.getCool());

        Friend dropped = (Friend) suggested.getItemAtPosition(0);
        Friend kept = (Friend) suggested.getItemAtPosition(1);
        // Tapping a preselected suggestion deselects it.
        suggested.performItemClick(suggested.getChildAt(0), 0, 0);
        assertFalse(dropped.getCool());
        screen.findViewById(R.id.btn_right).performClick();

        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        String uid = me.getString("user_id");
        // The requests are sent after done, possibly after MainActivity has started, so the test
        // polls for them.
        assertTrue(Host.waitFor(() -> Users.requested(uid, contactUid) && Users.requested(uid, kept.getUid())));
        assertFalse(Users.requested(uid, dropped.getUid()));
    }
}
