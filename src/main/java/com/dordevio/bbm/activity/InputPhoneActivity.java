/*
 * Phone-number entry screen that registers with the greenrobot EventBus, closes itself when a
 * FinishEvent of type FINISH is posted, and attaches PhoneTextWatcher to the phone field.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.event.FinishEvent;

public class InputPhoneActivity extends BaseActivity1 {


    protected ImageView backButton;
    /**
     * 标题
     */
    protected TextView titleText;
    protected EditText phoneEdit;
    protected Button nextButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_phone);

        // Registered before the views are looked up, so a finish event can close this screen once
        // it is created.
        de.greenrobot.event.EventBus.getDefault().register(this);

        backButton = (ImageView) findViewById(R.id.ivBack);
        titleText = (TextView) findViewById(R.id.titleText);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        nextButton = (Button) findViewById(R.id.nextButton);


        phoneEdit.addTextChangedListener(new PhoneTextWatcher(this));
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread, so finish() runs on the
     * UI thread. Events of any other type are ignored.
     */
    public void onEventMainThread(FinishEvent event) {
        if (event.getType() == FinishEvent.FINISH) {
            finish();
        }
    }

}
