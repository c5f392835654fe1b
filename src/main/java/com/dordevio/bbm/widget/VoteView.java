/*
 * Text vote option whose result bar is sized from a width the caller supplies through setWidth.
 * setShow sizes the bar at once. show() animates it over 300 ms, and only on the first call. Both
 * need setWidth first, or the bar ends up with zero width.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.nineoldandroids.animation.ObjectAnimator;

public class VoteView extends LinearLayout {

	private TextView tvTitle;
	private TextView tvBg;
	private TextView tvStatistics;
	private boolean isShow;
	private int width;
	private RelativeLayout lay;
	
	public VoteView(Context context) {
		this(context, null);
	}

	public VoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vote_view, this);
		lay=(RelativeLayout)findViewById(R.id.lay);
		Log.e("_____________", lay.getWidth()+"");
		isShow=false;
		tvBg=(TextView)findViewById(R.id.tv_bg);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		tvStatistics=(TextView)findViewById(R.id.tv_statistics);
		tvBg.setVisibility(View.GONE);
		tvStatistics.setVisibility(GONE);
	}

	public void setTitle(String title){
		tvTitle.setText(title);
		tvTitle.setTextColor(getResources().getColor(R.color.TextColorOrange));
	}
	
	public void setWidth(int width){
		// Must be called before show or setShow, because both scale this value by the percentage.
		this.width=width;
	}
	
	private void setStatistics(int number){
		tvStatistics.setText(String.valueOf(number)+"%");
	}
	
	private void setBg(int id){
		tvBg.setBackgroundColor(getResources().getColor(id));
	}
	
	/**
	 * Shows the result bar at once, without animation.
	 */
	public void setShow(int colorId,int statistics){
			tvTitle.setTextColor(getResources().getColor(R.color.TextColorGrayLight));
			tvBg.setVisibility(View.VISIBLE);
			// Writes the layout width directly with no requestLayout. The GONE-to-VISIBLE change
			// above requests the layout that applies it, so getWidth below still logs the old
			// size.
			tvBg.getLayoutParams().width=width*statistics/100;
			Log.e("++++++++++++++", width*statistics/100+"width is "+width+" statisticsText is "+statistics);
			tvStatistics.setVisibility(View.VISIBLE);
			setBg(colorId);
			setStatistics(statistics);
			Log.e("++++++++++++++", tvBg.getWidth()+"");
		// Marking the view as shown makes any later show() call do nothing.
		isShow=true;		
	}
	
	public void show(int colorId,int statistics){
		if(isShow==false){
			tvTitle.setTextColor(getResources().getColor(R.color.TextColorGrayLight));
			tvBg.setVisibility(View.VISIBLE);
			tvStatistics.setVisibility(View.VISIBLE);
			setBg(colorId);
			setStatistics(statistics);
			// Example: width 600 at 30 animates the bar to 600*30/100 = 180 px.
			performAnimate(width*statistics/100);
			Log.e("++++++++++++++",width*statistics/100+ "width is "+width+" statisticsText is "+statistics);
		}
		isShow=true;		
	}
	
	/**
	 * Exposes the target's layout width as a "width" property that the animator can drive, and
	 * requests a layout on each step.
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
		// With only an end value, the start is read from getWidth, the bar's current layout width.
		ObjectAnimator.ofInt(wrapper, "width", width).setDuration(300).start();
	}
	
}
