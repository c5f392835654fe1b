/*
 * Shows a product grid filtered either by a keyword or by a product subcategory, and returns the
 * product the user confirms. onCreate decides the first search: with a sort extra, the side list
 * shows its sub-sorts and a tap on one re-searches by its name; otherwise the keyword extra is
 * searched. GoodsGrid does the paging and opens the detail screen for each item. It also turns a
 * 2002 result from that screen into this activity's 2001 result carrying the goods extra.
 * onActivityResult has to be forwarded to GoodsGrid for that to happen.
 */
package com.dordevio.bbm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.GoodsForVendorAdapter;
import com.dordevio.bbm.adapter.GoodsSelectAdapter;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.GoodsSortBase;
import com.dordevio.bbm.model.GoodsSortSmall;
import com.dordevio.bbm.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按关键字或商品小类列出商品，选中的商品以结果 2001（goods）返回
 */
public class GoodSelectActivity extends BaseActivity {
    private static final String TAG = "GoodSelectActivity";
    /**
     * Request code for the detail screen; GoodsGrid.onActivityResult acts only on results that
     * carry it.
     */
    private static final int REQUESTCODE = 1001;

    private Context context;
    private ListView lvSort;
    private GoodsSelectAdapter sortAdapter;
    private GoodsGrid goodsGrid;

