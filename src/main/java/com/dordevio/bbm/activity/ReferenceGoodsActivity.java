/*
 * Shows a two-level goods category list built from string-array resources and opens the goods list
 * screen for either a tapped category or a typed keyword. getData fills the parallel group and
 * child lists before initView gives them to the adapter, so onCreate must call them in that order.
 * The search button also acts as a back control: when the field is empty it hides the search bar
 * instead of searching. When the list screen returns result 2001 with a chosen goods item, this
 * screen passes it on with result 2000 and closes.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.ExpandableAdapter;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.ClearEditText;

import java.util.ArrayList;

public class ReferenceGoodsActivity extends BaseActivity {
    private static final String TAG = "ReferenceGoodsActivity";
    /**
     * One inner list per group, in the same order as group; index i holds the children of group i,
     * so click positions can index straight into it.
     */
    private ArrayList<ArrayList<String>> child = new ArrayList<ArrayList<String>>();
    /**
     * Static, so it is shared by every instance of this screen; getData reassigns it on each
     * creation, while child is per instance and starts empty each time.
     */
    private static ArrayList<String> group = new ArrayList<String>();

    private Context context = null;
    private ImageView ivBack = null;
    private ExpandableListView listView = null;
    private ExpandableAdapter expandableAdapter = null;
    private ClearEditText edSearch = null;
    private Button btSearch = null;
    /**
     * Both launches of the list screen use this request code, and onActivityResult matches it to
     * pick up the returned goods.
     */
    private int REQUESTCODE = 1000;
    private Button btShowSearch = null;
    private LinearLayout laySearch = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reference_goods_activity);
        // Must run before initView, which builds the adapter from group and child.
        getData();
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edSearch = (ClearEditText) findViewById(R.id.ed_search);


        btSearch = (Button) findViewById(R.id.bt_search);
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text decides the action: non-empty text searches, while empty text
                // only hides the search bar, matching the label the TextWatcher sets.
                if (!edSearch.getText().toString().trim().isEmpty()) {
                    Log.e("ReferenceGoodsActivity", edSearch.getText().toString().trim());
                    Intent intent = new Intent(context, ReferenceGoodsListActivity.class);
                    // No category is sent and the text goes out as the keyword; the same text
                    // becomes the list screen's title through "sort".
                    intent.putExtra("goodId", "");
                    intent.putExtra("sort", edSearch.getText().toString().trim());
                    intent.putExtra("keyword", edSearch.getText().toString().trim());
                    startActivityForResult(intent, REQUESTCODE);
                } else {
                    laySearch.setVisibility(View.GONE);
                }
            }
        });

        edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().isEmpty()) {
                    btSearch.setText(getString(R.string.back));
                } else {
                    btSearch.setText(getString(R.string.search));
                }
            }
        });

        listView = (ExpandableListView) findViewById(R.id.lv_goods_sort);
        listView.setFastScrollEnabled(true);
        // The adapter gets lists that are already filled and reads groups and children from them
        // by position.
        expandableAdapter = new ExpandableAdapter(this, group, child);
        listView.setAdapter(expandableAdapter);
        expandableAdapter.notifyDataSetChanged();

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.e("ReferenceGoodsActivity", "groupPosition is" + groupPosition + "childPosition is " + childPosition + child.get(groupPosition).get(childPosition));
                Intent intent = new Intent(context, ReferenceGoodsListActivity.class);
                // The category id is derived from the tapped position, for example group 0, child
                // 2 gives 2003; the keyword is sent empty and the child label becomes the title.
                intent.putExtra("goodId", getGoodsId(groupPosition, childPosition) + "");
                intent.putExtra("sort", child.get(groupPosition).get(childPosition));
                intent.putExtra("keyword", "");
                startActivityForResult(intent, REQUESTCODE);
                // Returning true marks the click as handled.
                return true;
            }
        });

        laySearch = (LinearLayout) findViewById(R.id.lay_search_goods);
        btShowSearch = (Button) findViewById(R.id.bt_show_search);
        btShowSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laySearch.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 2001 from the list screen carries a selection; any other result, including
        // the cancel result from a plain back press, leaves this screen open.
        if (requestCode == REQUESTCODE && resultCode == 2001) {
            // The list screen sets 2001 only together with a "goods" extra, so the extra is
            // present here.
            GoodsModel goodsModel = (GoodsModel) data.getSerializableExtra("goods");
            Log.e("ReferenceGoodsActivity", goodsModel.getText());
            Intent intent = new Intent(context, SentHelpActivity.class);
            intent.putExtra("goods", goodsModel);
            // Result 2000 carries the goods back to whichever screen started this one for a
            // result.
            setResult(2000, intent);
            finish();
        }
    }

    private void getData() {
        // The group titles and the twelve child arrays must line up: child array n belongs to
        // group n, and getGoodsId assumes the same twelve positions.
        String[] groups = context.getResources().getStringArray(R.array.goods_group);
        group = Utils.getArrayList(groups);
        addChild(R.array.goods_child0);
        addChild(R.array.goods_child1);
        addChild(R.array.goods_child2);
        addChild(R.array.goods_child3);
        addChild(R.array.goods_child4);
        addChild(R.array.goods_child5);
        addChild(R.array.goods_child6);
        addChild(R.array.goods_child7);
        addChild(R.array.goods_child8);
        addChild(R.array.goods_child9);
        addChild(R.array.goods_child10);
        addChild(R.array.goods_child11);
    }

    /**
     * Appends to child, so the order of the calls in getData fixes which group each child list
     * belongs to.
     */
    private void addChild(int arrayId) {
        Resources res = context.getResources();
        String children[] = res.getStringArray(arrayId);
        ArrayList<String> arrayList = Utils.getArrayList(children);
        child.add(arrayList);
    }

    // Maps a list position to the server's category id.
    private int getGoodsId(int group, int child) {
        // Each group has its own base plus a one-based child index, for example group 2, child 0
        // gives 12001 and group 11, child 4 gives 1005; a group outside 0 to 11 keeps -1.
        int id = -1;
        switch (group) {
            case 0:
                id = 2000 + child + 1;
                break;
            case 1:
                id = 3000 + child + 1;
                break;
            case 2:
                id = 12000 + child + 1;
                break;
            case 3:
                id = 11000 + child + 1;
                break;
            case 4:
                id = 10000 + child + 1;
                break;
            case 5:
                id = 9000 + child + 1;
                break;
            case 6:
                id = 8000 + child + 1;
                break;
            case 7:
                id = 7000 + child + 1;
                break;
            case 8:
                id = 6000 + child + 1;
                break;
            case 9:
                id = 5000 + child + 1;
                break;
            case 10:
                id = 4000 + child + 1;
                break;
            case 11:
                id = 1000 + child + 1;
                break;
        }
        return id;
    }
}
