/*
 * Shows a paged, pull-to-refresh list of group-buy posts held in the inherited listData and
 * adapter. onCreate reads the "sort" argument (default 1) and, when it is 0, the uid whose posts
 * to list; it also registers for EventBus and the share API. onActivityCreated attaches the
 * adapter with both pulls disabled and asks for the first page. loadHuddles closes the canLoadMore
 * gate and onLoadFinished reopens it, so refresh and load-more never overlap. parseHuddles appends
 * rows and moves the lastPid cursor forward. getView binds each HelpBuy to a recycled row; a long
 * press on one's own post opens a share/delete dialog, and a deletion records pendingIndex before
 * the request is posted.
 */
package com.dordevio.bbm.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.GroupBuyMessageActivity;
import com.dordevio.bbm.utils.AccountUtils;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.utils.DensityUtils;
import com.dordevio.bbm.utils.LogUtils;
import com.dordevio.bbm.utils.PreferenceUtils;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.event.RefreshEvent;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.HelpBuy;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.XListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼一下 fragment
 *
 */
public class GroupBuyFragment extends AdapterFragment implements XListView.IXListViewListener {

    final private String tag = "GroupBuyFragment";
    /**
     * Static and set in onAttach; addImages and getView use it to inflate rows and convert dp, so
     * the most recent attach wins across instances.
     */
    static Activity activity;
    String refreshTime = null;
    /**
     * Paging cursor: the fid of the last parsed post. An empty or null value means first page, and
     * parseHuddles then clears the list.
     */
    String lastPid = "";

    private String uid = "";
    /**
     * Only 0 enables the long-press dialog and the uid filter.
     */
    private int sort = -1; // 标示是所有人的还是我发布的
    IWXAPI wxApi;
    /**
     * At most one item dialog is kept; showItemDialog dismisses any earlier one first.
     */
    Dialog dialog = null;
    boolean canLoadMore;
    /**
     * List position of the row being deleted, stored before deleteHuddle posts.
     */
    int pendingIndex = -1;

    // 分享用的图片：优先取第一个商品图片，其次取第一张拼图
    static String getCoverImage(HelpBuy buy) {
        // Picks the first product's image if there is one, else the first comma-separated photo
        // path with the fixed host prepended ("/a.jpg,/b.jpg" gives host + "/a.jpg"); the literal
        // string "null" counts as no photos, and "" is returned when neither exists.
        return buy.getGoodsModelList().size() > 0 ? buy.getGoodsModelList().get(0).getImage()
                : !buy.getPhotoThingUrl().isEmpty() && !"null".equals(buy.getPhotoThingUrl())
                ? "http://203.0.113.10:9999" + buy.getPhotoThingUrl().split(",")[0] : "";
    }

    /**
     * 动态添加小图片
     *
     * @param view   小图片的容器
     * @param images 小图片的网址
     */
    private void addImages(final LinearLayout view, final String[] images) {
        // Row views are reused, so old thumbnails are cleared before new ones are added.
        view.removeAllViews();
        view.setVisibility(View.VISIBLE);
        ArrayList<ImageView> tmp = new ArrayList<ImageView>();
        for (int i = 0; i < images.length; i++) {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.addView(iv);
            final int position = i;
            // Read after addView, because LinearLayout fills in default LinearLayout.LayoutParams
            // there; before it this would be null.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            // A single photo shows at 200×150 dp; two or more show as 100 dp squares.
            if (images.length == 1) {
                lp.height =
                        DensityUtils.dip2px(activity, 150.0F);
                lp.width =
                        DensityUtils.dip2px(activity, 200.0F);
            } else {
                lp.height = lp.width = DensityUtils.dip2px(activity, 100.0F);
            }

            // A 4 dp gap goes before every thumbnail except the first.
            int lr = DensityUtils.dip2px(activity, 4.0F);
            if (i == 0)
                lr = 0;
            lp.setMargins(lr, 0, 0, 0);

            iv.setLayoutParams(lp);
            tmp.add(iv);
            AppUtils.displayImage("http://203.0.113.10:9999" + images[i], iv);

            // The listener gets the tapped index together with the whole path array.
            iv.setOnClickListener(new ImageClickListener(this, position, images));
        }
    }

