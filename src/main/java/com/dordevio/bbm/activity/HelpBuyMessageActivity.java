/*
 * Shows one help request with its poll, images and tagged friends above a paged list of comments,
 * and lets the user reply, vote and share the request to WeChat. onCreate reads the request id and
 * an optional ready-made HelpBuy from the intent. Without a HelpBuy, loadThemeData fetches the
 * request and setThemeMessage parses it before setViewDate fills the list header; with one, the
 * header is filled at once. Comments come from loadData and getReplyList, which share the page
 * cursor and the finished flag with the XListView refresh callbacks. Replies go through replyData,
 * and votes go through showVoteText and doVote.
 */
package com.dordevio.bbm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.HelpBuyMessageAdapter;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.model.VoteModel;
import com.dordevio.bbm.utils.DateUtil;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.ViewHelper;
import com.dordevio.bbm.utils.WxUtil;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.ClearEditText;
import com.dordevio.bbm.widget.LabelImageView;
import com.dordevio.bbm.widget.VoteView;
import com.dordevio.bbm.widget.XListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 求助详情及评论界面
 */
public class HelpBuyMessageActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Log tag used when loadData and loadThemeData print the raw server responses.
     */
    private static String TAG = "HelpBuyMessageActivity";

    /**
     * Base size for the share thumbnail, which is scaled to a third of it: 150 / 3 = 50 pixels
     * square.
     */
    private static final int THUMB_SIZE = 150;

    private ClearEditText etReplyContent = null;            //回复评论内容
    /**
     * 发送回复评论
     */
    private Button btReply = null;
    private XListView listView = null;                      //显示listView
    private HelpBuyMessageAdapter adapter = null;            //适配器
    private ArrayList<HelpBuy> arrayList = null;         //存放数据
    private ImageView ivBack;                               //返回
    private ImageView ivShare;                              ///分享
    private IWXAPI api;                                     //微信分享

    /**
     * Header views, looked up in initView from the inflated head layout and filled by setViewDate.
     */
    CircularImage ivPhoto;                          //用户头像
    TextView tvName;                                //用户名
    View voteLine;                                  //投票线
    TextView tvTime;                                //时间
    TextView tvHelpNumber;                          //评论数
    ImageView ivLevel;                              //等级
    ImageView ivHelper;                              //帮助图标
    TextView tvText;                                //内容
    LinearLayout layVoteTexts;                      //投票
    LinearLayout layImages;                               //图片
    LinearLayout layFriend;                         //被@的好友头像

    /**
     * Request id from the intent, sent as id or fid in every request and used to build the share
     * link.
     */
    private String fid = "";                                    //求助编号
    /**
     * The request shown in the header. It is either passed in the intent or built by
     * setThemeMessage, and a vote tap changes it in place.
     */
    private HelpBuy helpBuy;

    /**
     * Stamped on each successful comment response and shown by onLoad as the last refresh time.
     */
    private String lastRefreshTime = null;
    /**
     * False while a comment request is in flight. onRefresh and onLoadMore do nothing until onLoad
     * sets it back, so only one page request runs at a time.
     */
    private boolean finished = true;
    /**
     * Paging cursor. Empty means the first page; otherwise it holds the cid of the last comment
     * received. It survives activity recreation through onSaveInstanceState.
     */
    private String page = "";
    /**
     * Index into arrayList of the comment being answered, or -1 for a plain reply. replyData sends
     * that comment's author uid as at.
     */
    private int number = -1;
    private Context context;
    /**
     * A value of 1 makes a tap on the author photo or name open that user's profile. Any other
     * value makes the tap close this screen.
     */
    int from = 0;//状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners below can pass the activity as a Context.
        context = this;
        setContentView(R.layout.help_buy_message_activity);

        // WeChat API handle used by the share action. It is registered here, before any sendReq
        // call.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        fid = getIntent().getStringExtra("fid");
        helpBuy = (HelpBuy) getIntent().getSerializableExtra("helpBuy");
        from = getIntent().getIntExtra("from", 0);
        arrayList = new ArrayList<>();
        // Restores the cursor. getReplyList clears the list only when this field is empty, so with
        // a restored cursor the first response appends instead of replacing.
        if (savedInstanceState != null) {
            page = savedInstanceState.getString("page");
        }
        // The request is asynchronous, and its callbacks use listView and adapter. initView
        // creates both right after this call, so the response has to arrive after initView has
        // run.
        loadData("");
        // Without a passed request, the header stays blank until loadThemeData returns.
        if (helpBuy == null) {
            initView();
            loadThemeData();
        } else {
            initView();
            setViewDate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page", page);
    }

    private void initView() {
        etReplyContent = (ClearEditText) findViewById(R.id.et_reply_content);
        btReply = (Button) findViewById(R.id.bt_reply);

        etReplyContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text after trimming disables send and drops the reply target. Clearing the
                // box, by hand or after a successful send, therefore turns the next reply back
                // into a plain one.
                if (editable.toString().trim().isEmpty()) {
                    btReply.setEnabled(false);
                    number = -1;
                } else {
                    btReply.setEnabled(true);
                    // Fires only when the trimmed length is exactly 100. Lengths of 99 or 101 give
                    // no alert.
                    if (editable.toString().trim().length() == 100) {
                        alert(getString(R.string.only_100));
                    }
                }
            }
        });

        btReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that come too close together are ignored, so one press sends one reply.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (!etReplyContent.getText().toString().trim().isEmpty()) {
                    replyData(etReplyContent.getText().toString().trim(), "");
                    // Stays disabled until a failure path in replyData re-enables it or the text
                    // changes.
                    btReply.setEnabled(false);
                }
            }
        });

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ivShare = (ImageView) findViewById(R.id.iv_ok);

        listView = (XListView) findViewById(R.id.lv_list_help_buy_message);
        adapter = new HelpBuyMessageAdapter(this, R.layout.help_buy_message_item, arrayList);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Both pull gestures stay off until onLoad enables them after the first comment response.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 列表前有两个头部，点击头部或底部时不对应任何回复
                if (position - 2 < 0 || position - 2 >= arrayList.size()) {
                    return;
                }
                // Example: position 2 is the first comment, arrayList index 0. Setting the @ text
                // runs the watcher with non-empty text, so number is kept for replyData.
                number = position - 2;
                etReplyContent.setText("@" + arrayList.get(position - 2).getNamePerson() + " ");
            }
        });
        // Inflated with a null parent and added as a list header, so the request details scroll
        // together with the comments.
        View headView = LayoutInflater.from(context).inflate(R.layout.help_buy_message_head, null);
        listView.addHeaderView(headView);
        ivPhoto = (CircularImage) headView.findViewById(R.id.iv_person_photo);
        tvName = (TextView) headView.findViewById(R.id.tv_name);
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the name tap below: with from equal to 1 the author's profile
                // opens, but only once helpBuy is set.
                if (1 == from) {
                    if (helpBuy != null) FriendActivity.actionToFriendActivity(context, helpBuy.getUserId());
                } else {
                    finish();
                }
            }
        });
        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 == from) {
                    if (helpBuy != null) FriendActivity.actionToFriendActivity(context, helpBuy.getUserId());
                } else {
                    finish();
                }
            }
        });
        voteLine = headView.findViewById(R.id.vote_line);
        tvTime = (TextView) headView.findViewById(R.id.tv_time);
        tvHelpNumber = (TextView) headView.findViewById(R.id.tv_comment_number);
        ivLevel = (ImageView) headView.findViewById(R.id.iv_level);
        ivHelper = (ImageView) headView.findViewById(R.id.iv_helper);
        tvText = (TextView) headView.findViewById(R.id.tv_text);
        layVoteTexts = (LinearLayout) headView.findViewById(R.id.lay_vote_text);
        layImages = (LinearLayout) headView.findViewById(R.id.lay_image);
        layFriend = (LinearLayout) headView.findViewById(R.id.lay_friend_photos);
    }

    private String buildTransaction(final String type) {
        // Builds a per-request id from the type plus the current milliseconds, for example
        // "webpage" followed by the millisecond count. A null type gives the milliseconds alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void showCallPhotos(ArrayList<Friend> friends) {
        // Adds one 26 dp round avatar per friend, with a 4 dp gap before every avatar except the
        // first. Existing children are not removed, so each call adds to what is already there.
        for (int i = 0; i < friends.size(); i++) {
            layFriend.setVisibility(View.VISIBLE);
            CircularImage imageView = new CircularImage(context);
            layFriend.addView(imageView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            int width = ViewHelper.dip2px(context, 26);
            lp.width = width;
            lp.height = width;
            int left = ViewHelper.dip2px(context, 4);
            if (i == 0) {
                left = 0;
            }
            lp.setMargins(left, 0, 0, 0);
            imageView.setLayoutParams(lp);

            // Friend photo paths are relative and get the image server base put in front.
            Utils.loadImage("http://203.0.113.10:9999" + friends.get(i).getPhotoUrl(), imageView);
        }
    }

    /**
     * Fills the header from helpBuy, which must be non-null here. It runs from onCreate or after
     * loadThemeData has parsed the request.
     */
    private void setViewDate() {
        // A photo string of "" or the literal "null" means no photos. Otherwise it is a
        // comma-separated list of relative paths, so "a.jpg,b.jpg" gives two thumbnails.
        if (helpBuy.getPhotoThingUrl().isEmpty() || "null".equals(helpBuy.getPhotoThingUrl())) {
            layImages.setVisibility(View.GONE);
            layImages.removeAllViews();
        } else {
            images = helpBuy.getPhotoThingUrl().split(",");
            showImage(layImages, images);
        }

        // Products win: showLabelImage clears layImages and replaces any photos with product
        // images. Without products, the photos are drawn again from the same string.
        if (helpBuy.getGoodsModelList().size() > 0) {
            showLabelImage(layImages, helpBuy.getGoodsModelList());
        } else {
            if (helpBuy.getPhotoThingUrl().isEmpty() || "null".equals(helpBuy.getPhotoThingUrl())) {
                layImages.setVisibility(View.GONE);
                layImages.removeAllViews();
            } else {
                String[] images = helpBuy.getPhotoThingUrl().split(",");
                showImage(layImages, images);
            }
        }
        // The level is turned into a string, mapped through getLevel, and then mapped to a badge
        // drawable.
        ivLevel.setImageResource(Utils.getMyDrawable(Utils.getLevel(helpBuy.getLevel() + "")));

        // The helper badge shows for any non-empty helper value.
        if (helpBuy.getHelper().isEmpty()) {
            ivHelper.setVisibility(View.GONE);
        } else {
            ivHelper.setVisibility(View.VISIBLE);
        }

        tvName.setText(helpBuy.getNamePerson());
        Utils.loadImage("http://203.0.113.10:9999" + helpBuy.getPhotoUrl(), ivPhoto);
        tvText.setText(helpBuy.getText());
        tvTime.setText(helpBuy.getTime());
        tvHelpNumber.setText(helpBuy.getComment() + getString(R.string.help_buy_comment_number));
        // With no poll, no products and no photos, the text gets at least three lines so the
        // header keeps some height.
        if (helpBuy.getVoteModelArrayList().size() <= 0 && helpBuy.getGoodsModelList().size() <= 0 && (helpBuy.getPhotoThingUrl().isEmpty() || "null".equals(helpBuy.getPhotoThingUrl()))) {
            tvText.setMinLines(3);
        }

        // The poll rows always show. Percentages appear only in the cases chosen in showVoteText.
        if (helpBuy.getVoteModelArrayList().size() > 0) {
            voteLine.setVisibility(View.VISIBLE);
            showVoteText(layVoteTexts, helpBuy.getVoted(), helpBuy.getVoteModelArrayList());
        } else {
            layVoteTexts.setVisibility(View.GONE);
            layVoteTexts.removeAllViews();
        }
        // The share listener is attached here, so the share icon does nothing until the request
        // data has been shown.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRequestDialog(getString(R.string.share_we_chat_wait));
                // Runs on a worker thread because the thumbnail image may be downloaded over the
                // network.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = "http://share.service.example/wap/detail/?id=" + fid;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = helpBuy.getText();
                        String url = getUrl(helpBuy);
                        try {
                            Bitmap bmp = null;
                            // An empty string from getUrl means the request has no image, so the
                            // app logo is used instead.
                            if (url.equals("")) {
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            } else {
                                InputStream in = new URL(url).openStream();
                                bmp = BitmapFactory.decodeStream(in);
                                in.close();
                            }
                            // Covers a stream that does not decode into an image, which also falls
                            // back to the logo.
                            if (bmp == null) {
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            }
                            Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE / 3, THUMB_SIZE / 3, true);
                            msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        // The timeline scene posts the link to the user's Moments feed rather than
                        // to a single chat.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        // The wait dialog is closed before the request is handed to WeChat.
                        closeRequestDialog();
                        api.sendReq(req);
                    }
                }).start();
            }
        });
        if (helpBuy.getAtUserList().size() > 0) {
            layFriend.setVisibility(View.VISIBLE);
            showCallPhotos(helpBuy.getAtUserList());
        }
    }

    /**
     * Chooses the share image in this order: the first product's image used as stored with no
     * prefix, as showLabelImage also uses it; otherwise the first photo path with the image server
     * base in front; otherwise "".
     */
    private String getUrl(HelpBuy helpBuy) {
        String url = "";
        if (helpBuy.getGoodsModelList().size() > 0) {
            GoodsModel good = helpBuy.getGoodsModelList().get(0);
            url = good.getImage();
        } else {
            if (helpBuy.getPhotoThingUrl().isEmpty() || "null".equals(helpBuy.getPhotoThingUrl())) {
                url = "";
            } else {
                String[] images = helpBuy.getPhotoThingUrl().split(",");
                url = "http://203.0.113.10:9999" + images[0];
            }
        }
        return url;
    }

    /**
     * 加载数据
     */
    private void loadData(String page) {
        // Marks a load as in flight. onLoad clears the flag on every response path.
        finished = false;
        String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("id", fid);
            // An empty value asks for the first page. Otherwise it carries the cid of the last
            // comment already received.
            params.put("page", page);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.service.example/feed/comments", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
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
                        lastRefreshTime = DateUtil.getCurrentDateTime();
                        // Only a code of 1 counts as success. Any other code ends the load and
                        // turns off pull-up loading.
                        if (1 == jsonObject.getInt("code")) {
                            JSONArray array = (JSONArray) jsonObject.get("list");
                            getReplyList(array);
                            // onLoad turns load-more back on, so the short-page check has to come
                            // after it or it would be undone.
                            onLoad();
                            // A page with fewer than 10 comments is treated as the last one. For
                            // example, 7 entries turn pull-up loading off.
                            if (array.length() < 10) {
                                listView.setPullLoadEnable(false);
                            }
                        } else {
                            onLoad();
                            listView.setPullLoadEnable(false);
                        }
                    } catch (JSONException e) {
                        // A parse failure still calls onLoad, so finished is reset and the user
                        // can try again.
                        onLoad();
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A network failure also calls onLoad, so paging can be retried.
                    onLoad();
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }

    }

    private void getReplyList(JSONArray array) {
        // Checks the field, not the argument that loadData received. Refresh sets the field to ""
        // first so the list is replaced, while load more appends.
        if (page.isEmpty()) {
            arrayList.clear();
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                // Each entry becomes a HelpBuy used as a comment row. A missing key throws
                // JSONException, which stops the rest of the page and skips notifyDataSetChanged,
                // but rows already added stay in the list.
                JSONObject jsonObject = (JSONObject) array.get(i);
                HelpBuy helpBuy = new HelpBuy();
                helpBuy.setText(jsonObject.getString("content"));
                helpBuy.setNamePerson(jsonObject.getString("nickname"));
                helpBuy.setTime(jsonObject.getString("showtime"));
                helpBuy.setPhotoUrl(jsonObject.getString("icon"));
                helpBuy.setFid(jsonObject.getString("cid"));
                helpBuy.setUserId(jsonObject.getString("uid"));
                helpBuy.setHelper(jsonObject.getString("helper"));
                helpBuy.setLevel(jsonObject.getString("level"));
                // The cursor moves to each entry's cid in turn, so after the loop it holds the cid
                // of the last entry.
                page = jsonObject.getString("cid");
                arrayList.add(helpBuy);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a reply to the request. The send button always passes "" for imagePath.
     */
    private void replyData(final String replyText, String imagePath) {
        String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("fid", fid);
            params.put("images", imagePath);
            params.put("content", replyText);
            // Adds the uid of the tapped comment's author so the reply is addressed to them. With
            // number at -1, no at is sent.
            if (number >= 0) {
                params.put("at", arrayList.get(number).getUserId());
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.service.example/feed/repply", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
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
                        if (1 == jsonObject.getInt("code")) {
                            // On success the list is not reloaded from the server. A local row
                            // built from the stored nickname, icon and level is put at the top,
                            // with the time shown as "now".
                            HelpBuy reply = new HelpBuy();
                            reply.setText(replyText);
                            reply.setNamePerson(PreferencesUtils.getStringPreference(HelpBuyMessageActivity.this, "nickname", ""));
                            reply.setTime(getString(R.string.now));
                            reply.setPhotoUrl(PreferencesUtils.getStringPreference(context, "icon", ""));
                            reply.setHelper("");
                            reply.setLevel(PreferencesManger.getLevel(context));
                            arrayList.add(0, reply);
                            // Clearing the box runs the watcher, which disables send and resets
                            // number to -1.
                            etReplyContent.setText("");
                            ViewHelper.closeKeyboard(HelpBuyMessageActivity.this);
                            adapter.notifyDataSetChanged();

                        } else {
                            // A rejected reply re-enables send so the same text can be sent again.
                            btReply.setEnabled(true);
                            alert(getString(R.string.no_sent_ok));
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    alert(getString(R.string.net_error));
                    btReply.setEnabled(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            btReply.setEnabled(true);
            closeRequestDialog();
        }

    }

    @Override
    public void onRefresh() {
        // Refresh resets the cursor so the first page replaces the list. Load more stays off until
        // onLoad runs.
        if (true == finished) {
            page = "";
            loadData(page);
            listView.setPullLoadEnable(false);
        }
    }

    @Override
    public void onLoadMore() {
        // Continues from the current cursor. Refresh stays off until the response arrives.
        if (true == finished) {
            loadData(page);
            listView.setPullRefreshEnable(false);
        }
    }

    /**
     * 停止加载更多
     */
    private void onLoad() {
        // Runs on every comment response path: it re-enables both gestures, stops their spinners
        // and shows the refresh time. loadData may turn load-more off again right after.
        finished = true;
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(lastRefreshTime);
    }

    /**
     * 加载话题详情
     */
    private void loadThemeData() {
        // Fetches the request details, used only when the intent carried no HelpBuy.
        String tokens = PreferencesUtils.getStringPreference(this, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(this, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("id", fid);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(this, "https://api.service.example/feed/main", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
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
                        Log.e(TAG, content);
                        // Only a code of 1 fills the header. Other codes leave it blank and show
                        // no alert.
                        if (1 == jsonObject.getInt("code")) {
                            setThemeMessage(jsonObject.getJSONObject("data"));
                            // setThemeMessage always assigns helpBuy, so setViewDate gets an
                            // object even if parsing stopped partway.
                            setViewDate();
                        }
                    } catch (JSONException e) {
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e) {
            alert(e.getMessage());
            closeRequestDialog();
        }

    }

    /**
     * 解析Json数据
     */
    private void setThemeMessage(JSONObject jsonObject) {
        // A new object is assigned before parsing starts. If a required field is missing, the
        // setters after it do not run, but helpBuy still holds the fields set before it.
        helpBuy = new HelpBuy();
        try {
            helpBuy.setNamePerson(jsonObject.getString("nickname"));
            helpBuy.setPhotoUrl(jsonObject.getString("icon"));
            helpBuy.setText(jsonObject.getString("content"));
            helpBuy.setPhotoThingUrl(jsonObject.getString("images"));
            helpBuy.setFid(jsonObject.getString("fid"));
            helpBuy.setComment(jsonObject.getString("comment"));
            helpBuy.setThankText(jsonObject.getString("remark"));
            helpBuy.setUserId(jsonObject.getString("uid"));
            helpBuy.setHelper(jsonObject.getString("helper"));
            helpBuy.setLevel(jsonObject.getString("level"));
            helpBuy.setTime(jsonObject.getString("showtime"));
            helpBuy.setVoted(jsonObject.getString("isvoted"));
            // Products and votes each have their own try, so a missing or malformed array is
            // logged and skipped while parsing of the rest goes on.
            try {
                JSONArray goodsJson = jsonObject.getJSONArray("products");
                ArrayList<GoodsModel> goodsModels = new ArrayList<>();
                for (int j = 0; j < goodsJson.length(); j++) {
                    JSONObject product = (JSONObject) goodsJson.get(j);
                    GoodsModel goodsModel = new GoodsModel();
                    goodsModel.setId(product.getString("pid"));
                    goodsModel.setUrl(product.getString("url"));
                    goodsModel.setPrice(product.getString("price"));
                    goodsModel.setImage(product.getString("imgurl"));
                    goodsModel.setText(product.getString("title"));
                    goodsModels.add(goodsModel);
                }
                helpBuy.setGoodsModelList(goodsModels);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray votes = jsonObject.getJSONArray("votes");
                ArrayList<VoteModel> voteModels = new ArrayList<>();
                for (int j = 0; j < votes.length(); j++) {
                    JSONObject vote = (JSONObject) votes.get(j);
                    VoteModel voteModel = new VoteModel();
                    voteModel.setId(vote.getString("vid"));
                    voteModel.setFid(vote.getString("fid"));
                    voteModel.setTitle(vote.getString("value"));
                    // The vote count arrives as a string. A non-numeric value throws here, and the
                    // surrounding catch then drops the whole vote list.
                    voteModel.setNumber(Integer.parseInt(vote.getString("ding")));
                    voteModel.setUid(vote.getString("uid"));
                    voteModels.add(voteModel);
                }
                helpBuy.setVoteModelArrayList(voteModels);
            } catch (Exception e) {
                e.printStackTrace();

            }
            // atuser is optional. When it is absent or unreadable, atArray stays null and
            // setAtUserList is not called.
            JSONArray atArray = null;
            try {
                atArray = jsonObject.getJSONArray("atuser");
            } catch (Exception e) {
            }

            ArrayList<Friend> friends = new ArrayList<>();
            if (atArray != null) {
                for (int j = 0; j < atArray.length(); j++) {
                    JSONObject atUser = (JSONObject) atArray.get(j);
                    Friend friend = new Friend();
                    friend.setUid(atUser.getString("uid"));
                    friend.setPhotoUrl(atUser.getString("icon"));
                    friends.add(friend);
                }
                helpBuy.setAtUserList(friends);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the given photo paths as thumbnails in layImage, replacing any existing children.
     */
    private void showImage(LinearLayout layImage, final String[] images) {
        layImage.removeAllViews();
        layImage.setVisibility(View.VISIBLE);
        final ArrayList<ImageView> voteImageViews = new ArrayList<ImageView>();
        for (int i = 0; i < images.length; i++) {
            final ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layImage.addView(imageView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // A single photo is shown at 270 x 150 dp. Two or more photos are 100 dp squares, and
            // each one after the first has a 4 dp left margin.
            if (images.length == 1) {
                int height = ViewHelper.dip2px(context, 150.0F);//宽高
                int width = ViewHelper.dip2px(context, 270.0F);
                lp.height = height;
                lp.width = width;
            } else {
                int width = ViewHelper.dip2px(context, 100.0F);
                lp.width = width;
                lp.height = width;
            }
            int left = ViewHelper.dip2px(context, 4);//左边边距
            if (i == 0) {
                left = 0;
            }
            lp.setMargins(left, 0, 0, 0);
            imageView.setLayoutParams(lp);
            voteImageViews.add(imageView);

            Utils.loadImage("http://203.0.113.10:9999" + images[i], imageView);
            // Copies the loop index for the listener, so each thumbnail opens the viewer at its
            // own image. For example, the third thumbnail sends image_index 2 together with the
            // full path array.
            final int number = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HelpBuyMessageActivity.this.context, ImagePagerActivity.class);
                    intent.putExtra("image_index", number);
                    intent.putExtra("images", images);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Lays out product images with the same size rules as showImage. Each image carries a product
     * badge, and a tap opens that product's detail screen.
     */
    private void showLabelImage(LinearLayout layImage, final ArrayList<GoodsModel> goodsModels) {
        String[] images = new String[goodsModels.size()];
        for (int i = 0; i < goodsModels.size(); i++) {
            images[i] = goodsModels.get(i).getImage();
        }
        layImage.removeAllViews();
        layImage.setVisibility(View.VISIBLE);
        final ArrayList<LabelImageView> voteImageViews = new ArrayList<LabelImageView>();
        for (int i = 0; i < images.length; i++) {
            final LabelImageView imageView = new LabelImageView(context);
            imageView.getImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
            layImage.addView(imageView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            if (images.length == 1) {
                int height = ViewHelper.dip2px(context, 150.0F);
                int width = ViewHelper.dip2px(context, 270.0F);
                lp.height = height;
                lp.width = width;
            } else {
                int width = ViewHelper.dip2px(context, 100.0F);
                lp.width = width;
                lp.height = width;
            }
            int left = ViewHelper.dip2px(context, 4);
            if (i == 0) {
                left = 0;
            }
            lp.setMargins(left, 0, 0, 0);
            imageView.setLayoutParams(lp);
            voteImageViews.add(imageView);

            // Product image URLs are used as given, with no server base in front.
            Utils.loadImage(images[i], imageView.getImage());
            imageView.setLabel(R.drawable.goods_use_icon);
            final int number = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsMessageActivity.actionToGoodsMessageActivity(context, goodsModels.get(number));
                }
            });
        }
    }

    /**
     * Filled by setViewDate from the photo string.
     */
    String[] images;

    /**
     * Builds one VoteView per option inside layVote. A tap on the poll area opens
     * VoteResultActivity for this request.
     */
    private void showVoteText(LinearLayout layVote, final String isVoted, final ArrayList<VoteModel> voteModels) {
        layVote.removeAllViews();
        layVote.setVisibility(View.VISIBLE);
        layVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VoteResultActivity.class);
                intent.putExtra("fid", helpBuy.getFid());
                startActivity(intent);
            }
        });
        final ArrayList<VoteView> voteViews = new ArrayList<VoteView>();
        ArrayList<Integer> numbers = new ArrayList<Integer>();
        // Percentages are computed only when results should show: the user has already voted
        // ("1"), or the current user id matches the uid on the first option. In every other case
        // numbers stays empty and is never read.
        if ("1".equals(isVoted)) {
            numbers = getNumbers(voteModels);
        }
        String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        if (user_id.equals(voteModels.get(0).getUid())) {
            numbers = getNumbers(voteModels);
        }
        for (int i = 0; i < voteModels.size(); i++) {
            final VoteView voteView = new VoteView(context);
            voteView.setTitle(voteModels.get(i).getTitle());
            // Each option row is given the full display width and a fixed height of 44 dp.
            voteView.setWidth(ViewHelper.getDisplayMetrics(context).widthPixels);

            layVote.addView(voteView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) voteView.getLayoutParams();
            int height = ViewHelper.dip2px(context, 44.0F);
            lp.height = height;
            voteView.setLayoutParams(lp);
            final int number = i;
            voteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Optimistic update: the count is raised and voted is set before the server is
                    // told. For example, counts 2 and 1 with a tap on the second become 2 and 2,
                    // which shows 50 and 50.
                    helpBuy.getVoteModelArrayList().get(number).setNumber(helpBuy.getVoteModelArrayList().get(number).getNumber() + 1);
                    helpBuy.setVoted("1");
                    ArrayList<Integer> numbers = getNumbers(helpBuy.getVoteModelArrayList());
                    // voteViews is complete by the time any tap happens, so every bar is redrawn
                    // and locked, which allows one vote per visit.
                    for (int i = 0; i < voteViews.size(); i++) {
                        voteViews.get(i).show(getVoteColor(i), numbers.get(i));
                        voteViews.get(i).setClickable(false);
                    }
                    // The server call comes after the UI has changed, and doVote does not act on
                    // its result.
                    doVote(helpBuy.getVoteModelArrayList().get(number).getFid(), helpBuy.getVoteModelArrayList().get(number).getId());
                    // Passes the updated request to the main list screen, if it still exists, so
                    // its row shows the vote too.
                    Activity activity = AppApplication.getInstance().getMainListActivity();
                    if (activity != null) {
                        ((MainListActivity) activity).changeHelpBuyMessage(helpBuy);
                    }
                }
            });


            if ("1".equals(isVoted)) {
                voteView.setShow(getVoteColor(i), numbers.get(i));
                voteView.setClickable(false);
            }
            if (user_id.equals(voteModels.get(0).getUid())) {
                voteView.setShow(getVoteColor(i), numbers.get(i));
                voteView.setClickable(false);
            }
            voteViews.add(voteView);
        }
    }

    /**
     * 按投票选项序号取颜色
     */
    private int getVoteColor(int number) {
        // Gives colours for the first four options. An index of 4 or more gets 0.
        int color = 0;
        switch (number) {
            case 0:
                color = R.color.voteColor1;
                break;
            case 1:
                color = R.color.voteColor2;
                break;
            case 2:
                color = R.color.voteColor3;
                break;
            case 3:
                color = R.color.voteColor4;
                break;
        }
        return color;
    }

    /**
     * Returns an integer percentage for each option, with the fraction cut off. Counts 3 and 1
     * give a sum of 4 and results 75 and 25. Three options with one vote each give 33 each,
     * totalling 99. A zero sum gives all zeros instead of dividing by zero.
     */
    private ArrayList<Integer> getNumbers(ArrayList<VoteModel> voteModels) {
        ArrayList<Integer> numbers = new ArrayList<Integer>(voteModels.size());
        int sum = 0;
        for (int i = 0; i < voteModels.size(); i++) {
            sum += voteModels.get(i).getNumber();
        }
        for (int i = 0; i < voteModels.size(); i++) {
            if (sum == 0) {
                numbers.add(0);
            } else {
                numbers.add(voteModels.get(i).getNumber() * 100 / sum);
            }
        }
        return numbers;
    }

    /**
     * @param fid 投票回复信息编号
     * @param id  投票选项编号
     */
    private void doVote(String fid, String id) {
        String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("fid", fid);
            params.put("id", id);
            AsyncHttpClient client = new AsyncHttpClient();
            // Sent as a GET, unlike the other requests here, which use POST.
            client.get(context, "https://api.service.example/feed/voted", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        // The code is parsed but not used, because the UI was already updated when
                        // the tap happened.
                        new JSONObject(content).getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Failures are ignored, so the locally raised count stays on screen.
                @Override
                public void onFailure(Throwable error, String content) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            closeRequestDialog();
        }
    }

}
