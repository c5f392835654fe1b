/*
 * Lets a user pick up to three labels from twelve, chosen by age band and sex, then uploads them
 * as comma-joined text and stores them locally. On a first visit a date dialog asks for the
 * birthday. Choosing a date uploads it and fills the check boxes from the age it gives. Otherwise
 * the stored birthday and tags load the boxes and show the saved labels. Check box listeners keep
 * an ordered list of selected indices in number, which showLabel mirrors into three text views and
 * saveTags turns into the upload; setLabelName must run before setCheckBox, which reads
 * labelNames.
 */
package com.dordevio.bbm.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.Constants;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectLabelActivity extends BaseActivity {
    private final String TAG = "SelectLabelActivity";
    /**
     * Static so the anonymous HTTP callbacks and preference helpers can reach the activity; it is
     * reassigned on every onCreate, so it points at the latest instance.
     */
    private static Context context;
    private TextView tvOk = null;

    //返回键，修改标签时显示
    private ImageView ivBack = null;
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    private ArrayList<TextView> tvLabels = new ArrayList<TextView>();
    private String[] labelNames;//标签字符串组
    /**
     * Indices into labelNames in the order their boxes were checked, at most three; a box adds its
     * index only on a change to checked, so an index is not added twice.
     */
    private ArrayList<Integer> number = new ArrayList<Integer>();//标签字符串组编号用来创建标签

    private DatePickerDialog datePickerDialog = null;
    private String date = "";//上传的日期
    private String sex = "0";//性别
    private String tags = "";//已保存的标签
    /**
     * Saved labels split from tags; set and read only on the non-first path, where showOldLabel
     * displays them.
     */
    private String[] oldLabels;

    /**
     * With first true the screen asks for a birthday through the date dialog; with false it reuses
     * the stored birthday and shows the back button and saved labels.
     */
    public static void actionToSelectLabelActivity(Context context, String sex, boolean first) {
        Intent intent = new Intent(context, SelectLabelActivity.class);

        intent.putExtra("sex", sex);
        intent.putExtra("first", first);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.select_label_activity);
        // Concatenation turns a missing extra into the text "null", which setLabelName treats like
        // any sex other than "1".
        sex = "" + getIntent().getStringExtra("sex");
        initView();

        // Defaults to true when the caller sent no flag, so the birthday dialog appears.
        boolean first = getIntent().getBooleanExtra("first", true);
        if (first) {
            showSelectDateDialog();//显示选择日期对话框
        } else {
            // Age is taken from the stored birthday instead of being asked again.
            int age = Utils.getAge(PreferencesManger.getBday(context));
            ivBack.setVisibility(View.VISIBLE);

            tags = PreferencesManger.getTags(context);
            // A limit of 3 yields at most three parts and keeps any extra commas in the last, e.g.
            // "a,b,c,d" gives "a", "b" and "c,d".
            oldLabels = tags.split(",", 3);

            setLabelName(age, sex);//设置标签字符串组
            setCheckBox();
            // Shows the saved labels while number is still empty; the first box change calls
            // showLabel, which replaces them with the new selection only.
            showOldLabel();
        }
    }

    //修改标签是显示原来的标签
    private void showOldLabel() {
        for (int i = 0; i < 3; i++) {
            if (i < oldLabels.length) {
                tvLabels.get(i).setVisibility(View.VISIBLE);
                tvLabels.get(i).setText(oldLabels[i]);
            } else {
                tvLabels.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvOk = (TextView) findViewById(R.id.ok_tv);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTags();
            }
        });

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both lists are filled in layout order; later code indexes tvLabels 0 to 2 and checkBoxes
        // 0 to 11 by these positions.
        initLabel();
        initCheckBox();
    }

    /**
     * 初始化需要显示选中的标签
     */
    private void initLabel() {
        tvLabels.add((TextView) findViewById(R.id.tv_label1));
        tvLabels.add((TextView) findViewById(R.id.tv_label2));
        tvLabels.add((TextView) findViewById(R.id.tv_label3));
    }

    /**
     * 初始化checkbox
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
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label9));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label10));
        checkBoxes.add((CheckBox) findViewById(R.id.cb_label11));
    }

    /**
     * 当checkbox选中时设置或者减去标签
     */
    private void setCheckBox() {
        // labelNames must hold at least twelve entries, one per box, or the text lookup throws.
        // Calling this again after a new date replaces each listener and text but keeps number.
        for (int i = 0; i < checkBoxes.size(); i++) {
            final int m = i;
            checkBoxes.get(m).setText(labelNames[m]);
            checkBoxes.get(m).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // A fourth check is undone here: setChecked(false) fires this listener
                        // again with isChecked false, whose remove finds no m and changes nothing,
                        // then showLabel runs before this return.
                        if (number.size() == 3) {
                            buttonView.setChecked(false);
                            alert(getString(R.string.select_label_three));
                            return;
                        } else
                            number.add(m);
                    } else {
                        // The Integer cast picks remove(Object), so the value m is removed rather
                        // than the element at index m; e.g. with number [4, 7], unchecking box 7
                        // leaves [4].
                        number.remove((Integer) m);
                    }
                    showLabel();
                }
            });
        }
    }

    /**
     * 装载选中的标签(最多3个标签)
     */
    private void showLabel() {
        // Slot i shows the label of the i-th selected index, so labels appear in check order;
        // unused slots are hidden.
        for (int i = 0; i < 3; i++) {
            if (i < number.size()) {
                tvLabels.get(i).setVisibility(View.VISIBLE);
                tvLabels.get(i).setText(labelNames[number.get(i)]);
            } else {
                tvLabels.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 上传标签
     */
    private void saveTags() {
        final String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");

        // This local hides the field of the same name, which keeps the value read in onCreate.
        String tags = "";
        if (number.size() == 0) {
            alert(getString(R.string.select_label_not_empty));
        } else {
            // Joins labels in selection order with no trailing comma, e.g. number [3, 0] gives
            // labelNames[3] + "," + labelNames[0].
            for (int i = 0; i < number.size(); i++) {
                tags += labelNames[number.get(i)];
                if (i != number.size() - 1) {
                    tags += ",";
                }
            }
            Log.e(TAG, "tags is " + tags);

            showRequestDialog(getString(R.string.register_please_wait));
            try {

                RequestParams params = new RequestParams();
                params.put("uid", user_id);
                params.put("token", tokens);
                params.put("tags", tags);

                // A final copy is needed because tags is reassigned above and the anonymous
                // handler can capture only an effectively final local.
                final String savedTags = tags;
                AsyncHttpClient client = new AsyncHttpClient();
                client.post(this, "https://api.example/user/saveTags", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showRequestDialog(getString(R.string.register_please_wait));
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
                            Log.e(TAG, "++++++++++++++++++++++" + content);
                            Log.e(TAG, "++++++++++++++++++++++" + jsonObject.getString("msg"));
                            // Only code 1 counts as success; any other code keeps the user here
                            // with a failure alert.
                            if (1 == jsonObject.getInt("code")) {
                                Log.e(TAG, "++++++++++++++++++++++" + jsonObject.getString("msg"));
                                PreferencesManger.setTags(context, savedTags);//保存标签到本地

                                //从设置进入时直接返回，否则跳转到MainActivity
                                String text = "";
                                try {
                                    // The "setting" extra picks the exit: non-empty text returns
                                    // to the caller, while null or empty opens MainActivity.
                                    text = getIntent().getStringExtra("setting");
                                } catch (Exception e) {
                                }
                                if (text != null && !text.equals("")) {
                                    closeRequestDialog();
                                    finish();
                                } else {
                                    Intent intent = new Intent(SelectLabelActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    closeRequestDialog();
                                    finish();
                                }
                            } else {
                                closeRequestDialog();
                                alert(getString(R.string.selectActivity_fail));
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks msg or code, lands here.
                            alert(e.getMessage());
                            closeRequestDialog();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // On network or HTTP failure the dialog is closed and a network error is
                        // shown; nothing is stored.
                        closeRequestDialog();
                        alert(getString(R.string.net_error));
                    }
                });
            } catch (Exception e) {
                alert(e.getMessage());
                closeRequestDialog();
            }
        }
    }

    /**
     * 显示时间选择对话框
     */
    private void showSelectDateDialog() {
        // The calendar starts at the current time; if parsing fails it keeps that time, and the
        // dialog opens on it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dstr = "";
        Calendar c = Calendar.getInstance();

        try {
            c.setTime(sdf.parse(dstr));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, as DatePickerDialog expects, so no adjustment is made
        // here.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        Log.e(TAG, "year is " + year + " mouth is" + month + " day is " + day);

        android.app.DatePickerDialog.OnDateSetListener listener = new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence the +1; there is no zero padding, so 5 March
                // 1990 gives "1990-3-5".
                date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                // The upload runs asynchronously; the labels below are built at once from the
                // chosen date without waiting for it.
                setMessage();
                setLabelName(Utils.getAge(date), sex);
                setCheckBox();
            }
        };
        datePickerDialog = new android.app.DatePickerDialog(this, listener, year, month, day);
        datePickerDialog.setTitle(getString(R.string.select_label_set_birthday));
        datePickerDialog.show();
    }

    /**
     * 根据年龄和性别获取相对应的标签组
     *
     * @param age
     * @param sex
     */
    private void setLabelName(int age, String sex) {
        Resources res = getResources();
        // Sex "1" selects the arrays ending in 2, any other value those ending in 1.
        if ("1".equals(sex)) {
            // Age bands are up to 24, 25 to 28, 29 to 30, 31 to 35 and over 35; e.g. age 29 fails
            // 28 >= age and takes the third array.
            if (24 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text12);
            } else if (28 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text22);
            } else if (30 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text32);
            } else if (35 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text42);
            } else {
                labelNames = res.getStringArray(R.array.label_name_text52);
            }
        } else {
            if (24 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text11);
            } else if (28 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text21);
            } else if (30 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text31);
            } else if (35 >= age) {
                labelNames = res.getStringArray(R.array.label_name_text41);
            } else {
                labelNames = res.getStringArray(R.array.label_name_text51);
            }
        }
    }

    /**
     * 修改个人信息的方法，这里只上传日期
     */
    private void setMessage() {
        try {

            RequestParams params = new RequestParams();
            // Refreshes the shared Constants.CID before sending it with the birthday.
            Constants.CID = Utils.getCid(context);
            final String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");

            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("cid", Constants.CID);
            params.put("bday", date);

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.example/user/saveinfo", params, new AsyncHttpResponseHandler() {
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
                    Log.e(TAG, content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The birthday is stored locally only when the server answers code 1.
                        if (1 == jsonObject.getInt("code")) {
                            PreferencesManger.setBday(context, date);
                        } else {
                            alert(getString(R.string.setMessageActivity_fail));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Log.e(TAG, "onFailure");
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

}
