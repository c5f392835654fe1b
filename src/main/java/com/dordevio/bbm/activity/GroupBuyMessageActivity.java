/*
 * Shows one group-buy post with a header (author, images, first product, joined persons) above a
 * paged comment list, and sends the user's actions on it to the server. onCreate wires the views
 * and calls loadHuddle; parseHuddle turns the huddle JSON into groupBuy and the shared comments
 * list, then calls bindData to fill the header. onLoadMore asks for the next page using the last
 * comment's id as the cursor, and appendComments adds the results to the same list. The static
 * helpers take the activity as a parameter and read or write its package-visible fields (huddleId,
 * replyIndex, comments, groupBuy, the buttons). Every request carries the stored uid and token.
 */
package com.dordevio.bbm.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.adapter.CommentAdapter;
import com.dordevio.bbm.utils.AccountUtils;
import com.dordevio.bbm.utils.ApiClient;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.utils.DensityUtils;
import com.dordevio.bbm.utils.LogUtils;
import com.dordevio.bbm.utils.ShareDialog;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.GroupBuy;
import com.dordevio.bbm.model.GroupBuyPerson;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.ClearEditText;
import com.dordevio.bbm.widget.XListView;
import com.dordevio.bbm.widget.wheelWidget.OnWheelChangedListener;
import com.dordevio.bbm.widget.wheelWidget.WheelView;
import com.dordevio.bbm.widget.wheelWidget.adapters.ArrayWheelAdapter;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener for pull-to-refresh and load-more, and the wheel listener for
 * the number dialog. Most helpers are static and take the activity explicitly, so the listener and
 * callback classes can reach its state through that parameter.
 */
public class GroupBuyMessageActivity extends BaseActivity implements XListView.IXListViewListener, OnWheelChangedListener {

    /**
     * Set to the activity itself as the first step of onCreate, because initPopup and the header
     * inflation both need it.
     */
    Context context;
    static String TAG = "GroupBuyMessageActivity";
    PopupWindow popupWindow;
    ClearEditText commentEdit = null;
    Button sendButton = null;
    XListView listView = null;
    CommentAdapter adapter = null;
    /**
     * Holds HelpBuy items. The same instance is handed to CommentAdapter, so it is only cleared
     * and appended to, never replaced, and every change is followed by notifyDataSetChanged.
     */
    ArrayList comments = null;
    ShareDialog shareDialog;

    /**
     * Overwritten in onCreate by the "fid" extra, and sent as "fid" in the load, reply, signup and
     * load-more requests.
     */
    String huddleId = "";
    String lastRefreshTime = null;

    /**
     * Written to the saved state under the key "page".
     */
    private String pageState = "";

    /**
     * When zero or more, sendReply adds the user id of the comment at this position as "at"; -1
     * means the reply goes to the post itself.
     */
    int replyIndex = -1;    // 回复的索引
    int fromType = 0;

    private boolean loadingMore = true;

    private ImageView backButton;
    private TextView atCountText;
    private ImageView atIcon;
    private TextView commentEntry;
    private ImageView shareButton;