    /**
     * 按关键字找商品
     */
    public static void actionGoodSelectActivity(Context context, String keyword, int requestCode) {
        // context must be an Activity, because the cast below needs one to call
        // startActivityForResult.
        Intent intent = new Intent(context, GoodSelectActivity.class);
        intent.putExtra("keyword", keyword);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 按商品小类找商品
     */
    public static void actionGoodSelectActivity(Context context, GoodsSortSmall sort, int requestCode) {
        Intent intent = new Intent(context, GoodSelectActivity.class);
        // GoodsSortSmall is put as a Serializable and read back with getSerializableExtra in
        // onCreate.
        intent.putExtra("sort", sort);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.goods_select_activity);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        lvSort = (ListView) findViewById(R.id.lv_list);
        goodsGrid = new GoodsGrid(this, (GridView) findViewById(R.id.gv_goods));

        // The sort extra wins: the keyword extra is read only when no sort was passed.
        GoodsSortSmall sort = (GoodsSortSmall) getIntent().getSerializableExtra("sort");
        if (sort != null) {
            tvTitle.setText(sort.getName());
            final List<GoodsSortBase> sortBases = sort.getSortBaseList() != null
                    ? sort.getSortBaseList() : new ArrayList<GoodsSortBase>();
            sortAdapter = new GoodsSelectAdapter(context, sortBases);
            lvSort.setAdapter(sortAdapter);
            lvSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    goodsGrid.search(sortBases.get(position).getName());
                }
            });
            // A subcategory with no sub-sorts hides the side list and searches by the
            // subcategory's own name.
            if (sortBases.isEmpty()) {
                lvSort.setVisibility(View.GONE);
                goodsGrid.search(sort.getName());
            } else {
                // Otherwise the first sub-sort is marked checked and searched, matching what a tap
                // on row 0 would do.
                lvSort.setItemChecked(0, true);
                goodsGrid.search(sortBases.get(0).getName());
            }
        } else {
            lvSort.setVisibility(View.GONE);
            String word = getIntent().getStringExtra("keyword");
            tvTitle.setText(word);
            // A missing keyword is searched as an empty string.
            goodsGrid.search(word == null ? "" : word);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so a confirmed pick from the detail screen can end this activity.
        goodsGrid.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 商品网格：分页取 /feed/products 里与关键字相符的商品，滑到底取下一页；点一下看详情，
     * 详情里点了"使用"，所在页面以结果 2001（goods）结束。GoodsForVendorCategoryActivity 也用。
     */
    static class GoodsGrid {
        private final BaseActivity activity;
        private final GoodsForVendorAdapter goodsAdapter;
        private final List<GoodsModel> goodsModels = new ArrayList<GoodsModel>();

        /**
         * Keyword of the current search; responses for any other keyword are dropped.
         */
        private String keyword = "";
        /**
         * Next page to request; it moves forward only after a non-empty page arrives.
         */
        private int page = 1;
        /**
         * Turned false by an empty page, an error code, a parse error or a network failure; while
         * it is false, scrolling requests nothing.
         */
        private boolean isMore = true;
        /**
         * Set when a request starts and cleared when a response for the current keyword arrives,
         * so scroll events fired while waiting send no duplicate request.
         */
        private boolean isLoading = false;

        GoodsGrid(BaseActivity activity, GridView gvGoods) {
            this.activity = activity;
            goodsAdapter = new GoodsForVendorAdapter(activity, goodsModels);
            gvGoods.setAdapter(goodsAdapter);
            gvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(GoodsGrid.this.activity, ReferenceGoodsMessageActivity.class);
                    intent.putExtra("goods", goodsModels.get(position));
                    // Started from the hosting activity, so its onActivityResult receives the
                    // result and has to pass it back here.
                    GoodsGrid.this.activity.startActivityForResult(intent, REQUESTCODE);
                }
            });
            gvGoods.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // 滑到最后一个时取下一页
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                            && isMore && !isLoading) {
                        // Example: with 6 items visible from index 6 of 12, 6 + 6 >= 12 triggers
                        // the next page; totalItemCount > 0 keeps an empty grid from requesting
                        // during layout.
                        getGoodsList();
                    }
                }
            });
        }

        /**
         * 详情页点了"使用"：以结果 2001 返回所选商品
         */
        void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a 2002 result of the detail request is acted on; the chosen goods goes back
            // under the same extra key and the host finishes.
            if (REQUESTCODE == requestCode && 2002 == resultCode) {
                Intent intent = new Intent();
                intent.putExtra("goods", (GoodsModel) data.getSerializableExtra("goods"));
                activity.setResult(2001, intent);
                activity.finish();
            }
        }

        /**
         * 换一个关键字，从第一页重新取
         */
        void search(String word) {
            keyword = word;
            // Paging restarts at page 1, and loading is allowed again for the new word.
            page = 1;
            isMore = true;
            goodsAdapter.setData(goodsModels);
            getGoodsList();
        }

        private void getGoodsList() {
            // The keyword is captured so the response can tell whether a newer search replaced it.
            final String word = keyword;
            isLoading = true;
            String tokens = PreferencesUtils.getStringPreference(activity, "tokens", "");
            String user_id = PreferencesUtils.getStringPreference(activity, "user_id", "");
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            // The page is sent as text, along with fixed field, category and sort values and the
            // keyword.
            params.put("page", page + "");
            params.put("field", "quantity");
            params.put("category", "");
            params.put("sort", "desc");
            params.put("keyword", word);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(activity, "https://api.shop.example/feed/products", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    // 期间换了关键字，这一页作废
                    if (!word.equals(keyword)) {
                        // Returning here leaves isLoading to the request for the current keyword.
                        return;
                    }
                    isLoading = false;
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if (1 == jsonObject.getInt("code")) {
                            getData(jsonObject.getJSONArray("data"));
                        } else {
                            isMore = false;
                            activity.alert(activity.getString(R.string.selectActivity_fail));
                        }
                    } catch (JSONException e) {
                        // A missing field in any item also lands here and stops further paging.
                        isMore = false;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (!word.equals(keyword)) {
                        return;
                    }
                    isLoading = false;
                    isMore = false;
                    activity.alert(activity.getString(R.string.net_error));
                }
            });
        }

        private void getData(JSONArray list) throws JSONException {
            if (list.length() == 0) {
                // An empty page ends paging without moving page or refreshing the grid.
                isMore = false;
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = list.getJSONObject(i);
                GoodsModel goodsModel = new GoodsModel();
                goodsModel.setText(jsonObject.getString("title").trim());
                goodsModel.setImage(jsonObject.getString("imgurl"));
                goodsModel.setPrice(jsonObject.getString("price"));
                goodsModel.setUrl(jsonObject.getString("url"));
                goodsModel.setId(jsonObject.getString("pid"));
                // Items are appended, so each page adds to what earlier pages loaded.
                goodsModels.add(goodsModel);
            }
            Log.e(TAG, "page " + page + " has " + list.length());
            goodsAdapter.notifyDataSetChanged();
            // Example: page 1 returns 20 items, page becomes 2, and the next scroll asks for page
            // 2.
            page++;
        }
    }
}
