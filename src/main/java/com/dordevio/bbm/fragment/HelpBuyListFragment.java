/*
 * Shows a pull-to-refresh list of help-buy posts for the user whose id arrives in the fragment
 * arguments. Posts are fetched page by page from a feed endpoint and shown as rows with an avatar,
 * text, time, comment count and up to four photos. Paging uses a cursor: getData stores the fid of
 * the last item received in pid, and onLoadMore sends pid back as the page parameter, while
 * onRefresh clears listData and sends an empty page. pid survives recreation through the saved
 * state bundle. Tapping a row opens the post's message screen, tapping a photo opens the image
 * pager, and showItemDialog shares a post as a web page to a WeChat chat or timeline, loading the
 * thumbnail on a worker thread.
 */
package com.dordevio.bbm.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.ImagePagerActivity;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.utils.DateUtil;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.WxUtil;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.XListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示用户帮买的list
 */
public class HelpBuyListFragment extends AdapterFragment<HelpBuy> implements XListView.IXListViewListener {
    private final String TAG = "MyHelpBuyListFragment";
    /**
     * Time of the last successful load or row tap, which onLoad shows as the list's refresh time;
     * null until the first one.
     */
    private String lastRefreshTime = null;
    /**
     * Paging cursor holding the fid of the last item added by getData, sent as the page parameter;
     * empty on a fresh start.
     */
    private String pid = "";
    /**
     * Id of the user whose posts are listed, read from the fragment arguments and sent as the id
     * parameter, apart from the signed-in user_id sent as uid.
     */
    private String uid = "";
    /**
     * WeChat API handle, created and registered in onCreate and used by both share buttons.
     */
    private IWXAPI api;
    /**
     * The share dialog now open, kept so showItemDialog can dismiss an earlier one before building
     * a new one.
     */
    private Dialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handle is created and registered with the same app id before any share button can
        // call sendReq.
        api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // pid is restored here, in onCreateView and in onActivityCreated from the same bundle, so
        // the cursor saved by onSaveInstanceState is in place before the first request.
        if (savedInstanceState != null) {
            pid = savedInstanceState.getString("pid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pid = savedInstanceState.getString("pid");
        }
        View view = inflater.inflate(R.layout.help_buy_fragment, container, false);
        listView = (AbsListView) view.findViewById(R.id.fragment_xlist);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the cursor is saved here, so after recreation loading resumes from the saved fid.
        outState.putString("pid", pid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            pid = savedInstanceState.getString("pid");
        }
        // getArguments must be set by whoever creates the fragment; a missing uid key leaves uid
        // null.
        uid = getArguments().getString("uid");
        // The adapter and listener are attached before initListDate so the rows and refresh
        // callbacks exist when the first response arrives.
        adapter = new Adapter(getActivity());
        ((XListView) listView).setPullLoadEnable(true);
        ((XListView) listView).setAdapter(adapter);
        ((XListView) listView).setXListViewListener(this);
        initListDate(pid, uid);
    }

    /**
     * Caches the views of one help_buy_item row so recycled rows skip findViewById; ivThingPhotos
     * must hold exactly four views, photo1 to photo4 in order, since getView indexes 0 to 3.
     */
    private class Holder {
        public TextView tvName;
        public CircularImage ivPhoto;
        public TextView tvText;
        public TextView tvTime;
        public TextView tvCommentNumber;
        public TextView tvThingName;
        public TextView tvThingFrom;
        public ImageView ivGoodsIcon;
        public ImageView ivGoodsReference;
        public ImageView ivClear;
        public ArrayList<ImageView> ivThingPhotos = new ArrayList<>();
    }

