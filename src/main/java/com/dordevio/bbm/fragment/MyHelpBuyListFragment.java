/*
 * Shows one user's list of help-buy posts, fetched page by page from the feed service and drawn as
 * rows with avatar, text, photo or product thumbnails and an optional vote block. getHelpList
 * sends the request with pid as the page cursor, getData parses the reply into listData, and
 * onLoad re-enables pulling; the finished flag keeps a second request from starting while one is
 * in flight. Long-pressing a row opens a share/delete dialog in the personal-center mode (sort 0),
 * or a shield dialog for users whose stored gid is "1". Voting updates the local counts at once
 * and then reports the choice to the server.
 */
package com.dordevio.bbm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.GoodsMessageActivity;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.ImagePagerActivity;
import com.dordevio.bbm.activity.VoteResultActivity;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.model.VoteModel;
import com.dordevio.bbm.utils.DateUtil;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.ViewHelper;
import com.dordevio.bbm.utils.WxUtil;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.LabelImageView;
import com.dordevio.bbm.widget.VoteView;
import com.dordevio.bbm.widget.XListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req;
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
 * Rows come from the inherited listData and are built by getView; this class also receives the
 * pull-to-refresh and load-more callbacks of the XListView.
 */
public class MyHelpBuyListFragment extends AdapterFragment<HelpBuy> implements XListView.IXListViewListener {
    private final String TAG = "MyHelpBuyListFragment";

    /**
     * Static, so every instance shares the activity from the most recent onAttach; getView, the
     * image helpers, the vote code and the shield requests all use it to inflate views and start
     * activities.
     */
    private static Activity context;

    /**
     * Set to the current time on each successful list response and passed to the list header by
     * onLoad.
     */
    private String lastRefreshTime = null;

    /**
     * Paging cursor: holds the fid of the last row received. It is sent as the "page" parameter,
     * and an empty value means the next response replaces the list instead of appending to it.
     */
    private String pid = "";
    private String uid = "";//要看的访客的id
    /**
     * Read from the fragment arguments; 0 enables the share/delete long-press in getView, and any
     * other value leaves only the shield long-press.
     */
    private int sort = -1;

    private Dialog dialog = null;

    private IWXAPI api;// 微信分享

    /**
     * An off-screen TextView that getView fills with each post's text so it can read the resulting
     * line count.
     */
    private TextView tvUse;

    /**
     * Set by the delete button before the request, then used by the success handler to remove the
     * same row.
     */
    private int deleteIndex = -1;// 要删除的条目位置

    /**
     * False from the start of a list request until onLoad runs, so onRefresh and onLoadMore do
     * nothing while a request is pending.
     */
    private boolean finished = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored in the static field so that code running without getActivity, such as row
        // listeners, still has a context.
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the parent setup, creates the share API handle and registers the app id with it;
        // both share buttons in showItemDialog send through this handle.
        super.onCreate(savedInstanceState);
        // init weixin api
        api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
        // 将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores the paging cursor when the view is recreated, so a later load-more continues
        // from the last row instead of starting over.
        if (savedInstanceState != null)
            pid = savedInstanceState.getString("pid");
        View view = inflater.inflate(R.layout.help_buy_fragment, container,
                false);
        // Assigns the inherited listView field, which the rest of the class casts to XListView.
        listView = (AbsListView) view.findViewById(R.id.fragment_xlist);
        tvUse = (TextView) view.findViewById(R.id.tv_use);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            pid = savedInstanceState.getString("pid");
        // Arguments are required here; getArguments() returning null would throw before the list
        // is set up.
        uid = getArguments().getString("uid");
        sort = getArguments().getInt("sort");// 如果是0是个人中心，否则其他
        // Pulling is turned off until onLoad runs after the first response, so the user cannot
        // trigger a second request before the first page arrives.
        adapter = new Adapter(getActivity());
        ((XListView) listView).setPullLoadEnable(false);
        ((XListView) listView).setPullRefreshEnable(false);
        ((XListView) listView).setAdapter(adapter);
        ((XListView) listView).setXListViewListener(this);

