/*
 * Shows a swipeable stack of help cards fetched page by page from the feed endpoint, and meanwhile
 * reports the device location to the server. onCreate builds the views and adapter, requests the
 * first page, then starts location updates whose callback uploads each fix through updateLocation.
 * getHelpList sends the request, getData parses each reply into listData and advances the shared
 * fid cursor, and MyCardPagerAdapter renders listData, so the adapter must exist before any reply
 * arrives. Swiping to the last card asks for the next page, while the refresh button resets the
 * cursor so the next reply replaces the list instead of extending it.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.MyJazzyViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainCardActivity extends BaseActivity implements View.OnClickListener {
    protected static final String   TAG = "MainCardActivity";
    /**
     * Starts at the epoch, so the first Back press is always more than 2000 ms after it and only
     * shows the exit prompt.
     */
    private Date                    exitTime = new Date(0);
    private Button                  btSentHelpCard = null;
    private CircularImage           ivPhoto = null;
    private ImageView               ivMessage = null;
    private Context                 context;
    private Button                  btHelpHim = null;
    private Button                  btNext = null;
    private ImageView               ivBoom = null;
    private MyJazzyViewPager        mViewPager;
    private ArrayList<HelpBuy>      listData = new ArrayList<>();
    /**
     * Paging cursor: holds the fid of the last item parsed, or "-1" after a refresh so getData
     * knows to clear listData; empty before the first reply.
     */
    private String                  fid = "";              //加载数据条数ID
    /**
     * Index of the selected card, read by the help-him button to pick the matching item from
     * listData.
     */
    private int                     pagerNumber = 0;       //当前页位置
    private String                  sort = "";             //排序
    private MyCardPagerAdapter      adapter;               //数据适配器
    /**
     * Null until showMessage runs, which is why the message click checks it before stopping.
     */
    AnimationDrawable               messageAnimation;
    /**
     * Loaded in onCreate before any card is built; instantiateItem looks up a card's thank text
     * here to choose the gift image.
     */
    private String[]                images;                //感谢语数组
    private LocationClient          mLocationClient;               //声明LocationClient类
    private AppApplication.OnUpdateLocationListener onUpdateLocationListener;             //定位监听
    private LocationClientOption.LocationMode   tempMode = LocationClientOption.LocationMode.Hight_Accuracy;    //定位模式
    private String                  tempcoor = "gcj02"; //默认火星坐标

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保存一份Activity实例到集合中，方便应用推出销毁全部的Activity
        AppApplication.getInstance().addActivity(this);
        context = this;
        images = getResources().getStringArray(R.array.thanks_text);
        setContentView(R.layout.main_card_activity);
        Log.e(TAG, "MainCardActivityonCreate");
        // Views and the adapter are created before the first request, so getData always has an
        // adapter to notify when the reply is handled.
        initView();
        //1.获取列表数据
        getHelpList("");
        //2.开启定位
        getLocationMessage();
    }

    /**
     * Registers a callback with the application that uploads each fix, then takes the
     * application's shared LocationClient, applies the options and starts it.
     */
    private void getLocationMessage() {
        //百度地图定位
        onUpdateLocationListener = new AppApplication.OnUpdateLocationListener() {
            @Override
            public void onPlay(double lat, double lng, String address) {
                Log.e(TAG, "++++++++++++++++++++++++play get LOCATION++++++");
                //上传经纬度
                updateLocation(""+lat, ""+lng, address);
            }
        };
        ((AppApplication) getApplication()).setUpdateLocation(onUpdateLocationListener);

        mLocationClient = ((AppApplication)getApplication()).mLocationClient;
        InitLocation();
        //开启定位服务
        mLocationClient.start();
    }

    private void InitLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(tempMode);     //设置定位模式
        option.setCoorType(tempcoor);         //设置坐标类型为gcj02
        // A 3000 ms scan span asks the client for repeated fixes, so the upload callback can fire
        // about every three seconds while the client runs.
        int span = 3000;
        option.setScanSpan(span);             //设置发起定位请求的间隔时间为3000ms
        option.setIsNeedAddress(true);        //返回的定位结果包含地址信息
        mLocationClient.setLocOption(option); //设置定位参数
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppApplication.getInstance().exitApp(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void initView() {
        btSentHelpCard = (Button) findViewById(R.id.bt_sent_help_card);
        btSentHelpCard.setOnClickListener(this);
        ivPhoto = (CircularImage) findViewById(R.id.iv_photo);
        Utils.loadImage("http://203.0.113.10:9999"+PreferencesUtils.getStringPreference(context, "icon", ""), ivPhoto);
        ivPhoto.setOnClickListener(this);
        ivMessage = (ImageView) findViewById(R.id.ok_tv);
        ivMessage.setOnClickListener(this);
        btHelpHim = (Button) findViewById(R.id.bt_help_him);
        btNext = (Button) findViewById(R.id.bt_next);
        btHelpHim.setOnClickListener(this);
        btNext.setOnClickListener(this);
        ivBoom = (ImageView) findViewById(R.id.iv_boom);
        ivBoom.setOnClickListener(this);
        mViewPager = (MyJazzyViewPager) findViewById(R.id.id_viewPager);
        adapter = new MyCardPagerAdapter();
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Recorded on every selection so the help-him button acts on the card that is
                // showing.
                pagerNumber = i;
                /*滑到最后一页时加载下一页*/
                if (i == mViewPager.getAdapter().getCount() - 1 && i > 3){
                    getHelpList(fid);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ok_tv:
                Intent intent = new Intent(context, MessageMainActivity.class);
                if (messageAnimation != null){
                    messageAnimation.stop();
                }
                ivMessage.setBackgroundResource(R.drawable.message_icon_d);
                startActivity(intent);
                break;
            case R.id.iv_photo:
                Intent meIntent = new Intent(context, MeActivity.class);
                startActivity(meIntent);
                break;
            case R.id.iv_boom:
                Intent boomIntent = new Intent(this, BoomStartActivity.class);
                startActivity(boomIntent);
                break;
            case R.id.bt_help_him:
                //查看求助详情
                if (pagerNumber >= listData.size()) {
                    break;
                }
                Intent detailIntent = new Intent(this, HelpBuyMessageActivity.class);
                detailIntent.putExtra("fid", listData.get(pagerNumber).getFid());
                detailIntent.putExtra("helpBuy", listData.get(pagerNumber));
                startActivity(detailIntent);
                break;
            case R.id.bt_next:
                //刷新列表
                getHelpList("-1");
                fid = "-1";
                mViewPager.setCurrentItem(0);
                break;
            case R.id.bt_sent_help_card:
                //发布求助感迪
                Intent sentHelpIntent = new Intent(context, SentHelpActivity.class);
                startActivity(sentHelpIntent);
                break;

        }
    }

    /**
     *获取我的帮助列表
     * @param fid --请求列表ID
     * */
    private void getHelpList(String fid){
        // The parameter shadows the field fid, so the "-1" check below rewrites only the local
        // value; the field is left for getData and the bt_next branch to manage.
        String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(context,"user_id","");
        // A "-1" request is sent with an empty page value, the same as the first load; the notify
        // here runs before any data has changed.
        if (fid.equals("-1")){
            fid = "";
            adapter.notifyDataSetChanged();
        }
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);  //用户ID
            params.put("token", tokens);  //用户令牌
            params.put("type", "");  //类型
            // Five items per page; a full page gives indices 0 to 4, the range that the
            // greater-than-3 check in onPageSelected waits for.
            params.put("size", "5");  //每页条数
            // The server receives the cursor as page: empty for the first or refreshed page,
            // otherwise the last fid parsed by getData.
            params.put("page", fid);  //分页ID
            Log.e(TAG, "fid is " + fid);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.get(context, "https://api.app.example/feed/listfeed", params, new AsyncHttpResponseHandler() {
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
                        Log.e(TAG, "++++++++++++++++++++++"+content);
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG, "++++++++++++++++++++++"+content);
                        int code = jsonObject.getInt("code");
                        // Only code 1 carries data; any other code shows the failure string, and a
                        // reply that is not valid JSON shows the parser message.
                        if (1 == code) {
                            JSONObject object = (JSONObject) jsonObject.get("data");
                            getData(object);
                        } else {
                            alert(getString(R.string.selectActivity_fail));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A network failure only alerts; listData and fid stay as they were, so the
                    // next trigger requests the same page again.
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e){
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * 获取感迪列表信息
     * @param object --JSON中符合条件的数据
     * */
    private void getData(JSONObject object) {
        // Clears only when a refresh set the field to "-1"; the first load and swipe-triggered
        // pages append.
        if (fid.equals("-1")){
            listData.clear();
        }
        try {
            JSONArray list = object.getJSONArray("list");
            // Each item must carry every string key read below; a missing key throws
            // JSONException, which ends the loop and skips the notify at the end, leaving items
            // already added in listData.
            for (int i = 0; i < list.length(); i++){
                JSONObject jsonObject = (JSONObject) list.get(i);
                HelpBuy helpBuy = new HelpBuy();

                helpBuy.setNamePerson(jsonObject.getString("nickname"));
                helpBuy.setPhotoUrl(jsonObject.getString("icon"));
                helpBuy.setText(jsonObject.getString("content"));
                helpBuy.setPhotoThingUrl(jsonObject.getString("images"));
                helpBuy.setFid(jsonObject.getString("fid"));
                helpBuy.setComment(jsonObject.getString("comment"));
                helpBuy.setThankText(jsonObject.getString("remark"));
                helpBuy.setUserId(jsonObject.getString("user_id"));
                helpBuy.setTime(jsonObject.getString("showtime"));
                //设置at列表
                fid = helpBuy.getFid();                         //更新列表ID
                JSONArray atArray = null;
                // The atuser key is optional; a failed lookup leaves atArray null and the item
                // gets no at-user list.
                try{
                    atArray = jsonObject.getJSONArray("atuser");
                }catch (Exception e){

                }
                ArrayList<Friend> friends = new ArrayList<>();
                if (atArray != null){
                    Log.e(TAG, ""+friends.size());
                    Log.e(TAG, ""+atArray);
                    for (int j = 0; j < atArray.length(); j++){
                        JSONObject atUser = (JSONObject) atArray.get(j);
                        Friend friend = new Friend();
                        friend.setUid(atUser.getString("uid"));
                        friend.setPhotoUrl(atUser.getString("icon"));
                        friends.add(friend);
                    }
                    helpBuy.setAtUserList(friends);
                }
                listData.add(helpBuy);
            }
            // Tells the pager to rebuild; because getItemPosition returns POSITION_NONE, every
            // existing card view is dropped and recreated from listData.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**将ArrayList<String>转为String[];*/
    private String[] changeArray(ArrayList<String> photoList){
        // Copies the list into an array of the same size and order; an empty list gives an empty
        // array.
        String[]  photos = new String[photoList.size()];
        for (int i = 0; i < photoList.size();i++){
            photos[i] = photoList.get(i);
        }
        return photos;
    }

    /**
     * 卡片列表适配器
     * */
    class MyCardPagerAdapter extends PagerAdapter  {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is the inflated card view itself, so an identity comparison matches
            // a view to its page.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // Removes the same view that instantiateItem added, keeping the container in step with
            // the pager.
            container.removeView((View) object);
            Log.e(TAG, "removeView");
        }


        @Override
        public int getItemPosition(Object object) {
            // Always reporting POSITION_NONE makes notifyDataSetChanged discard and rebuild all
            // cards, so a cleared or refilled list never leaves an old view showing.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The page count follows listData directly; an empty list shows no cards.
            return listData.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A fresh Holder and view are built for every page; nothing is recycled between pages.
            Holder holder = new Holder();
            View view = LinearLayout.inflate(MainCardActivity.this, R.layout.main_card_layout, null);
            holder.ivPhoto = (CircularImage) view.findViewById(R.id.iv_photo);
            holder.ivClear = (ImageView) view.findViewById(R.id.iv_delete);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) view.findViewById(R.id.tv_time);
            holder.tvText = (TextView) view.findViewById(R.id.tv_text);
            holder.tvCommentNumber = (TextView) view.findViewById(R.id.tv_comment_number);
            holder.ivThingPhoto = (ImageView) view.findViewById(R.id.iv_thing_photo1);
            holder.tvThingName = (TextView) view.findViewById(R.id.tv_thing_name);
            holder.tvThingFrom = (TextView) view.findViewById(R.id.tv_thing_from);
            holder.tvGiftText = (TextView) view.findViewById(R.id.tv_gift_text);
            holder.laySetGift = (LinearLayout) view.findViewById(R.id.lay_set_gift);
            holder.ivThankImage = (ImageView) view.findViewById(R.id.iv_thank_image);
            holder.ivUseGoods = (ImageView) view.findViewById(R.id.iv_use_goods);
            final HelpBuy model = listData.get(position);
            //首先判断是否为感迪
            if (model.getThankText() == null || model.getThankText().equals("")){

            } else {
                //为感迪则显示礼品
                holder.laySetGift.setVisibility(View.VISIBLE);
                holder.tvGiftText.setText(model.getThankText());
                List<String> list = Arrays.asList(images);
                int i = list.indexOf(model.getThankText());
                holder.ivThankImage.setImageResource(Utils.getThankImage(i));
            }
            // The count is followed by the help_buy_comment_number string, e.g. a comment value of
            // "3" is shown as "3" plus that text.
            holder.tvCommentNumber.setText(model.getComment() + getString(R.string.help_buy_comment_number));
            holder.tvName.setText(model.getNamePerson());
            Log.e(TAG, "name is " + model.getNamePerson());
            holder.tvText.setText(model.getText());
            //头像点击
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FriendActivity.class);
                    intent.putExtra("uid", model.getUserId());
                    startActivity(intent);
                }
            });
            holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FriendActivity.class);
                    intent.putExtra("uid", model.getUserId());
                    startActivity(intent);
                }
            });
            holder.tvTime.setText(model.getTime());
            // Avatar paths are relative, so the image host is prefixed before loading.
            Utils.loadImage("http://203.0.113.10:9999" + model.getPhotoUrl(), holder.ivPhoto);
            //加载物品图片
            if (model.getPhotoThingUrl() == null || model.getPhotoThingUrl().equals("") || model.getPhotoThingUrl().equals("null")){

            } else {
                // This local array shadows the images field that holds the thank texts.
                String[] images = model.getPhotoThingUrl().split(",");
                for (int i = 0; i < images.length; i++) {
                    images[i] = "http://203.0.113.10:9999" + images[i];
                }
                if (images.length > 0) {
                    holder.ivThingPhoto.setVisibility(View.VISIBLE);
                    Utils.loadImage(images[0] + "!c600x600.jpg", holder.ivThingPhoto);
                }
            }
            // Adds the view at index 0 of the container and registers it with MyJazzyViewPager for
            // this position.
            container.addView(view, 0);
            mViewPager.setObjectForPosition(view, position);
            // The click handler reads listData at tap time, using the position captured here.
            final int number = position;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //查看求助详情
                    Intent intent = new Intent(MainCardActivity.this, HelpBuyMessageActivity.class);
                    intent.putExtra("fid", listData.get(number).getFid());
                    intent.putExtra("helpBuy", listData.get(number));
                    startActivity(intent);
                }
            });
            return view;
        }

        private class Holder{
            public CircularImage    ivPhoto;
            public ImageView        ivClear;
            public TextView         tvName;
            public TextView         tvTime;
            public TextView         tvCommentNumber;
            public TextView         tvText;
            public ImageView        ivUseGoods;
            public ImageView        ivThingPhoto;
            public TextView         tvThingName;
            public TextView         tvThingFrom;
            public TextView         tvGiftText;
            public LinearLayout     laySetGift;
            public ImageView        ivThankImage;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first Back press, or one more than 2000 ms after the last, shows the exit prompt
            // and records the time; a second press within 2000 ms finishes the activity and exits
            // the process.
            if ((System.currentTimeMillis() - exitTime.getTime()) > 2000) {
                alert(getString(R.string.exit));
                exitTime = new Date(System.currentTimeMillis());
            }else {
                finish();
                System.exit(0);
            }

        }
        return false;
    }

    /**
     * 播放消息提示动画
     * */
    public void showMessage(){
        // Swaps the message icon for the frame animation and starts it; the ok_tv click stops it
        // and restores the static icon.
        ivMessage.setBackgroundResource(R.drawable.message_frame);
        messageAnimation = (AnimationDrawable) ivMessage.getBackground();
        messageAnimation.start();
    }

    /**
     * 更新地址  不涉及界面
     * @param lat --纬度
     * @param lng --经度
     * @param address --详细地址
     * */
    private void updateLocation(final String lat, final String lng, String address) {
        // Sends the fix as strings with the same uid and token as the feed request; a code 1 reply
        // is only logged, and a network failure is logged without alerting, so nothing on screen
        // changes.
        String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(context,"user_id","");
        try{
            RequestParams params = new RequestParams();
            params.put("uid", user_id);  //用户ID
            params.put("token", tokens);  //用户令牌
            params.put("lat", lat);  //纬度
            params.put("lng", lng);  //经度
            params.put("addr", address);  //地址
            Log.e(TAG, "lat is " + lat);
            Log.e(TAG, "lng is " + lng);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.get(context, "https://api.app.example/user/lbs",params, new AsyncHttpResponseHandler(){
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
                        Log.e(TAG, "++++++++++++++++++++++"+content);
                        JSONObject jsonObject = new JSONObject(content);
                        if (1 == jsonObject.getInt("code")) {
                            Log.e(TAG, "update location access");
                        }
                    } catch (JSONException e) {
                        // Only a reply that cannot be parsed reaches the user, as an alert with
                        // the parser message.
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Log.e(TAG, content + error);
                }
            });
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }
}
