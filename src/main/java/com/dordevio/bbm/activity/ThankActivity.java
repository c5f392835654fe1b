/*
 * Lets the user pick a thank-you text and returns it to the caller. Nine label checkboxes, filled
 * from the thanks_text array, act as a single-choice group through the shared cbNow field, and a
 * "user defined" checkbox reveals an edit box for free text. Tapping OK returns the selected
 * label, or otherwise the trimmed typed text, under the extra "thank" with result code 106. If
 * both are empty it shows an alert instead of finishing. The OK text turns orange when there is
 * something to send and gray otherwise.
 */
package com.dordevio.bbm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;

import java.util.ArrayList;

public class ThankActivity extends BaseActivity {

    private static final String TAG = "ThankActivity";
    private EditText etThankText = null;
    private ImageView ivBack = null;

    private TextView tvOk = null;

    private CheckBox cbThank = null;

    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();

    private String[] labelNames;

    private String thankText = "";

    /**
     * The currently checked label checkbox, or null when none is checked; the label listeners and
     * the custom-text checkbox update it, and OK reads it before the typed text.
     */
    private CheckBox cbNow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thank_activity);
        labelNames = getResources().getStringArray(R.array.thanks_text);
        initView();
    }

    private void initView() {
        etThankText = (EditText) findViewById(R.id.ed_thank_text);
        etThankText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This is an exact empty check, unlike the trimmed check on OK: typing only spaces
                // turns OK orange, but tapping it then shows the alert.
                if (s.toString().equals("")) {
                    tvOk.setTextColor(getResources().getColor(R.color.TextColorGray));
                } else {
                    tvOk.setTextColor(getResources().getColor(
                            R.color.TextColorOrange));
                }
            }
        });

        cbThank = (CheckBox) findViewById(R.id.cb_thank);
        cbThank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    cbThank.setText(getString(R.string.cancel_user_defined));
                    etThankText.setVisibility(View.VISIBLE);
                    // Unchecking the current label fires that label's own listener, which sets
                    // cbNow to null, so OK falls back to the typed text.
                    if (null != cbNow) {

                        cbNow.setChecked(false);
                    }
                } else {
                    cbThank.setText(getString(R.string.user_defined));
                    etThankText.setVisibility(View.GONE);
                    // Clearing the text on hide means the custom box starts empty when reopened,
                    // and the watcher resets OK to gray.
                    etThankText.setText("");
                }
            }
        });
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvOk = (TextView) findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                String thank = "";
                // A checked label wins over typed text. Checking a label does not uncheck the
                // custom box, so both can be active at once, and in that case the label text is
                // returned.
                if (null != cbNow) {
                    thank = cbNow.getText().toString();
                } else {
                    if (!etThankText.getText().toString().trim().equals("")) {
                        thank = etThankText.getText().toString().trim();
                    }
                }
                if (thank.equals("")) {
                    alert(getString(R.string.thank_alert));
                } else {
                    data.putExtra("thank", thank);
                    // The caller receives result code 106 with the chosen text under "thank"; the
                    // back arrow finishes without setting any result.
                    setResult(106, data);
                    finish();
                }
            }
        });

        initCheckBox();
    }

    /**
     * Binds nine checkboxes by id and sets their texts from labelNames by index, so thanks_text
     * must hold at least nine entries or labelNames[i] throws.
     */
    private void initCheckBox() {
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label0));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label1));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label2));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label3));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label4));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label5));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label6));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label7));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label8));

        for (int i = 0; i < checkBoxes.size(); i++) {
            final int m = i;
            checkBoxes.get(i).setText(labelNames[i]);
            checkBoxes.get(i).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                // Unchecking the previous box first fires its listener, which sets
                                // cbNow to null and turns OK gray; the lines below then store the
                                // new box and turn OK orange again. Example: with label2 checked,
                                // tapping label5 unchecks label2 and cbNow becomes label5.
                                if (null != cbNow) {
                                    cbNow.setChecked(false);
                                }
                                cbNow = checkBoxes.get(m);
                                thankText = labelNames[m];
                                Log.e(TAG, m + "  number");
                                tvOk.setTextColor(getResources().getColor(
                                        R.color.TextColorOrange));
                            } else {
                                // Also reached when the user taps the checked box again, which
                                // leaves no label selected.
                                cbNow = null;
                                tvOk.setTextColor(getResources().getColor(
                                        R.color.TextColorGray));
                            }
                        }
                    });
        }
    }

}
