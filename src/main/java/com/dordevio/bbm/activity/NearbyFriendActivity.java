/*
 * Shows a paged list of nearby users and lets the viewer send friend requests from it. Setting up
 * the layout registers a location listener with AppApplication and starts its shared
 * LocationClient. Each reported fix is stored in lat and lng and triggers getNearbyPerson, which
 * posts the current page to the server. A successful reply goes through setListData, which appends
 * models to listData, advances page and refreshes the adapter, while getView binds each model to a
 * recycled row. Pull-to-load-more stays off until the first reply turns it on, and onDestroy stops
 * the location client and clears the listener.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dordevio.bbm.R;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.FriendLocationModel;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so that pulling up the list calls onLoadMore; pull refresh is
 * disabled in initView, which is why onRefresh is empty.
 */
public class NearbyFriendActivity extends AdapterActivity<FriendLocationModel> implements XListView.IXListViewListener {
    private final String TAG = "NearbyFriendActivity";
    private Context context;
    private ImageView ivBack = null;
    /**
     * Location mode and coordinate type handed to LocationClientOption in InitLocation.
     */
    private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
    private String tempcoor = "gcj02";
    /**
     * Last fix reported by the location listener. Both stay 0.0 until the first onPlay call, and
     * onLoadMore reuses them for later pages.
     */
    private double lat = 0.0;
    private double lng = 0.0;
    /**
     * Shared client taken from AppApplication in getLocationMessage; onDestroy stops it.
     */
    private LocationClient mLocationClient;
    /**
     * Next page to request. It starts at 1 and is raised by one only after setListData parses a
     * whole reply, so error-coded, failed or malformed responses leave the same page to be
     * requested again.
     */
    private int page = 1;