    private CircularImage avatarImage;
    private TextView nameText;
    private ImageView levelIcon;
    private TextView timeText;
    private TextView commentCountText;
    private ImageView moreButton;
    private LinearLayout helperLayout;
    private TextView helperText;
    private TextView contentText;
    private LinearLayout imageContainer;
    /**
     * A new instance is built on every parseHuddle, and bindData reads it, so bindData must not
     * run before the first successful parse.
     */
    GroupBuy groupBuy;
    private LinearLayout personsContainer;
    ImageView signupButton;
    private LinearLayout goodsLayout;
    private ImageView goodsImage;
    private TextView priceText;
    private TextView goodsNameText;
    private TextView goodsCommentText;
    IWXAPI wxApi;
    /**
     * At most one dialog is kept; showNumberDialog dismisses any earlier one before building a new
     * one.
     */
    Dialog numberDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_group_buy_msg);

        // The app id is registered right after the IWXAPI instance is created, before anything can
        // share through it.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // getStringExtra returns null when the intent has no "fid" extra, and that null would then
        // be sent as the post id.
        huddleId = getIntent().getStringExtra("fid");
        Log.e(TAG, "fid is " + huddleId);

        fromType = getIntent().getIntExtra("from", 0);

        // The list must exist before CommentAdapter is built below, because the adapter keeps this
        // reference.
        comments = new ArrayList();
        initPopup();

        atIcon = (ImageView) findViewById(R.id.ivAt);
        atCountText = (TextView) findViewById(R.id.textAtCount);
        atCountText.setOnClickListener(new AtClickListener(this));

        commentEdit = (ClearEditText) findViewById(R.id.etComment);
        sendButton = (Button) findViewById(R.id.buttonSend);

        commentEdit.addTextChangedListener(new CommentTextWatcher(this));
        sendButton.setOnClickListener(new SendClickListener(this));

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new BackClickListener(this));

        shareButton = (ImageView) findViewById(R.id.ivShare);

        listView = (XListView) findViewById(R.id.lstView);
        adapter = new CommentAdapter(this, comments);
        listView.setXListViewListener(this);
        // Both pull gestures stay off until data arrives, so load-more cannot run against an empty
        // list.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setOnItemClickListener(new ItemClickListener(this));
        shareDialog = new ShareDialog(context, getString(R.string.ToCircleFriend), getString(R.string.NoSignContent), getString(R.string.ToTalkFriend));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));

        // The header is inflated with no parent and added before setAdapter at the end of
        // onCreate.
        View header = LayoutInflater.from(context).inflate(R.layout.group_buy_header, null);
        listView.addHeaderView(header);

        commentEntry = (TextView) header.findViewById(R.id.tvComment);
        commentEntry.setOnClickListener(new CommentEntryListener(this));

        avatarImage = (CircularImage) header.findViewById(R.id.ivAvatar);
        nameText = (TextView) header.findViewById(R.id.tvName);

        avatarImage.setOnClickListener(new AvatarClickListener(this));
        nameText.setOnClickListener(new NameClickListener(this));
        timeText = (TextView) header.findViewById(R.id.tvTime);
        commentCountText = (TextView) header.findViewById(R.id.tvCommentCount);
        levelIcon = (ImageView) header.findViewById(R.id.ivLevel);
        moreButton = (ImageView) header.findViewById(R.id.ivMore);
        moreButton.setOnClickListener(new MoreClickListener(this));
        helperLayout = (LinearLayout) header.findViewById(R.id.ll_helper);
        helperText = (TextView) header.findViewById(R.id.tvHelper);
        contentText = (TextView) header.findViewById(R.id.tvContent);
        imageContainer = (LinearLayout) header.findViewById(R.id.ll_images);
        personsContainer = (LinearLayout) header.findViewById(R.id.ll_persons);
        signupButton = (ImageView) header.findViewById(R.id.btn_signup);

        goodsImage = (ImageView) header.findViewById(R.id.ivGoods);
        goodsNameText = (TextView) header.findViewById(R.id.tvGoodsName);
        priceText = (TextView) header.findViewById(R.id.tvPrice);
        goodsCommentText = (TextView) header.findViewById(R.id.tvGoodsCommentCount);
        goodsLayout = (LinearLayout) header.findViewById(R.id.ll_goods);

        listView.setAdapter(adapter);

        // Only starts the request; the header views keep their layout defaults until the response
        // is parsed.
        loadHuddle();

    }

    /**
     * Picks the first product image if there is one. Otherwise it takes the first comma-separated
     * photo path prefixed with the image host, else it returns an empty string. Example: with no
     * goods and photos "/a.jpg,/b.jpg" the result is the host plus "/a.jpg". The literal string
     * "null" counts as no photos.
     */
    static String getCommentImage(HelpBuy buy) {
        return buy.getGoodsModelList().size() > 0 ? ((GoodsModel) buy.getGoodsModelList().get(0)).getImage()
                : !buy.getPhotoThingUrl().isEmpty() && !"null".equals(buy.getPhotoThingUrl())
                ? "http://203.0.113.10:9999" + buy.getPhotoThingUrl().split(",")[0] : "";
    }

    /**
     * Sends a report of type "3" for the given post with a loading indicator. If building the
     * request throws, the message is shown as a toast and the indicator is dismissed.
     */
    static void complain(GroupBuyMessageActivity activity, String fid) {
        try {
            RequestParams params = new RequestParams();
            params.put("uid", AccountUtils.getUid(activity.context));
            params.put("token", AccountUtils.getToken(activity.context));
            params.put("fid", fid);
            params.put("type", "3");
            HttpHelper helper = new HttpHelper();
            helper.requestWithLoading(activity, "https://api.app.example/other/complain", params, new ComplainCallback(activity));
        } catch (Exception e) {
            activity.showToast(e.getMessage());
            activity.dismissLoading();
        }
    }

    /**
     * Unlike the other requests here, this one goes through ApiClient with a relative path and has
     * no try/catch. The list position is passed to DeleteCommentCallback together with the
     * activity.
     */
    static void deleteComment(GroupBuyMessageActivity activity, String id, int position) {
        RequestParams params = new RequestParams();
        params.put("uid", AccountUtils.getUid(activity.context));
        params.put("token", AccountUtils.getToken(activity.context));
        params.put("id", id);
        LogUtils.debug(GroupBuyMessageActivity.TAG, AccountUtils.getUid(activity.context) + " " + id);
        ApiClient.request(true, "/comment/delete", params, new DeleteCommentCallback(activity, position));
    }

    /**
     * replyIndex must be a valid position in comments. An out-of-range value throws inside the
     * try, and the catch then re-enables the send button and dismisses loading instead of sending.
     */
    static void sendReply(GroupBuyMessageActivity activity, String content, String images) {
        try {
            RequestParams params = new RequestParams();
            params.put("uid", AccountUtils.getUid(activity.context));
            params.put("token", AccountUtils.getToken(activity.context));
            params.put("fid", activity.huddleId);
            params.put("images", images);
            params.put("content", content);
            if (activity.replyIndex >= 0) {
                params.put("at", ((HelpBuy) activity.comments.get(activity.replyIndex)).getUserId());
            }
            HttpHelper helper = new HttpHelper();
            helper.requestWithLoading(activity, "https://api.app.example/huddle/reply", params, new ReplyCallback(activity, content));
        } catch (Exception e) {
            e.printStackTrace();
            // Re-enabled so that a failure while building the request does not leave the button
            // unusable.
            activity.sendButton.setEnabled(true);
            activity.dismissLoading();
        }
    }

    /**
     * Static bridge to the private showPersons, for callers that only hold the activity.
     */
    static void displayPersons(GroupBuyMessageActivity activity, ArrayList persons) {
        activity.showPersons(persons);
    }

    /**
     * The post fields and its "user" object are required: a missing key throws into the outer
     * catch, which leaves groupBuy partly filled and skips comments and bindData. Products, joins
     * and comments each have their own try, so a bad entry there only affects that section.
     */
    static void parseHuddle(GroupBuyMessageActivity activity, JSONObject object) {
        // Declared at method level but used only as the comment loop index. Comments parsed before
        // a failing entry stay in the list.
        int i = 0;
        activity.groupBuy = new GroupBuy();
        try {
            activity.groupBuy.setFid(object.getString("fid"));
            activity.groupBuy.setComment(object.getString("baotuan_count"));
            activity.groupBuy.setPhotoThingUrl(object.getString("images"));
            activity.groupBuy.setText(object.getString("content"));
            activity.groupBuy.setTime(object.getString("showtime"));
            activity.groupBuy.setState(object.getString("state"));
            activity.groupBuy.setAtPersonNumber(object.getInt("atcount"));
            JSONObject user = object.getJSONObject("user");
            activity.groupBuy.setNamePerson(user.getString("nickname"));
            activity.groupBuy.setPhotoUrl(user.getString("icon"));
            activity.groupBuy.setLevel(user.getString("level"));
            activity.groupBuy.setUserId(user.getString("user_id"));
            activity.groupBuy.setHelper(user.getString("helper"));
            // If "products" is missing or any entry lacks a key, setGoodsModelList is never called
            // for this load.
            try {
                JSONArray products = object.getJSONArray("products");
                ArrayList goodsList = new ArrayList();
                for (int j = 0; j < products.length(); j++) {
                    JSONObject product = (JSONObject) products.get(j);
                    GoodsModel goods = new GoodsModel();
                    goods.setId(product.getString("pid"));
                    goods.setUrl(product.getString("url"));
                    goods.setPrice(product.getString("price"));
                    goods.setImage(product.getString("imgurl"));
                    goods.setText(product.getString("title"));
                    goods.setCommentNumber(product.getString("quantity"));
                    goodsList.add(goods);
                }
                activity.groupBuy.setGoodsModelList(goodsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray joins = object.getJSONArray("join");
                ArrayList persons = new ArrayList();
                for (int j = 0; j < joins.length(); j++) {
                    JSONObject join = (JSONObject) joins.get(j);
                    GroupBuyPerson person = new GroupBuyPerson();
                    person.setCount(join.getInt("count"));
                    // org.json's getString returns the text "null" for a JSON null, so entries
                    // without a user are skipped. Their "count" has already been read but is
                    // dropped.
                    if (!join.getString("user").equals("null")) {
                        JSONObject joinUser = join.getJSONObject("user");
                        person.setName(joinUser.getString("nickname"));
                        person.setUid(joinUser.getString("user_id"));
                        person.setPhotoUrl(joinUser.getString("icon"));
                        persons.add(person);
                    }
                }
                activity.groupBuy.setPersons(persons);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared only after the post fields parsed, so a refresh replaces the list, while a
            // failure in the header fields leaves the old comments in place.
            activity.comments.clear();
            try {
                JSONArray commentArray = object.getJSONArray("comments");
                for (; i < commentArray.length(); i++) {
                    JSONObject comment = (JSONObject) commentArray.get(i);
                    HelpBuy buy = new HelpBuy();
                    buy.setFid(comment.getString("cid"));
                    buy.setText(comment.getString("content"));
                    buy.setTime(comment.getString("showtime"));
                    JSONObject commentUser = comment.getJSONObject("user");
                    buy.setUserId(commentUser.getString("user_id"));
                    buy.setLevel(commentUser.getString("level"));
                    buy.setPhotoUrl(commentUser.getString("icon"));
                    buy.setNamePerson(commentUser.getString("nickname"));
                    buy.setHelper(commentUser.getString("helper"));
                    activity.comments.add(buy);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Pull-to-load is enabled only when exactly 19 comments came back. Example: 19 turns
            // it on; 18 or 20 turn it off.
            if (activity.comments.size() == 19) {
                activity.listView.setPullLoadEnable(true);
            } else {
                activity.listView.setPullLoadEnable(false);
            }
            activity.bindData();
            activity.adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static bridge to the private finishRefresh.
     */
    static void completeRefresh(GroupBuyMessageActivity activity, boolean enableLoadMore) {
        activity.finishRefresh(enableLoadMore);
    }

    /**
     * Rebuilds the whole header from groupBuy. It runs after every full load and also after each
     * appended page, so every dynamic view is cleared before it is recreated.
     */
    final void bindData() {
        // The share link is built from the post's fid, with the post text as its description.
        shareDialog.setWebpage("http://share.service.example/wap/huddle/?id=" + groupBuy.getFid(), groupBuy.getText());
        // The @ icon and count are shown only when the count is positive.
        if (groupBuy.getAtPersonNumber() > 0) {
            atCountText.setText(String.valueOf(groupBuy.getAtPersonNumber()));
            atIcon.setVisibility(View.VISIBLE);
            atCountText.setVisibility(View.VISIBLE);

        }
        // The literal "null" is handled like an empty string, meaning the post has no photos.
        if (!groupBuy.getPhotoThingUrl().isEmpty() && !"null".equals(groupBuy.getPhotoThingUrl())) {
            String[] urls = groupBuy.getPhotoThingUrl().split(",");

            // Cleared first so repeated bindData calls do not stack duplicate images.
            imageContainer.removeAllViews();
            imageContainer.setVisibility(View.VISIBLE);

            ArrayList<ImageView> images = new ArrayList<ImageView>();
            for (int i = 0; i < urls.length; i++) {

                ImageView imageView = new ImageView(context);
                images.add(imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageContainer.addView(imageView);
                // addView must come first: it gives the new view default LinearLayout params, and
                // before that getLayoutParams would return null.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // A single image gets 200×150 dp; two or more get 100×100 dp each, and every image
                // after the first gets a 4 dp left margin.
                if (urls.length == 1) {
                    layoutParams.height = DensityUtils.dip2px(context, 150);
                    layoutParams.width = DensityUtils.dip2px(context, 200);
                } else {
                    layoutParams.height = DensityUtils.dip2px(context, 100);
                    layoutParams.width = DensityUtils.dip2px(context, 100);

                }
                layoutParams.setMargins(i == 0 ? 0 : DensityUtils.dip2px(context, 4), 0, 0, 0);
                imageView.setLayoutParams(layoutParams);
                // Stored paths are relative, so each one is prefixed with the image host.
                AppUtils.loadImage("http://203.0.113.10:9999" + urls[i], imageView);

                // Each listener receives its own index and the full path array, so a click knows
                // which image it was and what the others are.
                imageView.setOnClickListener(new ImageClickListener(this, i, urls));

            }

        } else {
            imageContainer.setVisibility(View.GONE);
            imageContainer.removeAllViews();
        }

        // An empty helper string gives the normal level icon. Otherwise the helper label, a green
        // background and the helper variant of the level icon are used.
        if (groupBuy.getHelper().isEmpty()) {
            levelIcon.setImageResource(AppUtils.getLevelIcon(AppUtils.parseLevel(groupBuy.getLevel())));

        } else {
            helperText.setText(groupBuy.getHelper());
            helperLayout.setBackgroundResource(R.drawable.rect_to_left_green);
            levelIcon.setImageResource(AppUtils.getHelperLevelIcon(AppUtils.parseLevel(groupBuy.getLevel())));
        }

        nameText.setText(groupBuy.getNamePerson());

        AppUtils.loadImage("http://203.0.113.10:9999" + groupBuy.getPhotoUrl(), avatarImage);
        contentText.setText(groupBuy.getText());
        timeText.setText(groupBuy.getTime());
        commentCountText.setText(groupBuy.getComment() + getString(R.string.comment_more));

        // The author cannot sign up for their own post. The listener below is attached even when
        // the button is hidden.
        if(groupBuy.getUserId().equals(AccountUtils.getUid(context))){
            signupButton.setVisibility(View.GONE);
        }
        signupButton.setOnClickListener(new SignupClickListener(this));

        // With no votes, no goods and no photos, the text is given at least three lines so the
        // header keeps some height.
        if(groupBuy.getVoteModelArrayList().size() <= 0 && groupBuy.getGoodsModelList().size() <= 0
                && (groupBuy.getPhotoThingUrl().isEmpty() || "null".equals(groupBuy.getPhotoThingUrl()))) {
            contentText.setMinLines(3);
        }

        // Only the first product is shown, even when the post lists several.
        if (!groupBuy.getGoodsModelList().isEmpty()) {

            GoodsModel goods = (GoodsModel) groupBuy.getGoodsModelList().get(0);
            goodsLayout.setVisibility(View.VISIBLE);
            goodsLayout.setOnClickListener(new GoodsClickListener(this, goods));
            AppUtils.loadImage(((GoodsModel) groupBuy.getGoodsModelList().get(0)).getImage(), goodsImage);
            priceText.setText(goods.getPrice() + getString(R.string.price_yuan));
            goodsNameText.setText(goods.getText());
            goodsCommentText.setText(goods.getCommentNumber() + getString(R.string.comment));

        }

        shareButton.setOnClickListener(new NumberDialogListener(this));

        // showPersons runs only for a non-empty list.
        if (!(groupBuy.getPersons().size() <= 0)) {
            Log.e(TAG, String.valueOf(groupBuy.getPersons().size()));
            showPersons(groupBuy.getPersons());
        }

    }

    /**
     * For each person it builds a 30 dp avatar with a 14 dp count badge in the bottom-right
     * corner, and hides signup if the current user is already in the list.
     */
    private void showPersons(ArrayList persons) {

        // The probe carries only the current uid, so contains matches only if GroupBuyPerson's
        // equals compares by that field.
        GroupBuyPerson me = new GroupBuyPerson();
        me.setUid(AccountUtils.getUid(context));
        if (persons.contains(me)) {
            signupButton.setVisibility(View.GONE);
        }

        // Cleared so a reload does not append a second row of avatars.
        personsContainer.removeAllViews();
        for (int i = 0; i < persons.size(); i++) {

            RelativeLayout layout = new RelativeLayout(context);
            personsContainer.addView(layout);
            // Same rule as for images: the params exist only after addView, and because the parent
            // is a LinearLayout they are LinearLayout params.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.height = layoutParams.width = DensityUtils.dip2px(context, 30);
            layoutParams.setMargins(i == 0 ? 0 : DensityUtils.dip2px(context, 4), 0, 0, 0);

            CircularImage imageView = new CircularImage(context);

            layout.addView(imageView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(params);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            AppUtils.loadImage("http://203.0.113.10:9999" + ((GroupBuyPerson) persons.get(i)).getPhotoUrl(), imageView);

            TextView numberText = new TextView(context);
            // The badge is added after the avatar so the RelativeLayout draws it on top, and it is
            // pinned to the bottom-right corner.
            layout.addView(numberText);
            RelativeLayout.LayoutParams numberParams = (RelativeLayout.LayoutParams) numberText.getLayoutParams();
            numberParams.width = DensityUtils.dip2px(context, 14);
            numberParams.height = DensityUtils.dip2px(context, 14);
            numberParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            numberParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            numberText.setLayoutParams(numberParams);
            numberText.setBackgroundResource(R.drawable.circle_gray);
            numberText.setText(String.valueOf(((GroupBuyPerson) persons.get(i)).getCount()));
            numberText.setTextColor(Color.WHITE);
            // The single-argument setTextSize takes scaled pixels.
            numberText.setTextSize(8);
            numberText.setGravity(Gravity.CENTER);

        }

    }

    /**
     * Sends the chosen count as a string, without a loading indicator. If building the request
     * throws, the signup button is re-enabled.
     */
    static void signup(GroupBuyMessageActivity activity, int count) {
        try {
            RequestParams params = new RequestParams();
            params.put("uid", AccountUtils.getUid(activity.context));
            params.put("token", AccountUtils.getToken(activity.context));
            params.put("fid", activity.huddleId);
            params.put("count", String.valueOf(count));
            HttpHelper helper = new HttpHelper();
            helper.request(activity, "https://api.app.example/huddle/signup", params, new SignupCallback(activity, count));
        } catch (Exception e) {
            activity.signupButton.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Appends one page from the "data" array. A malformed entry stops the loop, but the entries
     * before it stay. Pull-to-load settings are left untouched; the header is rebuilt and the
     * adapter is notified either way.
     */
    static void appendComments(GroupBuyMessageActivity activity, JSONObject object) {
        try {
            JSONArray data = object.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject comment = (JSONObject) data.get(i);
                HelpBuy buy = new HelpBuy();
                buy.setFid(comment.getString("cid"));
                buy.setText(comment.getString("content"));
                buy.setTime(comment.getString("showtime"));
                JSONObject user = comment.getJSONObject("user");
                buy.setUserId(user.getString("user_id"));
                buy.setLevel(user.getString("level"));
                buy.setPhotoUrl(user.getString("icon"));
                buy.setNamePerson(user.getString("nickname"));
                buy.setHelper(user.getString("helper"));
                activity.comments.add(buy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.bindData();
        activity.adapter.notifyDataSetChanged();
    }

    /**
     * Appends the current epoch milliseconds, so "photo_" becomes "photo_" followed by a 13-digit
     * number.
     */
    static String appendTimestamp(String text) {
        return text + System.currentTimeMillis();
    }

    /**
     * Used both on creation and on pull-to-refresh. If building the request throws,
     * finishRefresh(true) turns both pull gestures back on.
     */
    private void loadHuddle() {
        try {
            RequestParams params = new RequestParams();
            params.put("uid", AccountUtils.getUid(context));
            params.put("token", AccountUtils.getToken(context));
            params.put("fid", huddleId);
            Log.e(TAG, huddleId);
            HttpHelper helper = new HttpHelper();
            helper.request(this, "https://api.app.example/huddle/gethuddle", params, new HuddleCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
            finishRefresh(true);
        }
    }

    /**
     * Stops both indicators, always re-enables pull-to-refresh, sets load-more from the flag and
     * shows lastRefreshTime as the refresh label.
     */
    private void finishRefresh(boolean enableLoadMore) {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(enableLoadMore);
        listView.setRefreshTime(lastRefreshTime);
    }

    /**
     * Each direct child of the inflated menu gets a PopupItemClickListener with its position, so
     * the order of children in layout_faca decides which action each row triggers.
     */
    private void initPopup() {
        LinearLayout moreLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_faca, null);
        popupWindow = new PopupWindow(moreLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A background drawable is set because PopupWindow on older platform levels dismisses on
        // outside touch or back only when it has one.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Log.e("ddd", String.valueOf(moreLayout.getChildCount()));
        for (int i = 0; i < moreLayout.getChildCount(); i++) {
            Log.e("aaa", String.valueOf(i));
            moreLayout.getChildAt(i).setOnClickListener(new PopupItemClickListener(this, i));
        }
    }

    /**
     * The dialog is sized to 80% of the screen width. The wheel position p shows the text p+1, so
     * position 0 is "1" and position 98 is "99". Seven rows are visible, and the wheel wraps from
     * 99 back to 1.
     */
    static void showNumberDialog(GroupBuyMessageActivity activity) {
        if (activity.numberDialog != null) {
            activity.numberDialog.dismiss();
            activity.numberDialog = null;
        }
        activity.numberDialog = new Dialog(activity.context, R.style.dialog);
        activity.numberDialog.setCancelable(true);
        activity.numberDialog.setCanceledOnTouchOutside(true);
        activity.numberDialog.setContentView(R.layout.group_buy_number_dialog);
        activity.numberDialog.getWindow().getAttributes().width = (int) (0.8 * AppUtils.getScreenWidth(activity.context));
        // 可选数量 1 到 99
        String[] numbers = new String[99];
        for (int i = 0; i < 99; i++) {
            numbers[i] = String.valueOf(i + 1);
        }
        WheelView wheel = (WheelView) activity.numberDialog.findViewById(R.id.wheel_number);
        wheel.setViewAdapter(new ArrayWheelAdapter(activity, numbers));
        // The activity is registered as the changing listener, but its onChanged is empty; the
        // value is read by NumberConfirmListener from the wheel itself.
        wheel.addChangingListener(activity);
        wheel.setVisibleItems(7);
        wheel.setCyclic(true);
        ((TextView) activity.numberDialog.findViewById(R.id.tv_number_ok)).setOnClickListener(new NumberConfirmListener(activity, wheel));
        activity.numberDialog.show();
    }

    @Override
    public void onLoadMore() {
        // Paging needs more than one comment. With zero or one, the load indicator stops,
        // load-more turns off and only pull-to-refresh comes back on.
        if (comments.size() > 1) {

            // Both pulls are turned off while the request runs, so a second load cannot start on
            // top of it.
            listView.setPullRefreshEnable(false);
            listView.setPullLoadEnable(false);

            // The last comment's id (stored through setFid from "cid") is sent as "index", the
            // cursor for the next page.
            HelpBuy last = (HelpBuy) comments.get(comments.size() - 1);
            String index = last.getFid();

            loadingMore = false;
            try {
                RequestParams params = new RequestParams();
                params.put("uid", AccountUtils.getUid(context));
                params.put("token", AccountUtils.getToken(context));
                params.put("fid", huddleId);
                params.put("index", index);
                HttpHelper helper = new HttpHelper();
                helper.request(this, "https://api.app.example/huddle/getmorecomments", params, new LoadMoreCallback(this));
            } catch (Exception e) {
                e.printStackTrace();
                finishRefresh(true);
            }

        } else {
            listView.stopLoadMore();
            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(true);
        }
    }

    @Override
    public void onRefresh() {
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        loadHuddle();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page", pageState);

    }

    /**
     * Shows the menu at the bottom of the window holding v and dims the activity to half opacity.
     * Because focusable and input mode are changed after showAtLocation, update() is needed to
     * apply them to the window already shown.
     */
    public void showPop(View v) {
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);

        popupWindow.setOnDismissListener(new PopupDismissListener(this));
        popupWindow.update();
        popupWindow.isShowing();
    }

    // 更多：弹出菜单 layout_faca
    static class MoreClickListener implements View.OnClickListener {
        private final GroupBuyMessageActivity activity;

        MoreClickListener(GroupBuyMessageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showPop(v);
        }
    }

    // 弹出菜单第 index 项：0 分享，1 举报，其余取消
    static class PopupItemClickListener implements View.OnClickListener {
        private final GroupBuyMessageActivity activity;
        private final int index;

        PopupItemClickListener(GroupBuyMessageActivity activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            activity.popupWindow.dismiss();
            if (index == 0) {
                activity.shareDialog.show();
            } else if (index == 1) {
                complain(activity, activity.huddleId);
            }
        }
    }

}
