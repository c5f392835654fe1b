/*
 * Reads the device's phone contacts, sends their cleaned numbers to the server in one import
 * request, and lists the contacts the server reports back, each with an invite label or an
 * add-friend icon. arrayList holds every contact read from the device, while listData, the
 * adapter's data, holds what is currently shown. showMessage fills listData from the import
 * response, and searchPhoneNumber rebuilds it from arrayList as the user types. Row actions post
 * either an invite or a friend request, each using the same show-dialog, post, close-dialog
 * pattern. The adapter is assigned in onStart, and showMessage and searchPhoneNumber both call
 * notifyDataSetChanged on it.
 */
package com.dordevio.bbm.activity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.ContactsNative;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.widget.ClearEditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsNativeActivity extends AdapterActivity<ContactsNative> {
    private final String TAG = "ContactsNativeActivity";
    private ImageView ivBack = null;
    private ClearEditText edSearch = null;
    /**
     * Column positions within PHONES_PROJECTION; they must stay in the same order as that array,
     * because getPhoneContacts reads cursor columns by these numbers.
     */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private static final int PHONES_PHOTO_ID_INDEX = 2;
    private static final int PHONES_CONTACT_ID_INDEX = 3;
    /**
     * Every device contact with a non-empty number, stored with numbers already cleaned by
     * changeMobile; showMessage removes entries whose server state is 1, so later searches never
     * show them.
     */
    private ArrayList<ContactsNative> arrayList = new ArrayList<>();
    /**
     * Columns read from the phone-number table; a contact with several numbers yields one row, and
     * so one list entry, per number.
     */
    private static final String[] PHONES_PROJECTION = new String[]{Phone.DISPLAY_NAME,
            Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID};

    /**
     * Builds the screen, loads contacts synchronously, then joins their numbers into one
     * comma-separated string with a trailing comma, e.g. two contacts give
     * "12345678901,10987654321,", and sends it for import; with no contacts the empty string is
     * still sent.
     */
    @Override
    protected void setLayoutView() {
        setContentView(R.layout.contacts_native_activity);
        setListView(R.id.lv_list_contacts);
        initView();
        initListDate();
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < arrayList.size(); i++) {
            // Numbers were cleaned when read, so this second cleaning normally leaves them as they
            // are.
            String phone = changeMobile(arrayList.get(i).getPhone());
            str.append(phone).append(",");
        }
        sentMessage(str.toString());
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edSearch = (ClearEditText) findViewById(R.id.ed_search);
        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Filters again after every edit, so emptying the box restores the full list.
            @Override
            public void afterTextChanged(Editable s) {
                searchPhoneNumber(s.toString());
            }
        });
    }

    /**
     * Rebuilds listData from arrayList: an empty query copies every contact back, otherwise a
     * contact is kept when its cleaned number or its name contains the query as a case-sensitive
     * substring, checked in that order so a contact matching both is added once. Because stored
     * numbers have no spaces or hyphens, typing "123-4" matches nothing while "1234" can.
     */
    private void searchPhoneNumber(String str) {
        // 根据输入框输入值的改变来过滤搜索
        listData.clear();
        if ("".equals(str)) {
            listData.addAll(arrayList);
        } else {
            for (int i = 0; i < arrayList.size(); i++) {
                ContactsNative friend = arrayList.get(i);
                if (friend.getPhone().contains(str)) {
                    listData.add(arrayList.get(i));
                } else if (friend.getName().contains(str)) {
                    listData.add(arrayList.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void initListDate() {
        getPhoneContacts();
    }

    /**
     * Queries every phone-number row of the device contacts, which needs read access to contacts,
     * and appends one ContactsNative per row with a non-empty number to arrayList; a null cursor
     * skips loading and leaves the list empty.
     */
    @TargetApi(5)
    private void getPhoneContacts() {
        ContentResolver resolver = getContentResolver();

        // 获取手机联系人
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);

        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                //得到手机号码
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                //当手机号码为空的或者为空字段 跳过当前循环
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }
                //得到联系人名称
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                //得到联系人ID
                Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);
                //得到联系人头像ID
                Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

                //得到联系人头像Bitamp
                Bitmap contactPhoto = null;
                //photoid 大于0 表示联系人有头像
                if (photoid > 0) {
                    // A photo ID above zero marks a contact with a picture; the stream is opened
                    // on the contact URI built from the contact ID and is closed by the
                    // try-with-resources block even if decoding fails.
                    Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactid);
                    try (InputStream input = Contacts.openContactPhotoInputStream(resolver, uri)) {
                        contactPhoto = BitmapFactory.decodeStream(input);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The number is stored in cleaned form, which the search, the invite length check
                // and the server keys all depend on.
                ContactsNative friend = new ContactsNative();
                friend.setName(contactName);
                friend.setPhone(changeMobile(phoneNumber));
                friend.setIcon("");
                arrayList.add(friend);
            }

            // Closed only after the loop has read every row, since the cursor cannot be used
            // afterwards.
            phoneCursor.close();
        }
    }

    /**
     * A new adapter is built and attached each time the activity starts, so coming back to the
     * screen binds the list again to the current listData.
     */
    @Override
    protected void onStart() {
        super.onStart();
        adapter = new Adapter(this);
        ((ListView) listView).setAdapter(adapter);
    }

    /**
     * Uses the view-holder pattern: a row is inflated only when convertView is null, and its child
     * views are cached in a Holder stored as the tag, so recycled rows skip the lookups.
     */
    @Override
    protected View getView(int position, View convertView) {
        Holder holder;
        if (convertView == null) {
            convertView = LinearLayout.inflate(this, R.layout.contact_native_item, null);
            holder = new Holder();
            holder.tvNameIv = (TextView) convertView.findViewById(R.id.tv_name_iv);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.tv_phone_number);
            holder.ivAddFriend = (ImageView) convertView.findViewById(R.id.iv_add_friend);
            holder.tvInviteFriend = (TextView) convertView.findViewById(R.id.tv_invite_friend);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final ContactsNative model = listData.get(position);
        final TextView tvInviteFriend = holder.tvInviteFriend;
        final ImageView ivAddFriend = holder.ivAddFriend;
        final TextView tvNameIv = holder.tvNameIv;
        holder.tvName.setText(model.getName());
        // The avatar text is the last two characters of the name, e.g. "ABC" gives "BC"; a
        // one-character name is used whole and an empty name leaves the avatar blank.
        String name = model.getName();
        if (name.length() >= 2) {
            name = name.substring(name.length() - 2);
        } else if (name.length() == 1) {
            name = name.substring(name.length() - 1);
        } else {
            name = "";
        }
        tvNameIv.setText(name.trim());
        final String mobile = changeMobile(listData.get(position).getPhone());
        holder.tvPhoneNumber.setText(mobile);
        if (model.getState() == 0) {
            tvInviteFriend.setVisibility(View.VISIBLE);
            ivAddFriend.setVisibility(View.GONE);
        }
        // The state from the import response picks the action: 0 shows an orange invite label, 2 a
        // grey invited label, 3 the add-friend icon; any other value leaves the two views as the
        // recycled row had them.
        switch (model.getState()) {
            case 0:
                tvInviteFriend.setVisibility(View.VISIBLE);
                tvInviteFriend.setText(getString(R.string.invite_friend));
                tvInviteFriend.setTextColor(getResources().getColor(R.color.TextColorOrange));
                ivAddFriend.setVisibility(View.GONE);
                break;
            case 2:
                tvInviteFriend.setVisibility(View.VISIBLE);
                tvInviteFriend.setText(getString(R.string.invited_friend));
                tvInviteFriend.setTextColor(getResources().getColor(R.color.gray_light));
                ivAddFriend.setVisibility(View.GONE);
                break;
            case 3:
                tvInviteFriend.setVisibility(View.GONE);
                ivAddFriend.setVisibility(View.VISIBLE);
                break;
        }
        // Listeners are set again on every bind so that a recycled row acts on its current model,
        // not the one it showed before.
        ivAddFriend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFriend(changeMobile(model.getPhone()));
            }
        });
        tvInviteFriend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inviting works only from state 0 and only for numbers of 11 characters after
                // cleaning, e.g. "+86 123-4567-8901" becomes "12345678901" and qualifies. The row
                // switches to state 2 and the invited label as soon as the request is sent,
                // without waiting for the server's reply.
                if (model.getState() == 0) {
                    if (mobile.length() == 11) {
                        inviteFriend(mobile);
                        model.setState(2);
                        tvInviteFriend.setText(getString(R.string.invited_friend));
                        tvInviteFriend.setTextColor(getResources().getColor(R.color.gray_light));
                    } else {
                        alert(getString(R.string.phoneNumber_is_fail));
                    }

                }
            }
        });
        return convertView;
    }

    /**
     * Removes every space, every hyphen and every literal "+86"; other country codes stay, so "+1
     * 555" becomes "+1555".
     */
    private String changeMobile(String mobile) {
        return mobile.replaceAll(" ", "").replaceAll("-", "").replaceAll("\\+86", "");
    }

    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    /**
     * Posts a friend request with the contact's cleaned number as fid, the stored user id and
     * token, and a fixed gid value. The progress dialog is shown first and closed on every
     * outcome, and a response code of 1 counts as success.
     */
    private void applyFriend(String uid) {
        showRequestDialog(getString(R.string.register_please_wait));
        // This catch handles exceptions thrown while building or posting the request; server and
        // network failures arrive through the handler instead.
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("fid", uid);
            params.put("gid", "10");
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(ContactsNativeActivity.this, "https://api.service.example/friend/apply", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "++++++++++onStart");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int code = jsonObject.getInt("code");
                        if (1 == code) {
                            Log.e(TAG, "++++++++++++++++++++++onSuccess");
                            alert(getString(R.string.apply_access));
                            closeRequestDialog();

                        } else {
                            closeRequestDialog();
                            alert(getString(R.string.apply_fail));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * @param mobile 被邀请人的手机号码
     */
    private void inviteFriend(String mobile) {
        // Follows the same pattern as applyFriend but posts the number as mobile to the invite
        // endpoint; the reply only shows a message and never changes the row state, which the
        // click listener has already set.
        showRequestDialog(getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("mobile", mobile);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.service.example/friend/invite", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "++++++++++onStart");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int code = jsonObject.getInt("code");
                        if (1 == code) {
                            Log.e(TAG, "++++++++++++++++++++++onSuccess");
                            alert(getString(R.string.invite_access));
                            closeRequestDialog();

                        } else {
                            alert(getString(R.string.invite_fail));
                            closeRequestDialog();
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    Log.e(TAG, "onFailure");
                    error.printStackTrace();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            closeRequestDialog();
        }
    }

    /**
     * Takes the import response's data object, keyed by cleaned phone number with an integer
     * state, and applies each state to the matching contact. State 1 removes the contact from
     * arrayList, and i is decremented so that the element shifted into that index is not skipped;
     * any other state appends the contact to listData. A number missing from the object throws
     * JSONException, which is logged, and that contact stays in arrayList with its old state but
     * is not listed.
     */
    private void showMessage(JSONObject object) {
        for (int i = 0; i < arrayList.size(); i++) {
            try {
                arrayList.get(i).setState(object.getInt(arrayList.get(i).getPhone()));
                if (arrayList.get(i).getState() == 1) {
                    arrayList.remove(arrayList.get(i));
                    i--;
                } else {
                    listData.add(arrayList.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Posts the joined numbers as data for import; only a response with code 1 reaches
     * showMessage, and a reply without a data object falls into the JSONException branch and shows
     * an alert.
     */
    private void sentMessage(String data) {
        showRequestDialog(getString(R.string.register_please_wait));
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("data", data);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.service.example/friend/import", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "sentMessageonStart");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG, "sentMessage content" + content);
                        int code = jsonObject.getInt("code");
                        if (1 == code) {
                            Log.e(TAG, "sentMessage onSuccess");
                            showMessage(jsonObject.getJSONObject("data"));
                            closeRequestDialog();

                        } else {
                            closeRequestDialog();
                            alert(getString(R.string.setMessageActivity_fail));

                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    closeRequestDialog();
                    Log.e(TAG, "onFailure");
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * Holds one row's child views; tvNameIv is the avatar-style text that getView fills from the
     * end of the name.
     */
    private class Holder {
        public TextView tvNameIv;
        public TextView tvName;
        public TextView tvPhoneNumber;
        public ImageView ivAddFriend;
        public TextView tvInviteFriend;

    }
}
