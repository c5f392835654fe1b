package com.dordevio.bbm.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.GridView;

import com.dordevio.bbm.Host;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.MainActivity;
import com.dordevio.bbm.activity.OpenMyFriendActivity;
import com.dordevio.bbm.model.Friend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 3: after sign-up, friends from the phone's contacts and suggestions, all preselected, are asked on done. */
@RunWith(RobolectricTestRunner.class)
public class SelectFriendTest {

    /** The phone's contacts: one row per number, as the contacts provider answers. */
    private static class Contacts extends ContentProvider {
        private final String[][] rows;

        Contacts(String[]... rows) {
            this.rows = rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(new Object[] {row[0], row[1], 0, 1});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void contactsAndSuggestionsArePreselectedAndAskedOnDone() throws Exception {
        String contact = Accounts.newMobile();
        String contactUid = Accounts.signUp(contact, "通讯录好友").getString("user_id");
        Accounts.signUp(Accounts.newMobile(), "推荐的人");
        JSONObject me = Accounts.signUp(Accounts.newMobile(), "");
        Accounts.signIn(me);
        String spaced = "+86 " + contact.substring(0, 3) + " " + contact.substring(3, 7) + " " + contact.substring(7);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY,
                new Contacts(new String[] {"小王", spaced}, new String[] {"没注册的", "13000000000"}));

        OpenMyFriendActivity open = (OpenMyFriendActivity) Host.start(
                new Intent(RuntimeEnvironment.getApplication(), OpenMyFriendActivity.class));
        open.findViewById(R.id.openButton).performClick();
        android.app.Activity screen = Host.start(Host.nextStarted());
        GridView friends = (GridView) screen.findViewById(R.id.friend_grid);
        GridView suggested = (GridView) screen.findViewById(R.id.suggest_grid);
        assertTrue(Host.waitFor(() -> suggested.getCount() > 1));
        assertEquals(1, friends.getCount());
        Friend friend = (Friend) friends.getItemAtPosition(0);
        assertEquals(contactUid, friend.getUid());
        assertTrue(friend.getCool());

        Friend dropped = (Friend) suggested.getItemAtPosition(0);
        Friend kept = (Friend) suggested.getItemAtPosition(1);
        suggested.performItemClick(suggested.getChildAt(0), 0, 0);
        assertFalse(dropped.getCool());
        screen.findViewById(R.id.btn_right).performClick();

        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        String uid = me.getString("user_id");
        assertTrue(Host.waitFor(() -> {
            try {
                return Accounts.requested(uid, contactUid) && Accounts.requested(uid, kept.getUid());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        assertFalse(Accounts.requested(uid, dropped.getUid()));
    }
}