    /**
     * 长按弹出操作对话框
     *
     * @param position 动态位置索引
     */
    void showItemDialog(long position) {
        // The long position is narrowed to int to index listData.
        HelpBuy buy = (HelpBuy) listData.get((int) position);
        String[] images = buy.getPhotoThingUrl().split(",");
        for (int i = 0; i < images.length; i++) {
            images[i] = "http://203.0.113.10:9999" + images[i];
        }
        // Dismiss the earlier dialog before replacing the field, so only one is ever on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.dialog_me_list);
        // Width is set to 80% of the screen width.
        dialog.getWindow().getAttributes().width = (int) (AppUtils.getScreenWidth(getActivity()) * 0.8);
        ((Button) dialog.findViewById(R.id.bt_share_friend)).setOnClickListener(new ShareToSessionListener(this, buy));
        ((Button) dialog.findViewById(R.id.bt_share_friends)).setOnClickListener(new ShareToTimelineListener(this, buy));
        ((Button) dialog.findViewById(R.id.bt_delete)).setOnClickListener(new DeleteClickListener(this, position, buy));
        ((Button) dialog.findViewById(R.id.bt_cancel)).setOnClickListener(new CancelClickListener(this));
        dialog.show();
    }

    /**
     * 删除拼
     *
     * @param index 拼的编号
     */
    void deleteHuddle(String index) {
        // Sends the stored uid and token with the post's fid as "index"; any exception while
        // building or posting goes to onLoadFailed.
        try {
            RequestParams requestParams = new RequestParams();
            String token = PreferenceUtils.getString(getActivity(), "tokens", "");
            requestParams.put("uid", PreferenceUtils.getString(getActivity(), "user_id", ""));
            requestParams.put("token", token);
            requestParams.put("index", index);
            new HttpHelper()
                    .post(getActivity(), "https://api.app.example/huddle/delHuddle", requestParams, new DeleteHuddleCallback(this));
        } catch (Exception e) {
            onLoadFailed();
        }
    }

