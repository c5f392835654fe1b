/*
 * Hosts the two tab screens inside an ActivityGroup by placing the decor view of an embedded
 * activity into a FrameLayout, and adds a central button that opens a help-posting screen. On
 * creation it starts periodic location tracking through the application's shared LocationClient
 * and reports every fix to a location endpoint along with the stored user id and token. On first
 * use it shows an animated guide overlay. Back is intercepted so that two presses within 2 seconds
 * exit the app. The page field is shared state: it is set from the "page" extra, changed by the
 * tab buttons, and read by showActivity.
 */
package com.dordevio.bbm.activity;

import android.app.ActivityGroup;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityGroup {

    private static final String TAG = "MainActivity";
    private Context context;
    private FrameLayout container = null;
    private RadioButton btHelpBuy;
    private RadioButton btMe;
    private ImageButton btGroup;
    /**
     * Selected tab: 1 is the list, 2 is the "me" screen. Any other value is normalised to 1 by
     * showActivity.
     */
    private int page = 1;
    private Toast mToast;
    private RelativeLayout latFirst;
    private ImageView ivFirstPhoto;

    /**
     * 跳转至主界面并显示指定页面
     *
     * @param context
     * @param number  显示的页面
     */
    public static void actionToMainListActivity(Context context, int number) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("page", number);
        context.startActivity(intent);
    }

    /**
     * 退出时间
     */
    private Date exitTime = new Date(0);

    private LocationClient mLocationClient;

    private AppApplication.OnUpdateLocationListener onUpdateLocationListener;
    /**
     * Default locating mode and the coordinate type passed to LocationClientOption in
     * InitLocation.
     */
    private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
    private String tempcoor = "gcj02";
    /**
     * Columns requested from the contacts provider in onCreate.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID};

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 开启定位并上报位置
        getLocationMessage();
        AppApplication.getInstance().addActivity(this);//界面回退的操作
        ContentResolver resolver = getContentResolver();

        // 获取手机联系人
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
                null);
        // The query may return null, so the cursor is closed only after a null check.
        if (phoneCursor != null) {
            phoneCursor.close();
        }

        context = this;
        setContentView(R.layout.main_activity);
        // Falls back to the field's initial value of 1 when the intent carries no "page" extra.
        page = getIntent().getIntExtra("page", page);
        initView();
    }

    private void initView() {
        container = (FrameLayout) findViewById(R.id.container_main);
        btHelpBuy = (RadioButton) findViewById(R.id.rb_help_me);
        btHelpBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping the tab that is already active does not reload it. The list instance
                // held by AppApplication is cast to MainListActivity and scrolled to the top
                // instead.
                if (page != 1) {
                    page = 1;
                    showActivity();
                } else {
                    MainListActivity activity = (MainListActivity) AppApplication.getInstance().getMainListActivity();
                    activity.toTop();
                }
            }
        });
        btMe = (RadioButton) findViewById(R.id.rb_me);
        btMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Re-renders only when switching to this tab; a repeat tap does nothing.
                if (page != 2) {
                    page = 2;
                    showActivity();
                }
            }
        });
        btGroup = (ImageButton) findViewById(R.id.bt_group);
        btGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // count_feed is stored as a string at login. A value of "0" routes to
                // FirstSentHelpActivity; any other value opens the regular posting screen with a
                // slide-up transition.
                if (PreferencesManger.getCountFeed(context).equals("0")) {
                    Intent intent = new Intent(context, FirstSentHelpActivity.class);
                    startActivity(intent);
                } else {
                    SentHelpActivity.actionSentHelpActivity(context);
                    overridePendingTransition(R.anim.in_from_botton, R.anim.alpha_out);
                }
            }
        });
        // The initial tab is rendered after the listeners are set, using page from the intent.
        showActivity();
        boolean isFirst = PreferencesManger.getIsFirst(context);
        if (isFirst == true) {
            showFirstView();
        }

    }

    /**
     * Shows the first-run overlay and bobs its image until the user taps the overlay.
     */
    private void showFirstView() {
        latFirst = (RelativeLayout) findViewById(R.id.lay_first);
        latFirst.setVisibility(View.VISIBLE);
        ivFirstPhoto = (ImageView) findViewById(R.id.iv_first);
        // Moves the image by 20 pixels along Y; with infinite REVERSE repeats at 200 ms each it
        // bounces back and forth until end() is called.
        final ValueAnimator moveAnim = ObjectAnimator.ofFloat(ivFirstPhoto, "translationY", 20);
        moveAnim.setRepeatCount(ValueAnimator.INFINITE);
        moveAnim.setRepeatMode(ValueAnimator.REVERSE);
        moveAnim.setDuration(200);
        moveAnim.start();
        latFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the animation, hides the overlay and clears the first-run flag so the
                // overlay never appears again. It then triggers the group button, so the user
                // lands on a posting screen.
                moveAnim.end();
                latFirst.setVisibility(View.GONE);
                PreferencesManger.setIsFirst(context, false);
                btGroup.performClick();
            }
        });

    }

    /**
     * Clears the container, then adds the decor view of the embedded activity started under a
     * fixed id ("Module1" or "Module2"), keeping one embedded activity per tab id.
     */
    private void showActivity() {
        switch (page) {
            case 1:
                btHelpBuy.setChecked(true);
                container.removeAllViews();
                container.addView(getLocalActivityManager().startActivity("Module1", new Intent(this, MainListActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView());
                break;
            case 2:
                btMe.setChecked(true);
                container.removeAllViews();
                container.addView(getLocalActivityManager().startActivity("Module2", new Intent(this, MeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView());
                break;
            default:
                // Resets page to 1 so later tab clicks compare against the tab actually shown.
                page = 1;
                btHelpBuy.setChecked(true);
                container.removeAllViews();
                container.addView(getLocalActivityManager().startActivity("Module1", new Intent(this, MainListActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView());
                break;
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // 如果两次按键时间间隔大于2秒，则不退出
            if ((System.currentTimeMillis() - exitTime.getTime()) > 2000) {
                alert(getString(R.string.exit));
                // 更新exit_time
                exitTime = new Date(System.currentTimeMillis());
            } else {
                // 否则，退出程序
                AppApplication.getInstance().exitClass();
            }
        }
        // Returns true for every Back event, both down and up, so the default Back handling never
        // finishes this activity; other keys go to the superclass.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    /**
     * 界面弹出提示
     *
     * @param msg
     */
    public void alert(String msg) {
        // One Toast is created lazily and then reused, so rapid alerts replace the visible text
        // instead of queuing separate toasts.
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }


    private void getLocationMessage() {
        // Each fix is passed on as strings built by concatenation, e.g. 31.2 becomes "31.2".
        onUpdateLocationListener = new AppApplication.OnUpdateLocationListener() {
            @Override
            public void onPlay(double latitude, double longitude, String addr) {
                Log.e(TAG, "++++++++++++++++++++++++play get LOCATION++++++");
                updateLocation(latitude + "", longitude + "", addr);
            }
        };
        ((AppApplication) getApplication()).setUpdateLocation(onUpdateLocationListener);
        // The client belongs to the application, so options must be set on it before start() for
        // this configuration to apply.
        mLocationClient = ((AppApplication) getApplication()).mLocationClient;
        InitLocation();
        mLocationClient.start();
    }

    /**
     * 设置定位参数
     */
    private void InitLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(tempMode);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType(tempcoor);
        // A 3000 ms scan span requests a fix about every 3 seconds, and each fix sends another
        // request.
        int span = 1000 * 3;
        option.setScanSpan(span);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
    }

    private void updateLocation(String lat, String lng, String addr) {

        //获取tokens,uid
        String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        // Read by raw key names with an empty-string default, so when nothing is stored the
        // request goes out with empty uid and token.
        String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);//用户id
            params.put("token", tokens);//token
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("addr", addr);
            Log.e(TAG, "lat is " + lat);
            Log.e(TAG, "lng is " + lng);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            // Asynchronous GET; the result is only logged and the user sees nothing unless the
            // response is not valid JSON.
            httpClient.get(context, "https://api.app.example/user/lbs", params, new AsyncHttpResponseHandler() {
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
                        Log.e(TAG, "++++++++++++++++++++++" + content);
                        JSONObject json = new JSONObject(content);
                        int code = json.getInt("code");
                        // Codes other than 1 are ignored silently.
                        if (code == 1) {
                            Log.e(TAG, "update location access");
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Network failures are only logged.
                    Log.e(TAG, content + error);
                }
            });
        } catch (Exception e) {
            // Catches only errors raised while building or starting the request, not those inside
            // the callbacks.
            Log.e(TAG, e.toString());
        }

    }
}
