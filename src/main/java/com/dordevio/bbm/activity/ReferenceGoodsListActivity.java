/*
 * Pages through goods fetched from a remote feed for one category or keyword and shows them in a
 * staggered grid, with toggles that reorder by sales quantity or by price. page, field, isDesc and
 * isMore hold the paging and sort state. Each sort toggle resets that state, clears the adapter
 * and fetches page one. Each successful page that yields items is appended and moves page forward,
 * and play fetches further pages while isMore holds. Tapping an item opens its detail page, and
 * when that screen returns result 2002 the chosen goods are passed back with result 2001.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.GoodsListAdapter;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.widget.WaterView.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceGoodsListActivity extends BaseActivity {
    private static final String TAG = "ReferenceGoodsListActivity";
    private Context context = null;
    private GoodsListAdapter mAdapter;
    private ImageView ivBack = null;
    private TextView tvTitle = null;
    /**
     * Next page to request, starting at 1; it moves forward only after a page that yields items.
     */
    private int page = 1;
    /**
     * Category sent to the feed; empty when the previous screen searched by keyword.
     */
    private String goodId = "";
    private int REQUESTCODE = 1001;
    private String sort = "";
    private CheckBox cbHot = null, cbPrice = null;
    /**
     * Sort direction, "asc" or "desc", sent as the sort parameter; it is also part of the snapshot
     * used to drop stale pages.
     */
    private String isDesc = "desc";
    /**
     * Sort column, either "quantity" or "price".
     */
    private String field = "quantity";
    private String keyword = "";
    /**
     * Cleared when the feed returns an empty page or a code other than 1, which stops play from
     * loading more until a sort toggle sets it again.
     */
    private boolean isMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.reference_goods_list_activity);
        goodId = getIntent().getStringExtra("goodId");
        sort = getIntent().getStringExtra("sort");
        keyword = getIntent().getStringExtra("keyword");
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cbHot = (CheckBox) findViewById(R.id.cb_hot);
        cbPrice = (CheckBox) findViewById(R.id.cb_price);
        cbHot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means ascending and unchecked means descending on quantity; in both
                // cases paging restarts at page 1 with an empty grid.
                if (isChecked) {
                    page = 1;
                    isMore = true;
                    field = "quantity";
                    isDesc = "asc";
                    mAdapter.deleteAllDate();
                    mAdapter.notifyDataSetChanged();
                    getGoodsList();
                } else {
                    page = 1;
                    isMore = true;
                    field = "quantity";
                    isDesc = "desc";
                    mAdapter.deleteAllDate();
                    mAdapter.notifyDataSetChanged();
                    getGoodsList();
                }
            }
        });

        cbPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same reset as the hot toggle, but on price; the field is price in both states,
                // so only the direction changes.
                if (isChecked) {
                    page = 1;
                    isMore = true;
                    field = "price";
                    isDesc = "asc";
                    mAdapter.deleteAllDate();
                    mAdapter.notifyDataSetChanged();
                    getGoodsList();
                } else {
                    page = 1;
                    isMore = true;
                    field = "price";
                    isDesc = "desc";
                    mAdapter.deleteAllDate();
                    mAdapter.notifyDataSetChanged();
                    getGoodsList();
                }
            }
        });


        tvTitle = (TextView) findViewById(R.id.title_tv);
        // sort holds the category label or the search text from the previous screen and is used
        // here only as the title.
        tvTitle.setText(sort);
        StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);
        gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
            @Override
            public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
                // position indexes the adapter's items accumulated across all loaded pages.
                GoodsModel goodsModel = (GoodsModel) mAdapter.getItem(position);
                Intent intent = new Intent(context, ReferenceGoodsMessageActivity.class);
                intent.putExtra("goods", goodsModel);
                startActivityForResult(intent, REQUESTCODE);
            }
        });
        // The adapter is created after the toggle listeners are attached; those listeners run only
        // when the user changes a toggle, so mAdapter is set by then.
        mAdapter = new GoodsListAdapter(this);
        gridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // First load uses the defaults: quantity, descending, page 1.
        getGoodsList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2002 comes from the detail screen's use button; it is passed on as 2001, the code the
        // category screen accepts.
        if (REQUESTCODE == requestCode && 2002 == resultCode) {
            Intent intent = new Intent(context, ReferenceGoodsActivity.class);
            intent.putExtra("goods", (GoodsModel) data.getSerializableExtra("goods"));
            setResult(2001, intent);
            finish();
        }
    }

    /**
     * Fetches the next page unless the end has been reached; page already points past the last
     * page appended.
     */
    public void play() {
        if (isMore) {
            getGoodsList();
        }
        Log.e("MainActivity", "play");
    }

    private void getGoodsList() {
        // Snapshot of the sort when the request is made, for example "quantitydesc"; if the user
        // switches to price ascending before the reply arrives, field + isDesc becomes "priceasc"
        // and the reply is ignored.
        final String order = field + isDesc;
        // Credentials are read from preferences, and empty strings are sent if none are stored.
        String tokens = PreferencesUtils.getStringPreference(context, "tokens", "");
        String user_id = PreferencesUtils.getStringPreference(context, "user_id", "");
        try {
            RequestParams params = new RequestParams();
            params.put("uid", user_id);
            params.put("token", tokens);
            params.put("page", page + "");
            params.put("field", field);
            params.put("category", goodId);
            params.put("sort", isDesc);
            Log.e(TAG, goodId);
            params.put("keyword", keyword);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(context, "https://api.shop.example/feed/products", params, new AsyncHttpResponseHandler() {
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
                    // 期间换了排序，这一页作废
                    if (!order.equals(field + isDesc)) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        Log.e(TAG, "++++++++++++++++++++++" + content);
                        // Code 1 marks success; any other code ends paging and shows a failure
                        // message.
                        if (1 == jsonObject.getInt("code")) {
                            getData(jsonObject);
                        } else {
                            isMore = false;
                            alert(getString(R.string.selectActivity_fail));
                        }
                    } catch (JSONException e) {
                        // Malformed JSON only shows the parser message; isMore and page stay as
                        // they were, so play can request the same page again.
                        alert(e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A network failure also leaves page and isMore untouched.
                    alert(getString(R.string.net_error));
                }
            });
        } catch (Exception e1) {
            alert(e1.getMessage());
            closeRequestDialog();
        }
    }

    /**
     * Parses the "data" array into goods and appends them to the grid; an empty array ends paging.
     */
    private void getData(JSONObject object) {
        List<GoodsModel> goods = new ArrayList<GoodsModel>();
        try {
            JSONArray list = object.getJSONArray("data");
            if (list.length() == 0) {
                isMore = false;
            } else {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject jsonObject = (JSONObject) list.get(i);
                    GoodsModel goodsModel = new GoodsModel();
                    // Each item needs title, imgurl, price, url and pid; a missing key throws
                    // before anything is appended, so the whole page is dropped.
                    goodsModel.setText(jsonObject.getString("title").trim());
                    goodsModel.setImage(jsonObject.getString("imgurl"));
                    goodsModel.setPrice(jsonObject.getString("price"));
                    goodsModel.setUrl(jsonObject.getString("url"));
                    goodsModel.setId(jsonObject.getString("pid"));
                    goods.add(goodsModel);
                }
                // page moves forward only once items are actually appended, which keeps it in step
                // with what the grid shows.
                if (goods.size() > 0) {
                    mAdapter.addItemLast(goods);
                    mAdapter.notifyDataSetChanged();
                    page++;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