    /**
     * id is used as a direct index into listData. Photo paths are split on commas and prefixed
     * with the image host, and images[0] becomes the shared thumbnail.
     */
    private void showItemDialog(long id) {
        final HelpBuy helpBuy = listData.get((int) id);
        final String[] images = helpBuy.getPhotoThingUrl().split(",");
        for (int i = 0; i < images.length; i++) {
            images[i] = "http://203.0.113.1:9999" + images[i];
        }
        // Dismissing any earlier dialog first keeps only one share dialog on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_me_list);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 80 percent of the screen, e.g. a 1080 px screen gives (int)(0.8 * 1080) = 864
        // px.
        lp.width = (int) (0.8 * Utils.getScreenWidth(getActivity()));

        Button shareFriend = (Button) dialog.findViewById(R.id.bt_share_friend);
        shareFriend.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                WXWebpageObject webpage = new WXWebpageObject();
                // The shared page points at the post's detail by fid; msg and helpBuy are final so
                // the worker thread below can still use them after onClick returns.
                webpage.webpageUrl = "http://api.shop.example/wap/detail/?id=" + helpBuy.getFid();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = getString(R.string.help_me);
                msg.description = helpBuy.getText();
                new Thread(new Runnable() {// 缩略图要联网下载，不能在主线程

                    @Override
                    public void run() {
                        // A fixed suffix is added to the first photo's address; if the download
                        // throws IOException, thumbData stays unset and the request is still sent
                        // without a thumbnail.
                        String url = images[0];
                        String newUrl = url + "!c50x50.jpg";
                        try {
                            Bitmap thumb = BitmapFactory.decodeStream(new URL(newUrl).openStream());
                            if (thumb == null) {// 地址给的不是图片
                                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            }
                            // Either image is scaled to 150 x 150 before being turned into bytes
                            // for thumbData.
                            thumb = Bitmap.createScaledBitmap(thumb, 150, 150, true);
                            msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // A unique transaction string tags the request, "webpage" followed by the
                        // current millisecond count.
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        // WXSceneSession sends to a single chat.
                        req.scene = SendMessageToWX.Req.WXSceneSession;

                        api.sendReq(req);
                    }
                }).start();
                // The dialog closes at once while the thread keeps loading and sending in the
                // background.
                dialog.dismiss();
            }
        });
        Button shareFriends = (Button) dialog.findViewById(R.id.bt_share_friends);
        shareFriends.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // Same flow as the chat button, but the post text becomes the title, no
                // description is set, and the request goes to the timeline scene.
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "http://api.shop.example/wap/detail/?id=" + helpBuy.getFid();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = helpBuy.getText();
                new Thread(new Runnable() {// 缩略图要联网下载，不能在主线程

                    @Override
                    public void run() {
                        String url = images[0];
                        String newUrl = url + "!c50x50.jpg";
                        try {
                            Bitmap thumb = BitmapFactory.decodeStream(new URL(newUrl).openStream());
                            if (thumb == null) {// 地址给的不是图片
                                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            }
                            thumb = Bitmap.createScaledBitmap(thumb, 150, 150, true);
                            msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                    }
                }).start();
                dialog.dismiss();
                dialog = null;
            }

        });
        Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // Cancel only closes the dialog; nothing is sent.
                dialog.dismiss();
                dialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Appends the current time in milliseconds to the type; a null type gives the digits alone,
     * e.g. "webpage" and 12345 give "webpage12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first load uses the current cursor, which is empty on a fresh start and the saved fid
     * after recreation.
     */
    private void initListDate(String pid, String uid) {
        getHelpList(pid, uid);
    }

    @Override
    public void onRefresh() {
        // Rows are cleared and the view updated before the request, so the list stays empty until
        // getData appends; an empty page string is sent instead of pid, the same value a fresh
        // start uses.
        listData.clear();
        adapter.notifyDataSetChanged();
        getHelpList("", uid);
    }

    @Override
    public void onLoadMore() {
        // Sends the fid of the last loaded item so the response continues after it; getData
        // appends rather than replaces.
        getHelpList(pid, uid);
    }

    /**
     * 停止xlistView
     */
    private void onLoad() {
        ((XListView) listView).stopRefresh();
        ((XListView) listView).stopLoadMore();
        ((XListView) listView).setRefreshTime(lastRefreshTime);
    }

    @Override
    protected View getView(final int position, View convertView) {
        // A new row is inflated and its Holder stored as the tag only when convertView is null;
        // otherwise the cached Holder of the recycled row is reused.
        Holder holder;
        if (convertView == null) {
            convertView = LinearLayout.inflate(getActivity(), R.layout.help_buy_item, null);
            holder = new Holder();
            holder.ivPhoto = (CircularImage) convertView.findViewById(R.id.iv_photo);
            holder.ivClear = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
            holder.tvCommentNumber = (TextView) convertView.findViewById(R.id.tv_comment_number);
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo1));
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo2));
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo3));
            holder.ivThingPhotos.add((ImageView) convertView.findViewById(R.id.iv_thing_photo4));
            holder.tvThingName = (TextView) convertView.findViewById(R.id.tv_thing_name);
            holder.tvThingFrom = (TextView) convertView.findViewById(R.id.tv_thing_from);
            holder.ivGoodsIcon = (ImageView) convertView.findViewById(R.id.iv_thing_photo0);
            holder.ivGoodsReference = (ImageView) convertView.findViewById(R.id.iv_goods_reference);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        HelpBuy model = listData.get(position);
        holder.tvName.setText(model.getNamePerson());
        holder.tvText.setText(model.getText());
        holder.tvTime.setText(model.getTime());
        // The count is followed by a fixed string resource, e.g. a comment value of 3 shows as 3
        // followed by that text.
        holder.tvCommentNumber.setText(model.getComment() + getString(R.string.help_buy_comment_number));
        Utils.loadImage("http://203.0.113.1:9999" + model.getPhotoUrl(), holder.ivPhoto);
        // The goods icon is always hidden in this list.
        holder.ivGoodsIcon.setVisibility(View.GONE);
        // The photo string is skipped when null, empty or the literal text null, which org.json
        // getString returns for a JSON null.
        if ((model.getPhotoThingUrl() != null) && !model.getPhotoThingUrl().equals("") && !model.getPhotoThingUrl().equals("null")) {
            final String[] images = model.getPhotoThingUrl().split(",");
            for (int i = 0; i < images.length; i++) {
                images[i] = "http://203.0.113.1:9999" + images[i];
            }
            // All four slots are hidden first because a recycled row keeps the visibility it had
            // for the post it showed before.
            for (int i = 0; i < 4; i++) {
                holder.ivThingPhotos.get(i).setVisibility(View.GONE);
            }
            // Only the first four paths get a slot, but a click passes the whole array to the
            // pager; e.g. "a,b" shows slots 0 and 1, keeps 2 and 3 hidden, and tapping slot 1
            // opens the pager at index 1 of two images.
            for (int i = 0; i < 4; i++) {
                if (i < images.length) {
                    holder.ivThingPhotos.get(i).setVisibility(View.VISIBLE);
                    Utils.loadImage(images[i], holder.ivThingPhotos.get(i));
                    // A final copy of i lets the listener capture this slot's index.
                    final int number = i;
                    holder.ivThingPhotos.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                            intent.putExtra("image_index", number);
                            intent.putExtra("images", images);
                            startActivity(intent);
                        }
                    });
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                holder.ivThingPhotos.get(i).setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Copies the list into an array of the same size, keeping order; an empty list gives a
     * zero-length array.
     */
    private String[] changeArray(ArrayList<String> photoList) {
        String[] photos = new String[photoList.size()];
        for (int i = 0; i < photoList.size(); i++) {
            photos[i] = photoList.get(i);
        }
        return photos;
    }

    @Override
    protected void onItemClick(AdapterView adapterView, View view, final int position, long id) {
        // position counts one row ahead of listData here, so the item is read at position - 1; the
        // refresh time is stamped before leaving.
        lastRefreshTime = DateUtil.getCurrentDateTime();
        Intent intent = new Intent(getActivity(), HelpBuyMessageActivity.class);
        intent.putExtra("from", 1);
        intent.putExtra("fid", listData.get(position - 1).getFid());
        intent.putExtra("helpBuy", listData.get(position - 1));
        Log.e(TAG, "name is " + listData.get(position - 1).getNamePerson());
        startActivity(intent);
        // onLoad stops the refresh and load-more indicators and shows the time set above.
        onLoad();
    }

    /**
     * fid is sent as the page cursor and uid as the listed user's id; the signed-in user id and
     * token come from preferences and default to empty strings.
     */
    private void getHelpList(String fid, String uid) {
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(getActivity(), "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(getActivity(), "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("page", fid);
            params.put("id", uid);
            Log.e(TAG, "UID IS " + uid);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(getActivity(), "https://api.shop.example/feed/ulist", params,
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
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                Log.e(TAG, "++++++++++++++++++++++" + content);
                                // Only code 1 counts as success; any other code leaves listData
                                // and the cursor unchanged.
                                if (1 == jsonObject.getInt("code")) {
                                    lastRefreshTime = DateUtil.getCurrentDateTime();
                                    JSONObject object = (JSONObject) jsonObject.get("data");
                                    // The data object must hold a list array, which getData
                                    // appends to listData.
                                    getData(object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            // On failure the indicators are stopped before onLoadFailed runs.
                            onLoad();
                            onLoadFailed();
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while building or sending the request land here.
            closeRequestDialog();
        }
    }

    /**
     * Appends every entry of the list array to listData and moves pid to each entry's fid, so
     * afterwards it holds the last one, e.g. fids 30, 29, 28 leave pid at 28. An empty list leaves
     * pid unchanged but still stops the indicators and refreshes the view.
     */
    private void getData(JSONObject object) {
        try {
            JSONArray list = object.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = (JSONObject) list.get(i);
                HelpBuy helpBuy = new HelpBuy();
                // These keys are required; a missing one throws JSONException, which ends the
                // loop, keeps entries added before it, and skips onLoad and notifyDataSetChanged.
                helpBuy.setNamePerson(jsonObject.getString("nickname"));
                helpBuy.setPhotoUrl(jsonObject.getString("icon"));
                helpBuy.setText(jsonObject.getString("content"));
                helpBuy.setPhotoThingUrl(jsonObject.getString("images"));
                helpBuy.setFid(jsonObject.getString("fid"));
                helpBuy.setComment(jsonObject.getString("comment"));
                helpBuy.setThankText(jsonObject.getString("remark"));
                helpBuy.setTime(jsonObject.getString("showtime"));
                JSONArray atArray = null;
                // atuser is optional: any failure reading it, such as a missing key or a non-array
                // value, leaves atArray null and the post gets no at-user list.
                try {
                    atArray = jsonObject.getJSONArray("atuser");
                } catch (Exception e) {

                }
                ArrayList<Friend> friends = new ArrayList<Friend>();
                if (atArray != null) {
                    Log.e(TAG, "" + friends.size());
                    Log.e(TAG, "" + atArray);
                    // Each at-user entry must carry uid and icon strings.
                    for (int j = 0; j < atArray.length(); j++) {
                        JSONObject atUser = (JSONObject) atArray.get(j);
                        Friend friend = new Friend();
                        friend.setUid(atUser.getString("uid"));
                        friend.setPhotoUrl(atUser.getString("icon"));
                        Log.e(TAG, friend.getPhotoUrl());
                        Log.e(TAG, friend.getUid());
                        friends.add(friend);
                    }
                    helpBuy.setAtUserList(friends);
                }
                listData.add(helpBuy);
                // The cursor moves only after the item has been added.
                pid = jsonObject.getString("fid");
            }
            Log.e(TAG, "++++++++++++++++++++++++++++++++++");
            onLoad();
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
