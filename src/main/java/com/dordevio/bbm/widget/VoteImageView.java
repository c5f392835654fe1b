/*
 * Vote option tile with an image, a title and an optional label. On show() it swaps the title for
 * a percentage and animates a colored bar across the tile. The constructor records the tile's
 * width once, after the first layout pass, and show() scales that width by the percentage. Only
 * the first show() call takes effect.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.nineoldandroids.animation.ObjectAnimator;

public class VoteImageView extends LinearLayout {

	private ImageView image;
	private TextView tvTitle;
	private TextView tvBg;
	private TextView tvStatistics;
	private ImageView ivLabel;
	private boolean isShow;
	/**
	 * Pixel width of lay, written by the layout listener. It stays 0 until the first layout pass,
	 * so a show() made before then animates the bar to zero width.
	 */
	private int width;
	private RelativeLayout lay;
	
	public VoteImageView(Context context) {
		this(context, null);
	}

	public VoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vote_image_view, this);
		lay=(RelativeLayout)findViewById(R.id.lay);
		// the layout width is only known after the first layout pass
		ViewTreeObserver vto = lay.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener right away means the width comes from the first layout
				// only. Later size changes are not picked up.
				lay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				width=lay.getWidth();
			}
		});
		
		isShow=false;
		image=(ImageView)findViewById(R.id.image);
		tvBg=(TextView)findViewById(R.id.tv_bg);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		tvStatistics=(TextView)findViewById(R.id.tv_statistics);
		ivLabel=(ImageView)findViewById(R.id.label);
		tvBg.setVisibility(View.GONE);
		tvStatistics.setVisibility(GONE);
	}
	
	public ImageView getImage(){
		return image;
	}
	
	public RelativeLayout getLay(){
		return lay;
	}
	public void setTitle(String text){
		tvTitle.setText(text);
		tvTitle.setTextColor(getResources().getColor(R.color.TextColorOrange));
	}
	
	private void setStatistics(int number){
		tvStatistics.setText(String.valueOf(number)+"%");
	}
	
	private void setBg(int id){
		tvBg.setBackgroundColor(getResources().getColor(id));
	}
	
	public void show(int colorId,int statistics){
		if(isShow==false){
			tvTitle.setVisibility(GONE);
			tvStatistics.setVisibility(View.VISIBLE);
			tvBg.setVisibility(View.VISIBLE);
			tvStatistics.setVisibility(View.VISIBLE);
			setBg(colorId);
			setStatistics(statistics);
			// Integer math: a 300 px tile at 45 gives 300*45/100 = 135 px. Multiplying first stops
			// the fraction from truncating to 0.
			performAnimate(width*statistics/100);
		}
		isShow=true;		
	}
	
	/**
	 * Gives ObjectAnimator a "width" property backed by the target's layout params. setWidth
	 * requests a layout so that each animated value gets drawn.
	 */
	private static class ViewWrapper {  
        private View mTarget;  
  
        public ViewWrapper(View target) {  
            mTarget = target;  
        }  
  
        public int getWidth() {  
            return mTarget.getLayoutParams().width;  
        }  
  
        public void setWidth(int width) {  
            mTarget.getLayoutParams().width = width;  
            mTarget.requestLayout();  
        }  
    } 
	private void performAnimate(int width){
		ViewWrapper wrapper=new ViewWrapper(tvBg);
		// Only an end value is given, so the animator reads the start value from getWidth, which
		// is the bar's current layout width.
		ObjectAnimator.ofInt(wrapper, "width", width).setDuration(300).start();
	}
	
	public void setLabel(int resId){
		ivLabel.setImageResource(resId);
		ivLabel.setVisibility(View.VISIBLE);
	}
}
