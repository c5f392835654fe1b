/*
 * Feeds a two-level expandable list: group rows show an icon, a down arrow and a title, and child
 * rows show one string each. The group count comes from the group list. Group titles, however, are
 * read by position from the goods_group string array, and icons come from a fixed
 * position-to-drawable switch, so the list, the array and the switch must line up. Children come
 * from a list of lists indexed first by group position. Every row view is inflated fresh, and
 * convertView is never reused.
 */
package com.dordevio.bbm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandableAdapter extends BaseExpandableListAdapter {
  
    private Context context;  
    List<String> group;  
    /**
     * The outer index is the group position and the inner index the child position. It must hold
     * one inner list per group, or getChildrenCount and getChildView throw
     * IndexOutOfBoundsException.
     */
    ArrayList<ArrayList<String>> child;
    /**
     * Group titles are indexed by group position in getGroupView, so this array needs at least as
     * many entries as the group list.
     */
    private String[] goodsNames;

  
    public ExpandableAdapter(Context context,  List<String> group,  
            ArrayList<ArrayList<String>> childs) {
        this.context = context;  
        this.group = group;  
        this.child = childs;
        this.context = context;
        // The titles are fetched once here, so a change to the string array only shows up in a new
        // adapter.
        goodsNames = context.getResources().getStringArray(R.array.goods_group);
    }  
  
    @Override  
    public boolean hasStableIds() {  
        return false;  
    }  
  
    @Override  
    public View getChildView(int groupPosition, int childPosition,  
            boolean isLastChild, View convertView, ViewGroup parent) {

        // Inflating with a null parent means the root layout params from the XML are not applied.
        // The root must be a RelativeLayout, or the cast fails.
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater) context.  
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(  
                R.layout.expandable_child_item, null);  

        TextView name = (TextView) layout.findViewById(R.id.tv_child);
        name.setText(child.get(groupPosition).get(childPosition));

        return layout;  
    }  
  
    @Override  
    public boolean isChildSelectable(int groupPosition, int childPosition) {  
        return true;  
    }  
  
    @Override  
    public int getGroupCount() {
        return group.size();  
    }  
  
    @Override  
    public int getChildrenCount(int groupPosition) {  
        return child.get(groupPosition).size();  
    }  
  
    @Override  
    public Object getGroup(int groupPosition) {
        return group.get(groupPosition);  
    }  
  
    @Override  
    public Object getChild(int groupPosition, int childPosition) {  
        return child.get(groupPosition).get(childPosition);  
    }  
  
    /**
     * IDs are plain positions, so child IDs repeat across groups (child 0 of every group has ID
     * 0), which fits hasStableIds returning false.
     */
    @Override  
    public long getGroupId(int groupPosition) {  
        return groupPosition;  
    }  
  
    @Override  
    public long getChildId(int groupPosition, int childPosition) {  
        return childPosition;  
    }  
  
    @Override  
    public View getGroupView(int groupPosition, boolean isExpanded,  
                             View convertView, ViewGroup parent) {  
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater) context.  
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(  
                R.layout.expandable_group, null);  
        ImageView imageViewIcon = (ImageView) layout.findViewById(R.id.iv_icon_group);
        imageViewIcon.setImageResource(getDrawable(groupPosition));
        ImageView imageView = (ImageView) layout.findViewById(R.id.iv_group);
        // The arrow image is the same whether or not the group is expanded; isExpanded is not
        // read.
        imageView.setImageResource(R.drawable.arrow_down);

        TextView v = (TextView) layout.findViewById(R.id.text_group);
        // The title comes from goodsNames by position, not from the group list. A group list
        // longer than the array throws ArrayIndexOutOfBoundsException here.
        String selectedGoodsName = goodsNames[groupPosition];
        v.setText(selectedGoodsName);
        return layout;  
    }

    /**
     * Maps a group position to its icon: positions 0 to 11 select goods0 to goods11 in order, so
     * position 3 gives goods3.
     */
    private int getDrawable(int number) {
        int source = 1;
        switch (number) {
            case 0:
                source = R.drawable.goods0;
                break;
            case 1:
                source = R.drawable.goods1;
                break;
            case 2:
                source = R.drawable.goods2;
                break;
            case 3:
                source = R.drawable.goods3;
                break;
            case 4:
                source = R.drawable.goods4;
                break;
            case 5:
                source = R.drawable.goods5;
                break;
            case 6:
                source = R.drawable.goods6;
                break;
            case 7:
                source = R.drawable.goods7;
                break;
            case 8:
                source = R.drawable.goods8;
                break;
            case 9:
                source = R.drawable.goods9;
                break;
            case 10:
                source = R.drawable.goods10;
                break;
            case 11:
                source = R.drawable.goods11;
                break;
        }

        return source;
    }
}
