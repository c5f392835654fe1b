/*
 * Lets the user bind a phone number on the inherited phone-input screen, which gets a back button
 * and its own title, while the next button submits the number through FriendHelper. Server replies
 * come back as EventBus events handled on the main thread. A successful or 40004 phone submission
 * leads to a security-code request. A successful security-code reply stores the trimmed number as
 * "account" and opens WriteSecurityCodeActivity. The activity adds itself to AppApplication on
 * creation and, on destroy, unregisters from EventBus and removes itself from AppApplication.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordevio.bbm.R;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.event.PhoneSubmitEvent;
import com.dordevio.bbm.event.SecurityCodeEvent;
import com.dordevio.bbm.util.FriendHelper;
import com.dordevio.bbm.utils.LogUtils;
import com.dordevio.bbm.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class BoundPhoneActivity extends InputPhoneActivity {
    /**
     * Holds this activity so the event handlers can pass it to PreferenceUtils and to the next
     * screen's launcher.
     */
    Context activityContext;

    public static void start(Context context) {
        Intent intent = new Intent(context, BoundPhoneActivity.class);
        context.startActivity(intent);
    }

    /** Sends the entered phone number. */
    void submitPhone() {
        // Sends the text as typed, without trimming; the reply arrives later as a
        // PhoneSubmitEvent.
        FriendHelper.submitPhone(phoneEdit.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(BoundPhoneActivity.this);
        activityContext = BoundPhoneActivity.this;
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new BoundPhoneBackListener(this));
        titleText.setText(getString(R.string.bound_my_phone));

        nextButton.setOnClickListener(new BoundPhoneNextListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        AppApplication.getInstance().removeActivity(this);
    }


    /**
     * Code 1 saves the trimmed number and moves on to code entry, and any other code shows the
     * server's msg. A missing code or msg field throws JSONException, which is only printed.
     */
    public void onEventMainThread(SecurityCodeEvent event) {
        LogUtils.debug("BoundPhoneActivity", event.getResponse().toString());
        JSONObject response = event.getResponse();
        try {
            if (response.getInt("code") == 1) {
                PreferenceUtils.putString(activityContext, "account", phoneEdit.getText().toString().trim());
                WriteSecurityCodeActivity.launch(activityContext);
            } else {
                showToast(response.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 1 saves the number and requests a code, 40004 requests a code without saving, and -1
     * shows msg and re-enables the next button. Any other code does nothing, so the button stays
     * as it was.
     */
    public void onEventMainThread(PhoneSubmitEvent event) {
        LogUtils.debug("BoundPhoneActivity", event.getResponse().toString());
        JSONObject response = event.getResponse();
        try {
            if (response.getInt("code") == 1) {
                PreferenceUtils.putString(activityContext, "account", phoneEdit.getText().toString().trim());
                FriendHelper.requestSecurityCode(phoneEdit.getText().toString());
            } else if (response.getInt("code") == 40004) {
                FriendHelper.requestSecurityCode(phoneEdit.getText().toString());
            } else if (response.getInt("code") == -1) {
                showToast(response.getString("msg"));
                nextButton.setEnabled(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
