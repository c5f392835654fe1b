/*
 * Renders goods category names as coloured square tiles for a grid, using the context and names
 * list kept by GoodsCategoryAdapter. Tile width is a quarter of the screen width left after an 80
 * dp margin. Each tile's background cycles through eight ring drawables by position.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.ViewHelper;

import java.util.List;

public class GoodsCategoryForVendorAdapter extends GoodsCategoryAdapter {

    public GoodsCategoryForVendorAdapter(Context context, List<String> names) {
        super(context, names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Example: on a 1080 px wide screen where dip2px gives 240 px for 80 dp, each tile is
        // (1080 - 240) / 4 = 210 px square. Integer division drops any remainder.
        if (convertView == null) {
            textView = new TextView(context);
            int windowsWidth = ViewHelper.getDisplayMetrics(context).widthPixels;
            int marge = ViewHelper.dip2px(context, 80);
            int width = (windowsWidth - marge) / 4;
            textView.setLayoutParams(new AbsListView.LayoutParams(width,
                    width));
            textView.setPadding(8, 8, 8, 8);
            textView.setGravity(Gravity.CENTER);
            // Colour comes from the position; a recycled view takes its new position's colour
            // below.
            textView.setBackgroundResource(getColorResource(position + 1));
            textView.setTextColor(Color.WHITE);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setSingleLine(true);
            textView.setTextSize(14);
        } else {
            textView = (TextView) convertView;
            textView.setBackgroundResource(getColorResource(position + 1));
        }
        String name = names.get(position);
        textView.setText(name);
        return textView;
    }
    /**
     * Picks one of eight ring drawables from number modulo 8. Callers pass position + 1: position
     * 0 gives 1 and ring1, position 7 gives 8, remainder 0 and ring8, and position 8 wraps back to
     * ring1. Case 1 keeps the initial ring1, and a negative number gives a negative remainder that
     * matches no case, which also leaves ring1.
     */
    int getColorResource(int number) {
        int source = R.drawable.ring1;
        switch (number%8) {
            case 0:
                source = R.drawable.ring8;
                break;
            case 1:
                break;
            case 2:
                source = R.drawable.ring2;
                break;
            case 3:
                source = R.drawable.ring3;
                break;
            case 4:
                source = R.drawable.ring4;
                break;
            case 5:
                source = R.drawable.ring5;
                break;
            case 6:
                source = R.drawable.ring6;
                break;
            case 7:
                source = R.drawable.ring7;
                break;
        }

        return source;
    }
}
