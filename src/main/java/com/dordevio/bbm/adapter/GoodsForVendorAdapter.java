/*
 * Lists a vendor's goods with a photo, title and price per row, recycling row views through a
 * ViewHolder stored as the view's tag. Each bind shows a placeholder image first and then hands
 * the image address to Utils.loadImage. That way a recycled row does not keep the previous item's
 * photo while the new one loads.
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
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.utils.Utils;

import java.util.List;

public class GoodsForVendorAdapter extends BaseAdapter {
    private Context context;
    private List<GoodsModel> goodsModels;

    public GoodsForVendorAdapter(Context context, List<GoodsModel> goodsModels) {
        this.context = context;
        this.goodsModels = goodsModels;
    }

    /**
     * Clears the list currently held before taking the new reference, so a caller still holding
     * the old list sees it emptied. Passing the same list object empties it before it is kept.
     */
    public void setData(List<GoodsModel>goodsModels) {
        this.goodsModels.clear();
        this.goodsModels = goodsModels;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return goodsModels.size();
    }

    @Override
    public Object getItem(int position) {
        return goodsModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        GoodsModel goodsModel = goodsModels.get(position);
        if (convertView == null) {
            // Inflated with a null parent, so the item layout's root params are not applied. The
            // fixed image params set below supply the photo size instead.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reference_goods_list_activity_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ivPhoto = (ImageView) convertView.findViewById(R.id.goods_pic);
            viewHolder.tvText = (TextView) convertView.findViewById(R.id.goods_title);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.goods_price);
            viewHolder.tvRoot = (TextView) convertView.findViewById(R.id.goods_root);
            convertView.setTag(viewHolder);
        }
        // The holder is read back from the tag on both paths, so a freshly built holder and one
        // from a recycled view are handled alike.
        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.tvText.setText(goodsModel.getText());
        viewHolder.tvPrice.setText(goodsModel.getPrice());
        viewHolder.ivPhoto.setImageResource(R.drawable.water_empty_photo);
        // MATCH_PARENT width, and the height is a fixed 350 px, replaced on every bind.
        viewHolder.ivPhoto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 350));
        Utils.loadImage(goodsModel.getImage(), viewHolder.ivPhoto);
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row. tvRoot is looked up
     * but not bound.
     */
    class ViewHolder {
        ImageView ivPhoto;
        TextView tvText;
        TextView tvPrice;
        TextView tvRoot;
    }
}
