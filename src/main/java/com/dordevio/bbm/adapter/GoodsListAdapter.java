/*
 * Backs a paged goods list whose rows show a photo, title and price, with data arriving in batches
 * that are appended or prepended. Binding the last row calls ReferenceGoodsListActivity.play()
 * once at least 10 items are loaded, so the context must be that activity. The add and delete
 * methods change the list without calling notifyDataSetChanged, so the caller has to do that
 * afterwards for the list to redraw.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.ReferenceGoodsListActivity;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.utils.Utils;

import java.util.LinkedList;
import java.util.List;

public class GoodsListAdapter extends BaseAdapter{
    private Context context;
    /**
     * A LinkedList: addFirst at the head is constant time, while get(position) in getView walks
     * the nodes.
     */
    private LinkedList<GoodsModel> mInfos;
    public GoodsListAdapter(Context context) {
        this.context = context;

        mInfos = new LinkedList<GoodsModel>();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Example for the check below: with 10 items, binding position 9 calls play(); with 9
        // items nothing is called. play() runs again whenever that last row is rebound.
        GoodsModel goodsModel = mInfos.get(position);
        // reaching the last item of a full page asks the activity for more
        if (position == mInfos.size() - 1 && mInfos.size() >= 10) {
            ((ReferenceGoodsListActivity) context).play();
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reference_goods_list_activity_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ivPhoto = (ImageView) convertView.findViewById(R.id.goods_pic);
            viewHolder.tvText = (TextView) convertView.findViewById(R.id.goods_title);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.goods_price);
            viewHolder.tvRoot = (TextView) convertView.findViewById(R.id.goods_root);
            convertView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.tvText.setText(goodsModel.getText());
        viewHolder.tvPrice.setText(goodsModel.getPrice());
        // The placeholder goes in before the load, so a recycled row never shows the previous
        // item's photo while the new one arrives.
        viewHolder.ivPhoto.setImageResource(R.drawable.water_empty_photo);
        viewHolder.ivPhoto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 350));
        Utils.loadImage(goodsModel.getImage(), viewHolder.ivPhoto);
        return convertView;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ViewHolder {
        ImageView ivPhoto;
        TextView tvText;
        TextView tvPrice;
        TextView tvRoot;
    }
    /**
     * Empties the list without redrawing.
     */
    public void deleteAllDate() {
        mInfos.clear();
    }
    /**
     * Appends the batch in its given order.
     */
    public void addItemLast(List<GoodsModel> datas) {
        mInfos.addAll(datas);
    }
    /**
     * Inserts each item at the head in turn, which reverses the batch: adding [a, b, c] to [x]
     * gives [c, b, a, x].
     */
    public void addItemTop(List<GoodsModel> datas) {
        for (GoodsModel info : datas) {
          mInfos.addFirst(info);
      }
  }
}
