/*
 * Shows the signed-in user's profile from values cached in preferences, with a list of their help
 * posts in a fragment and a blurred copy of their avatar as background. onCreate builds the views
 * once and adds the list fragment. onStart rereads every cached value and redraws, so values saved
 * while another screen was on top show on return. The background is fetched on a worker thread and
 * handed back to the view for blurring.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.fragment.MyHelpBuyListFragment;
import com.dordevio.bbm.utils.FastBlur;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;

import java.io.IOException;
import java.net.URL;

public class MeActivity extends BaseFragmentActivity{
    private final String    TAG = "MeActivity";
    private Context         context;
    private FragmentTransaction fragmentTransaction;

    private TextView tvHelpFriend = null;
    private TextView tvName = null;
    private ImageView ivBack = null;
    private CircularImage ivPhoto = null;
    private TextView tvSexAndAge = null;
    private TextView tvCity = null;
    private ImageView ivLevel = null;
    private ImageView ivSeed = null;
    private ImageView ivBg = null;

    private String  name = "";       //姓名
    private String  photo  = "";      //头像
    private String  city = "";       //所在城市
    private String  seed = "";       //种子用户
    private String  sex = "";        //性别
    private int     age = 0;         //年龄
    private String  level = "";       //成长物语等级
    private ImageView   ivSetting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.getInstance().addActivity(this);
        context = this;
        setContentView(R.layout.me_activity);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        name = PreferencesUtils.getStringPreference(context, "nickname", "");
        photo = PreferencesUtils.getStringPreference(context, "icon", "");
        sex = PreferencesUtils.getStringPreference(context, "sex", "");
        city = PreferencesUtils.getStringPreference(context, "city","");
        seed = PreferencesUtils.getStringPreference(context, "mode", "");
        // The age comes from the stored birthday through Utils.getAge; the level defaults to "1"
        // when none is stored.
        age = Utils.getAge(PreferencesUtils.getStringPreference(context, "bday", ""));       //年龄
        level = PreferencesUtils.getStringPreference(this, "level", "1");       //成长物语等级
        tvName.setText(name);
        // The city is shown only when non-empty; otherwise the view keeps the visibility set by
        // its layout.
        if (!city.equals("")){
            tvCity.setVisibility(View.VISIBLE);
            tvCity.setText(city);
        }
        // Mode "3" marks a seed user and shows its badge.
        if ("3".equals(seed)){
            ivSeed.setVisibility(View.VISIBLE);
        }
        // Sex "0" and "1" choose the two gendered backgrounds; any other value, including empty,
        // gets the neutral one.
        if ("0".equals(sex)) {
            tvSexAndAge.setBackgroundResource(R.drawable.nearby_man_bg);
        } else if ("1".equals(sex)) {
            tvSexAndAge.setBackgroundResource(R.drawable.nearby_woman_bg);
        } else {
            tvSexAndAge.setBackgroundResource(R.drawable.nearby_person_bg);
        }
        tvSexAndAge.setText(age+"");
        Utils.loadImage("http://203.0.113.10:9999" + photo, ivPhoto);
        ivLevel.setImageResource(Utils.getMyDrawable(Utils.getLevel(level)));
        // Called on every onStart, so each return to the screen downloads and blurs the avatar
        // again.
        setBg("http://203.0.113.10:9999"+photo);
    }

    private void initView() {
        ivLevel = (ImageView) findViewById(R.id.iv_label);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvHelpFriend = (TextView) findViewById(R.id.tv_ok);
        tvHelpFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HelpFriendActivity.class);
                startActivity(intent);
            }
        });
        tvName = (TextView) findViewById(R.id.tv_name);
        ivPhoto = (CircularImage) findViewById(R.id.iv_photo_person);
        tvSexAndAge = (TextView) findViewById(R.id.tv_age_sex);
        tvCity = (TextView) findViewById(R.id.tv_city);
        ivSeed = (ImageView) findViewById(R.id.iv_seed);
        ivBg = (ImageView) findViewById(R.id.iv_bg);

        ivSetting = (ImageView) findViewById(R.id.iv_setting);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        //获取最底层布局ID为contain的fragment对象
        Fragment fragment = fm.findFragmentById(R.id.lay_contain);
        if (fragment == null){
            fragment = new MyHelpBuyListFragment();
            Bundle data = new Bundle();
            String user_id = PreferencesUtils.getStringPreference(context,"user_id","");
            // The fragment gets the stored user id and sort 0 as arguments, fixed when it is first
            // created.
            data.putString("uid",user_id);
            data.putInt("sort", 0);
            fragment.setArguments(data);
            fm.beginTransaction().add(R.id.lay_contain, fragment).commit();
        }
    }

    /**
     * Decodes the image on a new thread, because Android forbids network reads on the main thread,
     * then posts the result to ivBg so the blur and setImageBitmap run on the UI thread.
     */
    private void setBg(final String url){
        /**模糊化*/
        new Thread(new Runnable() {
            Bitmap thumbBmp;
            @Override
            public void run() {
                try {
                    Bitmap bmp;
                    if (url.equals("")) {
                        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                    } else {
                        bmp = BitmapFactory.decodeStream(new URL(url).openStream());
                    }
                    //图片无法解码时使用默认图
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                    }
                    // Scaling to 50 by 50 means the blur works on 2,500 pixels whatever the source
                    // size.
                    thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);

                    ivBg.post(new Runnable() {
                        @Override
                        public void run() {
                            blur(thumbBmp);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void blur(Bitmap bkg) {
        // Radius 3 is applied to the 50 by 50 thumbnail, so the blur is strong relative to the
        // image size.
        float radius = 3;
        Bitmap overlay = FastBlur.doBlur(bkg, (int) radius, true);
        ivBg.setImageBitmap(overlay);
    }
}