        // Starts the first load; with an empty pid, getData clears the list before adding rows.
        initListDate(pid, uid);
    }

    @Override
    protected void onItemClick(AdapterView adapterView, View view,
                               int position, long id) {
    }

    /**
     * 弹出分享/删除的dialog
     */
    private void showItemDialog(final long id) {
        // id is the list position passed from getView, so it indexes listData directly.
        final HelpBuy helpBuy = listData.get((int) id);
        String[] images = helpBuy.getPhotoThingUrl().split(",");
        for (int i = 0; i < images.length; i++) {
            images[i] = "http://203.0.113.1:9999" + images[i];
        }

        // Only one dialog is kept in the shared field; any open one is closed first so that the
        // buttons below act on the new instance.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_me_list);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog width is set to 80% of the screen width, e.g. 864 px on a 1080 px screen.
        int width = (int) (Utils.getScreenWidth(getActivity()) * 0.8);
        lp.width = width;
        Button shareFriend = (Button) dialog
                .findViewById(R.id.bt_share_friend);
        // Share to a single chat: builds a web-page message with the post text as its description
        // and a thumbnail taken from getUrl.
        shareFriend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thumbnail may be downloaded with URL.openStream, which Android does not
                // allow on the main thread, so the whole message is built and sent on a new
                // thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = "http://wap.helpbuy-share.example/wap/detail/?id=" + helpBuy.getFid();
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.description = helpBuy.getText();

                        // An empty url means the post has neither products nor photos, so the app
                        // logo is used instead.
                        String url = getUrl(helpBuy);
                        try {
                            Bitmap thumb;
                            if (url.equals("")) {
                                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            } else {
                                thumb = BitmapFactory.decodeStream(new URL(url).openStream());
                            }
                            // decodeStream returns null when the downloaded bytes are not an
                            // image, so this falls back to the logo as well.
                            if (thumb == null) {// 地址给的不是图片
                                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            }
                            // The bitmap is scaled to 50x50 before it is converted to bytes for
                            // thumbData.
                            msg.thumbData = WxUtil.bmpToByteArray(
                                    Bitmap.createScaledBitmap(thumb, 50, 50,
                                            true), true);
                        } catch (IOException e) {
                            // On a download error, thumbData stays unset and the request below is
                            // still sent without a thumbnail.
                            e.printStackTrace();
                        }

                        // buildTransaction makes each request's transaction id unique; the scene
                        // constant picks a single chat as the target.
                        Req req = new Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                    }
                }).start();
                // The dialog closes at once while the thread carries on; the thread only needs
                // helpBuy, which it captured before the dialog closed.
                dialog.dismiss();
                dialog = null;
            }
        });
        Button shareFriends = (Button) dialog
                .findViewById(R.id.bt_share_friends);
        shareFriends.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = "http://wap.helpbuy-share.example/wap/detail/?id=" + helpBuy.getFid();
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        // Same flow as the chat share, but the text goes into the title and the
                        // scene below targets the timeline.
                        msg.title = helpBuy.getText();

                        String url = getUrl(helpBuy);
                        try {
                            Bitmap thumb;
                            if (url.equals("")) {
                                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            } else {
                                thumb = BitmapFactory.decodeStream(new URL(url).openStream());
                            }
                            if (thumb == null) {// 地址给的不是图片
                                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.bbm_log);
                            }
                            msg.thumbData = WxUtil.bmpToByteArray(
                                    Bitmap.createScaledBitmap(thumb, 50, 50,
                                            true), true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Req req = new Req();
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
        Button btDelete = (Button) dialog.findViewById(R.id.bt_delete);
        btDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field because the request callback runs later and has to know which
                // row to remove.
                deleteIndex = (int) id;
                deleteList(helpBuy.getFid());
                dialog.dismiss();
            }
        });
        Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
            }
        });
        // Shown with the width set above; the cancel button also clears the field, so the next
        // call starts with no dialog to close.
        dialog.show();
    }

    /**
     * Picks the share thumbnail: the first product image if there are products, otherwise the
     * first photo path with the server host prefixed, otherwise an empty string.
     */
    private String getUrl(HelpBuy helpBuy) {
        String photoUrl;
        if (helpBuy.getGoodsModelList().size() > 0) {
            photoUrl = helpBuy.getGoodsModelList().get(0).getImage();
        } else {
            // The server may send the literal text "null" for no images, so it is treated the same
            // as an empty string.
            if (helpBuy.getPhotoThingUrl().isEmpty() || "null".equals(helpBuy.getPhotoThingUrl())) {
                photoUrl = "";
            } else {
                // images holds comma-separated relative paths, e.g. "/a.jpg,/b.jpg" gives "/a.jpg"
                // as the first.
                String[] images = helpBuy.getPhotoThingUrl().split(",");
                photoUrl = "http://203.0.113.1:9999" + images[0];
            }
        }

        return photoUrl;
    }

    /**
     * Removes the row at that position and redraws; the index must still point to the same row as
     * when the delete was requested.
     */
    private void deleteItem(int number) {
        listData.remove(number);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the type followed by the current time in milliseconds, or the bare time when type is
     * null, so two shares at different moments get different ids.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
    }

    /**
     * Thin wrapper: pid is the page cursor and id the user whose posts are listed.
     */
    private void initListDate(String pid, String id) {
        getHelpList(pid, id);
    }

    /**
     * Pull-to-refresh resets the cursor so getData clears the list and loads from the first page
     * again; it is ignored while a request is pending.
     */
    @Override
    public void onRefresh() {
        if (true == finished) {
            pid = "";
            getHelpList("", uid);
        }
    }

    /**
     * Continues from the fid of the last row received; ignored while a request is pending.
     */
    @Override
    public void onLoadMore() {
        if (true == finished) {
            getHelpList(pid, uid);
        }
    }

    /**
     * Runs after every list response, whether success, server error, bad JSON or network failure,
     * so the list never stays locked: it re-enables pulling, sets finished, and stops the header
     * and footer spinners.
     */
    private void onLoad() {
        ((XListView) listView).setPullLoadEnable(true);
        ((XListView) listView).setPullRefreshEnable(true);

        finished = true;

        ((XListView) listView).stopRefresh();
        ((XListView) listView).stopLoadMore();
        ((XListView) listView).setRefreshTime(lastRefreshTime);
    }

    /**
     * Builds one row; recycled views reuse the Holder stored in their tag, and every visible part
     * is reset for the new post because the recycled row may still show the previous one.
     */
    @Override
    protected View getView(final int position, View convertView) {
        Holder holder = new Holder();
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.main_list_item_layout, null);
            holder.ivPhoto = (CircularImage) convertView.findViewById(R.id.iv_person_photo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvHelpNumber = (TextView) convertView.findViewById(R.id.tv_comment_number);
            holder.ivLevel = (ImageView) convertView.findViewById(R.id.iv_level);
            holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
            holder.layVoteTexts = (LinearLayout) convertView.findViewById(R.id.lay_vote_text);
            holder.layImages = (LinearLayout) convertView.findViewById(R.id.lay_image);
            holder.line = convertView.findViewById(R.id.vote_line);
            holder.ivShield = (ImageView) convertView.findViewById(R.id.iv_shield);

            holder.ivHelper = (ImageView) convertView.findViewById(R.id.iv_helper);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Photos take priority over products: products are shown only when the images field is
        // empty or "null", and the image area is emptied and hidden when there are neither.
        HelpBuy model = listData.get(position);

        if (model.getPhotoThingUrl().isEmpty() || "null".equals(model.getPhotoThingUrl())) {
            if (model.getGoodsModelList().size() > 0) {
                showLabelImage(position, holder.layImages, model.getGoodsModelList());
            } else {
                holder.layImages.setVisibility(View.GONE);
                holder.layImages.removeAllViews();
            }
        } else {
            // Comma-separated photo paths; showImage adds the server host to each.
            String[] images = model.getPhotoThingUrl().split(",");
            showImage(position, holder.layImages, images);
        }

        // The helper icon shows whenever the helper field is not empty.
        if (model.getHelper().isEmpty()) {
            holder.ivHelper.setVisibility(View.GONE);
        } else {
            holder.ivHelper.setVisibility(View.VISIBLE);
        }

        holder.ivLevel.setImageResource(Utils.getMyDrawable(Utils.getLevel(model.getLevel())));
        holder.tvName.setText(model.getNamePerson());
        // The avatar path is relative, so the server host is prefixed before loading.
        Utils.loadImage("http://203.0.113.1:9999" + model.getPhotoUrl(), holder.ivPhoto); // 头像
        holder.tvText.setText(model.getText());

        // 用隐藏的TextView测量文字行数
        tvUse.setText(model.getText());
        int lines = tvUse.getLineCount();
        holder.tvText.setMaxLines(5);
        // Short text-only posts are padded to a fixed three lines; otherwise the real count is
        // used, capped at five. Example: 2 lines with no votes, products or photos gives 3; 4
        // lines gives 4; 7 lines gives 5.
        if (lines < 3 && model.getVoteModelArrayList().size() <= 0 && model.getGoodsModelList().size() <= 0 && (model.getPhotoThingUrl().isEmpty() || "null".equals(model.getPhotoThingUrl()))) {
            holder.tvText.setLines(3);
        } else {
            holder.tvText.setLines(lines);
            if (5 < lines) {
                holder.tvText.setLines(5);
            }
        }

        holder.tvTime.setText(model.getTime());
        // Shows the comment count followed by a localized suffix string.
        holder.tvHelpNumber.setText(model.getComment() + getString(R.string.help_buy_comment_number));

        // State "-2" marks a shielded post; doShield sets the same value after a successful
        // request.
        if ("-2".equals(model.getState())) {
            holder.ivShield.setVisibility(View.VISIBLE);
        } else {
            holder.ivShield.setVisibility(View.GONE);
        }

        // The vote block and its divider are shown only when the post has options; otherwise any
        // views from a recycled row are removed.
        if (model.getVoteModelArrayList().size() > 0) {
            holder.line.setVisibility(View.VISIBLE);
            showVoteText(position, holder.layVoteTexts, model.getVoted(), model.getVoteModelArrayList());
        } else {
            holder.line.setVisibility(View.GONE);
            holder.layVoteTexts.setVisibility(View.GONE);
            holder.layVoteTexts.removeAllViews();
        }
        convertView.setBackgroundResource(R.drawable.help_buy_bg_x);

        // A tap opens the detail screen with the whole post and its fid; from is set to 2 for this
        // list.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HelpBuyMessageActivity.class);
                intent.putExtra("from", 2);
                intent.putExtra("fid", listData.get(position).getFid());
                intent.putExtra("helpBuy", listData.get(position));
                startActivity(intent);
            }
        });

        final ImageView ivShield = holder.ivShield;
        // Users whose stored gid is "1" can shield the post; returning true consumes the long
        // press, and others get false so nothing happens.
        convertView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean flag = false;
                String vip = PreferencesUtils.getStringPreference(context, "gid", "0");
                if ("1".equals(vip)) {
                    showShieldDialog(position, ivShield);
                    flag = true;
                }
                return flag;
            }
        });


        // A view holds one long-click listener, so in personal-center mode this one replaces the
        // shield listener set just above, and a long press opens the share/delete dialog instead.
        if (sort == 0) {//个人中心
            convertView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showItemDialog(position);
                    return true;
                }
            });
        }

        return convertView;
    }

    /**
     * 获取消息
     */
    private void getHelpList(String fid, String id) {
        // Cleared before the request so pull callbacks are ignored until onLoad sets it again.
        finished = false;
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(getActivity(), "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(getActivity(), "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            // The cursor is sent as "page"; an empty string asks for the first page.
            params.put("page", fid);
            params.put("id", id);
            AsyncHttpClient client = new AsyncHttpClient();
            // Every outcome of this request leads to onLoad, so pulling is always re-enabled; only
            // the response code 1 adds rows.
            client.get(getActivity(), "https://api.helpbuy.example/feed/ulist", params, new AsyncHttpResponseHandler() {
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
                        int code = jsonObject.getInt("code");
                        // Code 1 is the only success value; the time is recorded first so onLoad
                        // can show it in the header.
                        if (1 == code) {
                            lastRefreshTime = DateUtil.getCurrentDateTime();
                            JSONObject object = (JSONObject) jsonObject.get("data");
                            getData(object);
                            onLoad();
                        } else {
                            closeRequestDialog();
                            onLoad();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is handled like a failure: the list is unlocked and no
                        // rows change.
                        onLoad();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    onLoad();
                }
            });
        } catch (Exception e) {
            // Only reached if building the request throws; onLoad is not called here.
            closeRequestDialog();
        }
    }

    /**
     * 删除
     */
    private void deleteList(String fid) {
        // Asks the server to delete the post with this fid; the row is removed locally only when
        // the reply has code 1.
        try {
            RequestParams params = new RequestParams();
            String tokens = PreferencesUtils.getStringPreference(getActivity(), "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(getActivity(), "user_id", "");
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("id", fid);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(getActivity(), "https://api.helpbuy.example/feed/delete", params, new AsyncHttpResponseHandler() {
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
                        int code = jsonObject.getInt("code");
                        // Removes the row stored in deleteIndex by the dialog's delete button.
                        if (1 == code) {
                            deleteItem(deleteIndex);
                            closeRequestDialog();
                        } else {
                            closeRequestDialog();
                        }
                    } catch (JSONException e) {
                        closeRequestDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                }
            });
        } catch (Exception e) {
            closeRequestDialog();
        }
    }

    /**
     * Parses one page: the list is cleared first when pid is empty, then each entry becomes a
     * HelpBuy appended to listData, and pid moves to the fid of the last entry.
     */
    private void getData(JSONObject object) {// 如果是刷新就先清空数据
        if (pid == null || pid.isEmpty()) {
            listData.clear();
            adapter.notifyDataSetChanged();
        }
        try {
            JSONArray list = object.getJSONArray("list");
            // An empty page returns without changing pid, so the next load-more asks for the same
            // page again.
            if (list.length() == 0) {
                return;
            }

            JSONObject jsonObject = null;
            // A missing required field in an entry throws JSONException, which ends the loop;
            // entries already added stay, but the final notify below is skipped.
            for (int i = 0; i < list.length(); i++) {
                jsonObject = (JSONObject) list.get(i);
                HelpBuy helpBuy = new HelpBuy();
                helpBuy.setNamePerson(jsonObject.getString("nickname"));
                helpBuy.setPhotoUrl(jsonObject.getString("icon"));
                helpBuy.setText(jsonObject.getString("content"));
                helpBuy.setPhotoThingUrl(jsonObject.getString("images"));
                helpBuy.setFid(jsonObject.getString("fid"));
                helpBuy.setLevel(jsonObject.getString("level"));
                helpBuy.setComment(jsonObject.getString("comment"));
                helpBuy.setThankText(jsonObject.getString("remark"));
                helpBuy.setUserId(jsonObject.getString("user_id"));
                helpBuy.setHelper(jsonObject.getString("helper"));
                helpBuy.setTime(jsonObject.getString("showtime"));
                helpBuy.setState(jsonObject.getString("state"));
                helpBuy.setVoted(jsonObject.getString("isvoted"));

                JSONArray goodsJson = null;
                // Products, votes and mentioned users are each parsed in their own try, so a
                // missing or bad array skips only that part and the post is still added.
                try {
                    goodsJson = jsonObject.getJSONArray("products");
                    ArrayList<GoodsModel> goodsModels = new ArrayList<GoodsModel>();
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

                JSONArray votes = null;
                try {
                    // Each option's "ding" count is parsed as an int; a non-numeric value throws
                    // and leaves the post without a vote list.
                    votes = jsonObject.getJSONArray("votes");
                    ArrayList<VoteModel> voteModels = new ArrayList<VoteModel>();
                    for (int j = 0; j < votes.length(); j++) {
                        JSONObject vote = (JSONObject) votes.get(j);
                        VoteModel voteModel = new VoteModel();
                        voteModel.setId(vote.getString("vid"));
                        voteModel.setFid(vote.getString("fid"));
                        voteModel.setTitle(vote.getString("value"));
                        // These counts feed getNumbers, which turns them into percentages for the
                        // vote bars.
                        voteModel.setNumber(Integer.parseInt(vote.getString("ding")));
                        voteModel.setUid(vote.getString("uid"));
                        voteModels.add(voteModel);
                    }
                    helpBuy.setVoteModelArrayList(voteModels);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONArray atArray = null;
                try {
                    // Mentioned users are optional; when the array is missing, atArray stays null
                    // and no list is set on the post.
                    atArray = jsonObject.getJSONArray("atuser");

                } catch (Exception e) {

                }
                ArrayList<Friend> friends = new ArrayList<Friend>();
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
                listData.add(helpBuy);
                // Updated on every entry, so after the loop it holds the fid of the last row and
                // becomes the cursor for the next load-more.
                pid = jsonObject.getString("fid");
            }
            // A single redraw after the whole page is added, rather than one per row.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 帮我买功能
     */
    private class Holder {
        /**
         * Holds the row's child views so a recycled row does not have to look them up again.
         */
        CircularImage ivPhoto;
        TextView tvName, tvText, tvTime, tvHelpNumber;
        ImageView ivLevel, ivShield, ivHelper;
        LinearLayout layImages, layVoteTexts;
        View line;
    }

    /**
     * Copies the strings into an array in the same order; an empty list gives an empty array.
     */
    private String[] changeArray(ArrayList<String> photoList) {
        String[] photos = new String[photoList.size()];
        for (int i = 0; i < photoList.size(); i++) {
            photos[i] = photoList.get(i);
        }
        return photos;
    }

    // 处理图片
    private void showImage(final int postion, LinearLayout layImage, final String[] images) {
        // Old image views are removed first because the layout may come from a recycled row.
        layImage.removeAllViews();
        layImage.setVisibility(View.VISIBLE);
        final ArrayList<ImageView> voteImageViews = new ArrayList<ImageView>();
        for (int i = 0; i < images.length; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ScaleType.CENTER_CROP);
            layImage.addView(imageView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // A single image gets a 270x150 dp frame; two or more get 100x100 dp squares in a row.
            if (images.length == 1) {
                int height = ViewHelper.dip2px(context, 150f);
                int width = ViewHelper.dip2px(context, 270f);
                lp.height = height;
                lp.width = width;
            } else {
                int width = ViewHelper.dip2px(context, 100f);
                lp.width = width;
                lp.height = width;
            }

            // Every image except the first is spaced 4 dp from the one before it.
            int left = ViewHelper.dip2px(context, 4f);
            if (0 == i) {
                left = 0;
            }
            lp.setMargins(left, 0, 0, 0);

            imageView.setLayoutParams(lp);
            voteImageViews.add(imageView);
            // Paths are relative, so the server host is prefixed before loading.
            Utils.loadImage("http://203.0.113.1:9999" + images[i], imageView);
            final int number = i;
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra("image_index", number);
                    // The pager receives the relative paths and the tapped index, e.g. tapping the
                    // second image sends index 1.
                    intent.putExtra("images", images);
                    startActivity(intent);
                }
            });
        }
    }

    private void showLabelImage(final int postion, LinearLayout layImage, final ArrayList<GoodsModel> goodsModels) {
        // Product image URLs are used as given, without the server host that showImage adds, and
        // use the same sizing rules.
        String[] images = new String[goodsModels.size()];
        for (int i = 0; i < goodsModels.size(); i++) {
            images[i] = goodsModels.get(i).getImage();
        }
        layImage.removeAllViews();
        layImage.setVisibility(View.VISIBLE);
        final ArrayList<LabelImageView> voteImageViews = new ArrayList<LabelImageView>();
        for (int j = 0; j < images.length; j++) {
            LabelImageView imageView = new LabelImageView(context);
            imageView.getImage().setScaleType(ScaleType.CENTER_CROP);
            layImage.addView(imageView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            if (images.length == 1) {
                int height = ViewHelper.dip2px(context, 150f);
                int width = ViewHelper.dip2px(context, 270f);
                lp.height = height;
                lp.width = width;
            } else {
                int width = ViewHelper.dip2px(context, 100f);
                lp.width = width;
                lp.height = width;
            }

            int left = ViewHelper.dip2px(context, 4f);
            if (0 == j) {
                left = 0;
            }
            lp.setMargins(left, 0, 0, 0);

            imageView.setLayoutParams(lp);
            voteImageViews.add(imageView);
            Utils.loadImage(images[j], imageView.getImage());
            imageView.setLabel(R.drawable.goods_use_icon);
            final int number = j;
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap opens the product's detail screen with the tapped product model.
                    GoodsMessageActivity.actionToGoodsMessageActivity(context, goodsModels.get(number));
                }
            });
        }
    }

    /**
     * Builds one VoteView per option. Percentages are shown, and the options locked, when the
     * current user has already voted or created the first option; otherwise tapping an option
     * casts a vote.
     */
    private void showVoteText(final int position, LinearLayout layVote, String isVoted, final ArrayList<VoteModel> voteModels) {
        layVote.removeAllViews();
        layVote.setVisibility(View.VISIBLE);

        // Tapping the block outside an option opens the full results for this post.
        layVote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VoteResultActivity.class);
                intent.putExtra("fid", listData.get(position).getFid());
                startActivity(intent);
            }
        });

        final ArrayList<VoteView> voteViewsNor = new ArrayList<VoteView>();
        ArrayList<Integer> numberNor = new ArrayList<Integer>();// 提前算出统一份数归一化的数值
        // Percentages are only computed when they will be shown; otherwise numberNor stays empty
        // and is never read in the loop below.
        if ("1".equals(isVoted)) {
            numberNor = getNumbers(voteModels);
        }
        final String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        // Expects at least one option; getView only calls this when the list is not empty.
        if (user_id.equals(voteModels.get(0).getUid())) {// 如果是本人
            numberNor = getNumbers(voteModels);
        }
        for (int i = 0; i < voteModels.size(); i++) {
            VoteView voteView = new VoteView(context);
            voteView.setTitle(voteModels.get(i).getTitle());
            int mWidth = ViewHelper.dip2px(context, 18f);
            // Each option spans the screen width minus 18 dp and is 44 dp tall.
            voteView.setWidth(ViewHelper.getDisplayMetrics(context).widthPixels - mWidth);
            layVote.addView(voteView);
            LayoutParams params = (LayoutParams) voteView.getLayoutParams();
            int mHeight = ViewHelper.dip2px(context, 44f);
            params.height = mHeight;
            voteView.setLayoutParams(params);
            final int number = i;


            // A vote updates the post in listData right away: the option's count goes up by one
            // and the post is marked voted, so a redrawn row shows the result without a reload.
            voteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<VoteModel> voteModels2 = listData.get(position).getVoteModelArrayList();
                    listData.get(position).getVoteModelArrayList().get(number).setNumber(voteModels2.get(number).getNumber() + 1);

                    listData.get(position).setVoted("1");

                    // The percentages are recomputed with the new count and shown on every option
                    // built in this call, and all options are locked against a second vote.
                    ArrayList<Integer> numberNor2 = getNumbers(voteModels2);//这是voteViewsNor归一化后数据
                    for (int i = 0; i < voteViewsNor.size(); i++) {
                        voteViewsNor.get(i).show(getColor(i), numberNor2.get(i));
                        voteViewsNor.get(i).setClickable(false);
                    }
                    // The server is told only after the local update, and its reply does not
                    // change the display.
                    doVote(voteModels2.get(number).getFid(), voteModels2.get(number).getId());
                }
            });

            // Already voted, or own post: results are shown at once and the option is not
            // clickable.
            if ("1".equals(isVoted)) {
                voteView.setShow(getColor(i), numberNor.get(i));
                voteView.setClickable(false);
            }

            if (user_id.equals(voteModels.get(0).getUid())) {// 如果是本人
                voteView.setShow(getColor(i), numberNor.get(i));
                voteView.setClickable(false);
            }

            // Collected so a click on any option can update all the options of the same post.
            voteViewsNor.add(voteView);
        }

    }

    /**
     * 各项所占百分比归一化
     */
    private ArrayList<Integer> getNumbers(ArrayList<VoteModel> voteModels) {
        // Each option's share is its count times 100 divided by the total, using integer division.
        // Example: counts 3, 1, 0 give 75, 25, 0; counts 1, 1, 1 give 33 each, so the total can be
        // under 100.
        ArrayList<Integer> numbers = new ArrayList<Integer>(voteModels.size());
        int sum = 0;
        for (int i = 0; i < voteModels.size(); i++) {
            sum += voteModels.get(i).getNumber();
        }
        for (int i = 0; i < voteModels.size(); i++) {
            // With no votes at all every option gets 0, which avoids dividing by zero.
            if (sum == 0) {
                numbers.add(0);
            } else {
                numbers.add(voteModels.get(i).getNumber() * 100 / sum);
            }

        }
        return numbers;
    }

    /**
     * Maps an option index to one of four color resources, so the first four options each get
     * their own color.
     */
    private int getColor(int number) {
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
            // Indexes above 3 return 0.
            default:
                break;
        }
        return color;
    }

    /**
     * 投票
     */
    private void doVote(String fid, String id) {
        // Sends the post fid and the chosen option id; the reply is parsed but does not change
        // anything on screen.
        String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("fid", fid);
            params.put("id", id);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(context, "https://api.helpbuy.example/feed/voted", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "++++++doVote++++onStart");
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
                        jsonObject.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            closeRequestDialog();
        }
    }

    /**
     * 屏蔽
     */
    private void doShield(final long id, final ImageView ivShield) {
        // Asks the server to shield the post at this list position; only a reply with code 1
        // changes the row.
        String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            // id is the list position from getView, so it is resolved to the post's fid before
            // sending.
            String fid = listData.get((int) id).getFid();
            params.put("id", fid);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(context, "https://api.helpbuy.example/feed/disable", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    Log.e(TAG, "++++++doVote++++onStart");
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
                        int code = jsonObject.getInt("code");
                        // Shows the shield mark on the row view passed in and stores state "-2",
                        // so the mark stays when getView redraws this row.
                        if (1 == code) {
                            ivShield.setVisibility(View.VISIBLE);
                            listData.get((int) id).setState("-2");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            closeRequestDialog();
        }
    }

    /**
     * Same single-dialog handling and 80% width as showItemDialog, with a confirm button that
     * shields the post.
     */
    private void showShieldDialog(final long id, final ImageView ivShield) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_main_list_manger);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int width = (int) (Utils.getScreenWidth(context) * 0.8);
        lp.width = width;
        Button btDelete = (Button) dialog.findViewById(R.id.bt_delete);
        btDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs in the background; the dialog closes at once without waiting
                // for the reply.
                doShield(id, ivShield);
                dialog.dismiss();
            }
        });
        Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is cleared here so that the next dialog call has nothing left to
                // close.
                dialog.dismiss();
                dialog = null;
            }
        });
        dialog.show();
    }

}