    /**
     * 解析服务器返回的拼列表
     */
    void parseHuddles(JSONObject object) {
        // An empty or null cursor means refresh or first load, so the old rows are cleared and the
        // new page replaces them.
        if (lastPid == null || lastPid.isEmpty()) {
            listData.clear();
            adapter.notifyDataSetChanged();
        }
        try {
            JSONArray jsonArray = object.getJSONArray("data");
            // An empty "data" array leaves the list untouched and skips the notify.
            if (jsonArray.length() != 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject huddle = (JSONObject) jsonArray.get(i);
                    JSONObject user = huddle.getJSONObject("user");
                    HelpBuy buy = new HelpBuy();
                    buy.setFid(huddle.getString("fid"));
                    buy.setComment(huddle.getString("baotuan_count"));
                    buy.setPhotoThingUrl(huddle.getString("images"));
                    buy.setText(huddle.getString("content"));
                    buy.setTime(huddle.getString("showtime"));
                    buy.setState(huddle.getString("state"));
                    buy.setNamePerson(user.getString("nickname"));
                    buy.setPhotoUrl(user.getString("icon"));
                    buy.setLevel(user.getString("level"));
                    buy.setUserId(user.getString("user_id"));
                    buy.setHelper(user.getString("helper"));
                    // Products are parsed in their own try; any bad product drops the whole goods
                    // list for that post, because setGoodsModelList runs only after the loop, yet
                    // the post is still added.
                    try {
                        JSONArray products = huddle.getJSONArray("products");
                        ArrayList<GoodsModel> list = new ArrayList<>();
                        for (int j = 0; j < products.length(); j++) {
                            JSONObject product = (JSONObject) products.get(j);
                            GoodsModel model = new GoodsModel();
                            model.setId(product.getString("pid"));
                            model.setUrl(product.getString("url"));
                            model.setPrice(product.getString("price"));
                            model.setImage(product.getString("imgurl"));
                            model.setText(product.getString("title"));
                            model.setCommentNumber(product.getString("quantity"));
                            list.add(model);
                        }
                        buy.setGoodsModelList(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listData.add(buy);
                    // Moves the cursor to this post's fid. A JSONException on any earlier field
                    // ends the loop, keeping rows already added but skipping the notify below.
                    lastPid = huddle.getString("fid");
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从服务器加载数据
     *
     * @param pid 拼的编号
     */

    private void loadHuddles(final String pid, final String uid) {
        // Closes the gate that onRefresh and onLoadMore check, until onLoadFinished reopens it.
        canLoadMore = false;
        try {
            RequestParams requestParams = new RequestParams();
            String token = PreferenceUtils.getString(getActivity(), "tokens", "");
            String uids = PreferenceUtils.getString(getActivity(), "user_id", "");
            requestParams.put("uid", uids);
            requestParams.put("token", token);
            requestParams.put("index", pid);
            // "index" is the paging cursor ("" for the first page) and target_user_id is the uid
            // filter, which stays empty unless sort is 0.
            requestParams.put("target_user_id", uid);

            Log.e("GroupBuyFragment", " uid is " + uids);
            // Ten posts per page.
            requestParams.put("limit", "10");
            HttpHelper helper = new HttpHelper();
            helper.post(getActivity(), "https://api.app.example/huddle/List", requestParams, new HuddleListCallback(this));
        } catch (Exception e) {
            onLoadFailed();
        }
    }

    void removeItem(int position) {
        listData.remove(position);
        adapter.notifyDataSetChanged();
    }

    // 微信分享的 transaction 标识
    static String buildTransaction(String type) {
        // Appends the current milliseconds to the type, e.g. "img" becomes "img123456", so each
        // share request carries a distinct tag.
        return type + System.currentTimeMillis();
    }

    // 加载结束，恢复下拉刷新和上拉加载
    void onLoadFinished() {
        ((XListView) listView).setPullLoadEnable(true);
        ((XListView) listView).setPullRefreshEnable(true);
        // Reopens the gate closed by loadHuddles.
        canLoadMore = true;
        ((XListView) listView).stopRefresh();
        ((XListView) listView).stopLoadMore();
        ((XListView) listView).setRefreshTime(refreshTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Bundle.getString gives null when the key is absent, and parseHuddles treats null
            // like an empty cursor.
            lastPid = savedInstanceState.getString("pid");
        }
        View view = inflater.inflate(R.layout.common_listview, container, false);
        listView = (AbsListView) view.findViewById(R.id.lv_common);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            lastPid = savedInstanceState.getString("pid");
        }
        // Pulls stay disabled until the first load finishes and onLoadFinished enables them.
        adapter = new HelpBuyAdapter(this, getActivity());
        ((XListView) listView).setPullLoadEnable(false);
        ((XListView) listView).setPullRefreshEnable(false);

        ((XListView) listView).setAdapter(adapter);
        ((XListView) listView).setXListViewListener(this);
        // Initial request with the restored cursor, or the first page when there is none.
        loadHuddles(lastPid, uid);
    }

    @Override
    protected final void bindItemExtras(View view, int position) {

    }

    /**
     * 用于动态显示ui
     *
     * @param position 动态位置索引
     * @param view     当前动态所在的位置，用于显示数据
     * @return 填充数据后的view
     */
    @Override
    protected final View getView(int position, View view) {

        ViewHolder holder = new ViewHolder();
        if (view == null) {
            view = LinearLayout.inflate(activity, R.layout.help_buy_item, null);
            holder.userIcon = (CircularImage) view.findViewById(R.id.ci_user_icon);
            holder.userName = (TextView) view.findViewById(R.id.tv_user_name);
            holder.time = (TextView) view.findViewById(R.id.tv_time);
            holder.commentCount = (TextView) view.findViewById(R.id.tv_pl);
            holder.levelIcon = (ImageView) view.findViewById(R.id.iv_active_rank);
            holder.content = (TextView) view.findViewById(R.id.tv_content);
            holder.voteButton = (LinearLayout) view.findViewById(R.id.vote_btn);
            holder.photoLayout = (LinearLayout) view.findViewById(R.id.ll_group_buy_photo);
            holder.voteLayout = view.findViewById(R.id.inc_vote);
            holder.hotIcon = (ImageView) view.findViewById(R.id.iv_goods_hot);
            holder.voterLevelIcon = (ImageView) view.findViewById(R.id.iv_active_rank_voter);
            holder.levelLayout = (LinearLayout) view.findViewById(R.id.ll_user_level);
            holder.levelText = (TextView) view.findViewById(R.id.tv_user_level);
            holder.goodsImage = (ImageView) view.findViewById(R.id.iv_good_pic);
            holder.goodsName = (TextView) view.findViewById(R.id.tv_good_name);
            holder.goodsPrice = (TextView) view.findViewById(R.id.tv_good_price);
            holder.goodsCount = (TextView) view.findViewById(R.id.tv_good_pl);
            holder.goodsLayout = (LinearLayout) view.findViewById(R.id.ll_goods_item);
            view.setTag(holder);

        } else {
            // Reused rows carry their holder in the tag, so the view lookups run only on
            // inflation.
            holder = (ViewHolder) view.getTag();

        }

        final HelpBuy item = (HelpBuy) listData.get(position);
        // 设置商品
        if (!item.getGoodsModelList().isEmpty()) {
            holder.goodsLayout.setVisibility(View.VISIBLE);
            // Only the first product is shown and made clickable.
            final GoodsModel goods = item.getGoodsModelList().get(0);
            // 点击事件
            holder.goodsLayout.setOnClickListener(new GoodsClickListener(this, goods));
            AppUtils.displayImage(item.getGoodsModelList().get(0).getImage(), holder.goodsImage);
            holder.goodsPrice.setText(goods.getPrice()
                    + getString(R.string.string_yuan));

            holder.goodsName.setText(goods.getText());
            holder.goodsCount.setText(goods.getCommentNumber() + getString(R.string.string_personCount));

        } else {
            holder.goodsLayout.setVisibility(View.GONE);
        }
        // 拼图
        if (!item.getPhotoThingUrl().isEmpty() && !"null".equals(item.getPhotoThingUrl())) {
            // The photo field is a comma-separated list of relative paths; empty or "null" hides
            // the strip.
            String[] images = item.getPhotoThingUrl().split(",");
            addImages(holder.photoLayout, images);
        } else {
            holder.photoLayout.setVisibility(View.GONE);
            holder.photoLayout.removeAllViews();
        }
        // 添加助手
        if (item.getHelper().isEmpty()) {
            // A post without a helper gets a plain level icon on white; a post with one gets the
            // helper text, the colored background and the helper level icon.
            holder.levelText.setText("");
            holder.levelLayout.setBackgroundColor(Color.WHITE);
            holder.levelIcon.setImageResource(AppUtils.getLevelIcon(AppUtils.parseLevel(item.getLevel())));
        } else {
            holder.levelText.setText(item.getHelper());
            holder.levelLayout.setBackgroundResource(R.drawable.activity_color_bg);
            holder.levelIcon.setImageResource(AppUtils.getHelperLevelIcon(AppUtils.parseLevel(item.getLevel())));
        }
        // 头像
        holder.userName.setText(item.getNamePerson());
        AppUtils.displayImage("http://203.0.113.10:9999" + item.getPhotoUrl(), holder
                .userIcon);
        holder.content.setText(item.getText());
        holder.content.setMaxLines(5);
        // Posts with votes, goods or photos allow a single line of text, while text-only posts
        // keep at least three.
        if (item.getVoteModelArrayList().size() > 0
                || item.getGoodsModelList().size() > 0
                || (!item.getPhotoThingUrl().isEmpty() && !"null".equals(item.getPhotoThingUrl()))
                ) {
            holder.content.setMinLines(1);
        } else {
            holder.content.setMinLines(3);
        }
        // 设置时间评论数量
        holder.time.setText(item.getTime());
        holder.commentCount.setText(item.getComment() + getString(R.string.string_comment));
        // State "-2" is the only value that shows the hot icon.
        if ("-2".equals(item.getState())) {
            holder.hotIcon.setVisibility(View.VISIBLE);
        } else {
            holder.hotIcon.setVisibility(View.GONE);
        }
        view.setBackgroundResource(R.drawable.bg_jcode);
        // The listener keeps the position and reads listData when clicked, so it opens whichever
        // post is at that index then.
        view.setOnClickListener(new ItemClickListener(this, position));
        // A long press is wired only on the "mine" list, and only when the listed uid is the
        // logged-in user.
        if (sort == 0) {
            // 我发起的
            if (uid.equals(AccountUtils.getUserId(activity)))
                view.setOnLongClickListener(new ItemLongClickListener(this, position));
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        GroupBuyFragment.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(tag, "ONcREAT");
        // Registration here is paired with unregister in onDestroy.
        de.greenrobot.event.EventBus.getDefault().register(this);
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");
        // getArguments must be non-null; a missing "sort" defaults to 1.
        sort = getArguments().getInt("sort", 1);
        if (sort == 0)
            uid = getArguments().getString("uid");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }


    @Override
    public void onRefresh() {
        // Refresh resets the cursor so the reply replaces the list instead of appending.
        if (true == canLoadMore) {
            lastPid = "";
            loadHuddles("", uid);
        }
    }


    @Override
    public void onLoadMore() {
        // Load-more requests the page after the current cursor.
        if (true == canLoadMore) {
            loadHuddles(lastPid, uid);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // event bus
    public void onEventMainThread(RefreshEvent refreshEvent) {
        // Event-driven reloads skip the canLoadMore gate.
        lastPid = "";
        loadHuddles("", uid);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // 点一行：打开拼的详情
    static class ItemClickListener implements View.OnClickListener {
        private final GroupBuyFragment fragment;
        private final int position;

        ItemClickListener(GroupBuyFragment fragment, int position) {
            this.fragment = fragment;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(fragment.getActivity(), GroupBuyMessageActivity.class);
            // The detail screen gets the fid of the post at this position.
            intent.putExtra("fid", ((HelpBuy) fragment.listData.get(position)).getFid());
            fragment.startActivity(intent);
        }
    }

    // 长按自己的拼：分享、删除对话框
    static class ItemLongClickListener implements View.OnLongClickListener {
        private final GroupBuyFragment fragment;
        private final int position;

        ItemLongClickListener(GroupBuyFragment fragment, int position) {
            this.fragment = fragment;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            fragment.showItemDialog(position);
            // Returning true consumes the long press, so the row's click does not also fire.
            return true;
        }
    }

    // 对话框里的删除
    static class DeleteClickListener implements View.OnClickListener {
        private final GroupBuyFragment fragment;
        private final long position;
        private final HelpBuy buy;

        DeleteClickListener(GroupBuyFragment fragment, long position, HelpBuy buy) {
            this.fragment = fragment;
            this.position = position;
            this.buy = buy;
        }

        @Override
        public void onClick(View v) {
            // Closes the dialog and remembers the row before the delete request goes out.
            fragment.dialog.dismiss();
            fragment.dialog = null;
            fragment.pendingIndex = (int) position;
            fragment.deleteHuddle(buy.getFid());
        }
    }

    // 对话框里的取消
    static class CancelClickListener implements View.OnClickListener {
        private final GroupBuyFragment fragment;

        CancelClickListener(GroupBuyFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Cancel only closes and forgets the dialog.
            fragment.dialog.dismiss();
            fragment.dialog = null;
        }
    }
}