    /**
     * Kept in a field while it is registered with AppApplication; onDestroy registers null in its
     * place.
     */
    private AppApplication.OnUpdateLocationListener onUpdateLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog stays up until one of the nearby-list response handlers closes it.
        showRequestDialog(getString(R.string.nearby_friend_get_message));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Stops location updates, then unregisters the listener set in getLocationMessage, ending
        // the chain of fix-triggered requests.
        mLocationClient.stop();
        ((AppApplication) getApplication()).setUpdateLocation(null);
        super.onDestroy();
    }

    @Override
    protected void setLayoutView() {
        // context must be set before initListDate runs, because the request methods read
        // preferences through it and getView inflates rows with it.
        context = this;
        setContentView(R.layout.nearby_friend_activity);
        setListView(R.id.lv_list_nearby_friend);
        // The adapter has to exist before initListDate, which notifies it.
        adapter = new Adapter(this);
        ((ListView) listView).setAdapter(adapter);
        initView();
        initListDate();
    }

    /**
     * 初始化试图控件
     */
    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((XListView) listView).setPullLoadEnable(false);
        ((XListView) listView).setPullRefreshEnable(false);
        ((XListView) listView).setXListViewListener(this);
    }

    /**
     * 初始化列表数据
     */
    private void initListDate() {

        // Only starts locating. The first page is requested later, from the location callback, so
        // the notify below just shows the still-empty list.
        getLocationMessage();

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onRefresh() {
    }

    /**
     * Requests the next page at the last stored fix. Loading can only be triggered after onLoad
     * has enabled it, which happens after a first reply, and by then lat and lng hold a real fix.
     */
    @Override
    public void onLoadMore() {

        ((XListView) listView).setPullLoadEnable(true);

        // Concatenating with "" turns each double into its decimal text, so 31.5 is sent as
        // "31.5".
        getNearbyPerson(lat + "", lng + "");

    }

    /**
     * Called from every outcome of getNearbyPerson. It stops the footer spinner and is what first
     * turns on pull-to-load after initView disabled it.
     */
    private void onLoad() {
        ((XListView) listView).setPullLoadEnable(true);
        ((XListView) listView).stopLoadMore();
    }


    /**
     * Rows are recycled. A new row caches its child views in a Holder stored as its tag, and a
     * reused row reads that Holder back. Every visibility, text and click state is then set again
     * below, so nothing from the previous item shows through.
     */
    @Override
    protected View getView(int position, View convertView) {

        Holder viewHolder = null;
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.nearby_friend_activity_item, null);
            viewHolder = new Holder();
            viewHolder.ivPhoto = (CircularImage) convertView.findViewById(R.id.iv_photo);
            viewHolder.tvAgeSex = (TextView) convertView.findViewById(R.id.tv_age_sex);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.ivLevel = (ImageView) convertView.findViewById(R.id.iv_level);
            // The three label views are kept in order so the tag loop can index them 0 to 2.
            viewHolder.tvLabels.add((TextView) convertView.findViewById(R.id.tv_label1));
            viewHolder.tvLabels.add((TextView) convertView.findViewById(R.id.tv_label2));
            viewHolder.tvLabels.add((TextView) convertView.findViewById(R.id.tv_label3));
            viewHolder.ivAddFriend = (ImageView) convertView.findViewById(R.id.iv_add_friend);
            viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tv_time_location);
            viewHolder.ivHelper = (ImageView) convertView.findViewById(R.id.iv_helper);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag();
        }
        final Holder holder = viewHolder;
        final FriendLocationModel model = listData.get(position);
        // position is copied into a final local so the click listener can tell applyFriend which
        // listData entry to mark as pending.
        final int itemPosition = position;
        holder.tvName.setText(model.getName());
        // The photo path from the server is appended as-is to the fixed host prefix.
        Utils.loadImage("http://203.0.113.10:9999" + model.getPhotoUrl(), holder.ivPhoto);
        // Sex "0" and "1" pick the two gendered backgrounds; any other value falls back to the
        // gray one.
        if (model.getSex().equals("0"))
            holder.tvAgeSex.setBackgroundResource(R.drawable.nearby_man_bg);
        else if (model.getSex().equals("1"))
            holder.tvAgeSex.setBackgroundResource(R.drawable.nearby_woman_bg);
        else
            holder.tvAgeSex.setBackgroundResource(R.drawable.button_gray_bg_r);

        // An empty helper string hides the helper badge; any non-empty value shows it.
        if (model.getHelper().isEmpty()) {
            holder.ivHelper.setVisibility(View.GONE);
        } else {
            holder.ivHelper.setVisibility(View.VISIBLE);
        }

        // 处理距离显示，距离超过1000m的以km显示
        int disNumber = Integer.parseInt(model.getDistance());
        String distance;
        // Distances above 1000 m are shown in whole kilometres by integer division, so 1500
        // becomes "1km" and 2999 becomes "2km", while exactly 1000 stays "1000m". setListData
        // stores the distance from getInt, so the parse above always gets integer text for server
        // data.
        if (disNumber > 1000) {
            distance = disNumber / 1000 + "km";
        } else {
            distance = disNumber + "m";
        }
        // The time text and the distance share one view, separated by a space.
        holder.tvLocation.setText(model.getTime() + " " + distance);

        // The level text is mapped to a level value and then to a drawable by Utils.
        holder.ivLevel.setImageResource(Utils.getMyDrawable(Utils.getLevel(model.getLevel())));

        // The badge text is the age computed from the birthday; sex only sets the badge background
        // above.
        holder.tvAgeSex.setText(Utils.getAge(model.getBirthday()) + "");

        // At most three tags are shown. With two tags the third label is hidden, and tags past the
        // third are never displayed.
        for (int i = 0; i < 3; i++) {
            if (i < model.getTags().size()) {
                holder.tvLabels.get(i).setVisibility(View.VISIBLE);
                holder.tvLabels.get(i).setText(model.getTags().get(i));
            } else {
                holder.tvLabels.get(i).setVisibility(View.GONE);
            }

        }

        // friendSort "1" shows the already-friends icon and "0" the request-sent icon, both
        // unclickable. Any other value shows the add button wired to applyFriend.
        if ("1".equals(model.getFriendSort())) {
            holder.ivAddFriend.setImageResource(R.drawable.nearby_add_friend_ok);
            holder.ivAddFriend.setClickable(false);
        } else if ("0".equals(model.getFriendSort())) {
            holder.ivAddFriend.setImageResource(R.drawable.nearby_add_friend_ago);
            holder.ivAddFriend.setClickable(false);
        } else {
            holder.ivAddFriend.setImageResource(R.drawable.nearby_add_friend);
            holder.ivAddFriend.setClickable(true);
            holder.ivAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFriend(model.getUid(), holder.ivAddFriend, itemPosition);
                }
            });
        }

        return convertView;
    }

    /**
     * Per-row cache of child views, stored as the row's tag so recycled rows skip findViewById.
     */
    private class Holder {
        public CircularImage ivPhoto;
        public TextView tvAgeSex;
        public TextView tvName;
        public TextView tvLocation;
        public ImageView ivLevel;
        /**
         * Filled in order with label1 to label3 when the row is inflated.
         */
        public ArrayList<TextView> tvLabels = new ArrayList<TextView>();
        public ImageView ivHelper;
        public ImageView ivAddFriend;
    }

    /**
     * 发送好友申请
     */
    private void applyFriend(String uid, final ImageView imageView, final int position) {

        // The wait dialog opened here is closed in every response branch and in the outer catch.
        showRequestDialog(getString(R.string.register_please_wait));
        // Missing preference entries are sent as empty strings; the server reply then decides the
        // outcome.
        final String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        final String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        try {

            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("fid", uid);
            params.put("gid", "10");

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.nearbyapp.example/friend/apply", params,
                new AsyncHttpResponseHandler() {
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
                            Log.e(TAG, "++++++++++++++++++++++" + content);
                            Log.e(TAG, "++++++++++++++++++++++" + jsonObject.getString("msg"));
                            int code = jsonObject.getInt("code");
                            // Only code 1 counts as accepted. The button switches to the
                            // request-sent icon and the model's friendSort becomes "0", so getView
                            // draws the same state when the row is rebound.
                            if (1 == code) {
                                Log.e(TAG, "++++++++++++++++++++++onSuccess");
                                imageView.setImageResource(R.drawable.nearby_add_friend_ago);
                                imageView.setClickable(false);
                                listData.get(position).setFriendSort("0");
                                closeRequestDialog();
                            } else {
                                closeRequestDialog();
                                alert(jsonObject.getString("msg"));
                            }

                        } catch (JSONException e) {
                            // A malformed reply shows the parser message and leaves the row
                            // untouched.
                            alert(e.getMessage());
                            closeRequestDialog();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Transport failures show the generic network error text.
                        closeRequestDialog();
                        Log.e(TAG, "onFailure" + content);
                        alert(getString(R.string.net_error));
                    }
                }
            );
        } catch (Exception e) {
            // Covers exceptions thrown while the request is built or posted.
            alert(e.getMessage());
            closeRequestDialog();
        }
    }

    @Override
    protected void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {

    }

    /**
     * 获得附近的人列表
     */
    private void getNearbyPerson(String lat, String lng) {
        Log.e(TAG, "lng is " + lng);
        final String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        final String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        try {

            // Sends the user credentials, the coordinates as text and the current page; page is
            // changed only by setListData.
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("page", page + "");

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(
                this,
                "https://api.nearbyapp.example/user/location",
                params,
                new AsyncHttpResponseHandler() {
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
                            Log.e(TAG, "++++++++++++++++++++++" + content);
                            int code = jsonObject.getInt("code");
                            // Code 1 is the only success. onLoad runs before parsing, so the
                            // footer stops even if setListData meets a malformed entry.
                            if (1 == code) {
                                Log.e(TAG, "++++++++++++++++++++++onSuccess");
                                onLoad();
                                setListData(jsonObject);
                                closeRequestDialog();
                            } else {

                                // Any other code ends the load without touching the list or the
                                // page number.
                                onLoad();
                                closeRequestDialog();
                            }

                        } catch (JSONException e) {
                            alert(e.getMessage());
                            onLoad();
                            closeRequestDialog();
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        closeRequestDialog();
                        onLoad();
                        Log.e(TAG, "onFailure" + content);
                        alert(getString(R.string.net_error));
                    }
                }
            );
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
            onLoad();
        }

    }

    /**
     * 解析附近的人数据并追加到列表，页码加一
     *
     * @param object 服务器返回的数据
     */
    private void setListData(JSONObject object) {
        try {
            // Each entry must carry every key read below. A missing key throws JSONException,
            // which ends the loop with earlier entries already added, page not raised and the
            // adapter not notified.
            JSONArray list = object.getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = (JSONObject) list.get(i);
                FriendLocationModel friend = new FriendLocationModel();
                friend.setName(jsonObject.getString("nickname"));
                friend.setPhotoUrl(jsonObject.getString("icon"));
                friend.setBirthday(jsonObject.getString("bday"));
                friend.setLevel(jsonObject.getString("level"));
                // distance is read as an int and stored as its text, which keeps the parseInt in
                // getView working.
                friend.setDistance(jsonObject.getInt("distance") + "");
                friend.setSex(jsonObject.getString("sex"));
                friend.setTime(jsonObject.getString("time"));
                friend.setUid(jsonObject.getString("uid"));
                friend.setFriendSort(jsonObject.getString("isfriends"));

                // Tags arrive as one string separated by "@", so "run@music" yields two tags.
                String tagArray[] = jsonObject.getString("tags").split("@");
                ArrayList<String> tags = Utils.getArrayList(tagArray);

                friend.setTags(tags);

                friend.setHelper(jsonObject.getString("helper"));

                // Entries are appended rather than replacing the list, so each page lands below
                // the previous ones.
                listData.add(friend);

            }
            // page advances once per parsed reply, even when the data array is empty.
            page += 1;
            Log.e(TAG, "page is" + page);
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * set the data for request
     *
     * @param lat
     * @param lng
     */
    private void setLngLat(double lat, double lng) {
        // Stored so onLoadMore can ask for further pages at the same position.
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * 获得当前经纬度坐标
     */
    private void getLocationMessage() {
        // 获得本地的 经纬度
        onUpdateLocationListener = new AppApplication.OnUpdateLocationListener() {
            @Override
            public void onPlay(double lat, double lng, String address) {
                Log.e(TAG, "++++++++++++++++++++++++play get LOCATION++++++");
                // Each call saves the coordinates and requests the page held in page. A successful
                // reply advances it, so repeated fixes keep appending further pages.
                setLngLat(lat, lng);
                getNearbyPerson(lat + "", lng + "");
            }
        };
        ((AppApplication) getApplication())
            .setUpdateLocation(onUpdateLocationListener);
        // The client belongs to AppApplication; its options are set by InitLocation before start()
        // below.
        mLocationClient = ((AppApplication) getApplication()).mLocationClient;
        InitLocation();
        mLocationClient.start();
    }

    /**
     * 获取位置信息
     */
    private void InitLocation() {
        // The options take effect on the shared client through setLocOption. With a scan span set,
        // the client reports repeatedly instead of once, and each report reaches onPlay.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(tempMode);// 设置定位模式
        option.setCoorType(tempcoor);// 设置返回的坐标类型
        option.setScanSpan(3000);// 设置发起定位请求的间隔时间为3000ms
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        mLocationClient.setLocOption(option);

    }

}
