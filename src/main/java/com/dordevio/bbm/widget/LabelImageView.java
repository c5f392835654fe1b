/*
 * Compound view that inflates a layout with a main image and two overlay label images, then
 * exposes a setter for each. The label setters also make their image visible, so a label stays as
 * the layout defines it until its setter runs. setImage only swaps the drawable.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordevio.bbm.R;

public class LabelImageView extends LinearLayout {

	private ImageView ivImage;
	private ImageView ivLabel;
	private ImageView ivLabelRightTop;
	
	public LabelImageView(Context context) {
		this(context, null);
	}

	public LabelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children to this view, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.label_image_view, this);
		ivImage=(ImageView)findViewById(R.id.image);
		ivLabel=(ImageView)findViewById(R.id.label);
		ivLabelRightTop=(ImageView)findViewById(R.id.label_right_top);
	}
	/**
	 * Just set image, not setScaleType
	 */
	public void setImage(int resId){
		ivImage.setImageResource(resId);
	}
	
	public void setLabel(int resId){
		ivLabel.setImageResource(resId);
		ivLabel.setVisibility(View.VISIBLE);
	}
	
	public void setRightTopLabel(int resId){
		ivLabelRightTop.setImageResource(resId);
		ivLabelRightTop.setVisibility(View.VISIBLE);
	}
	
	public ImageView getImage(){
		return ivImage;
	}
}
