/*
 * Adapter for the two-column experience feed. It works directly on the list it is given, so
 * changes made through clear and addAll are visible to the owner. Binding the last row asks the
 * fragment for the next page, at most once per list size.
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
import com.dordevio.bbm.fragment.ShowFeelFragment;
import com.dordevio.bbm.model.FeelModel;
import com.dordevio.bbm.utils.Utils;

import java.util.LinkedList;
import java.util.List;

/**
 * 心得瀑布流的格子：按原图宽高比显示照片，下面是作者头像、内容和顶的人数。
 * 直接改动 fragment 持有的列表；绑定到最后一格时让 fragment 加载下一页，
 * 每个列表长度只要一次（空的下一页不会再引来请求）。
 */
public class FeelAdapter extends BaseAdapter {

    private ShowFeelFragment fragment;
    private Context context;
    private LinkedList feels;
    /**
     * List size for which loadMore was last requested; -1 means none since construction or the
     * last clear.
     */
    private int requestedAt = -1;

    public FeelAdapter(ShowFeelFragment fragment, Context context, LinkedList feels) {
        this.fragment = fragment;
        this.context = context;
        this.feels = feels;
    }

    public void clear() {
        feels.clear();
        requestedAt = -1;
    }

    public void addAll(List list) {
        feels.addAll(list);
    }

    @Override
    public int getCount() {
        return feels.size();
    }

    @Override
    public Object getItem(int position) {
        return feels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: with 20 items, binding position 19 sets requestedAt to 20 and loads once, and
        // binding it again does nothing. A page of 10 raises the size to 30, so position 29
        // triggers again. An empty page leaves the size at 20, and no further request follows.
        if (position == feels.size() - 1 && feels.size() != requestedAt) {
            requestedAt = feels.size();
            fragment.loadMore();
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feel_item, parent, false);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.iv_feel_photo);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_feel_avatar);
            holder.content = (TextView) convertView.findViewById(R.id.tv_feel_content);
            holder.ding = (TextView) convertView.findViewById(R.id.tv_feel_ding);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FeelModel feel = (FeelModel) feels.get(position);
        // 两列，格子宽为半屏
        int width = Utils.getScreenWidth(context) / 2;
        // Keeps the photo's aspect ratio at cell width. A 360-pixel cell and a 400x600 photo give
        // 360*600/400 = 540. A zero width falls back to a square cell instead of dividing by zero.
        int height = feel.getWidth() > 0 ? width * feel.getHeight() / feel.getWidth() : width;
        holder.photo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // Resetting to the placeholder first stops a recycled cell from showing the previous
        // item's photo while the new one loads.
        holder.photo.setImageResource(R.drawable.water_empty_photo);
        Utils.loadImage("http://203.0.113.10:9999" + feel.getPhotoUrl(), holder.photo);
        Utils.loadImage("http://203.0.113.10:9999" + feel.getFriend().getPhotoUrl(), holder.avatar);
        holder.content.setText(feel.getContent());
        holder.ding.setText(feel.getCommentNumber());
        return convertView;
    }

    /**
     * Caches the child views so recycled cells skip findViewById.
     */
    static class ViewHolder {
        ImageView photo;
        ImageView avatar;
        TextView content;
        TextView ding;
    }
}
