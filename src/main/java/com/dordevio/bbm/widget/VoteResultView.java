/*
 * Shows a vote title with a count, and a grid of circular avatars for the voters. setContent works
 * out how many 52dp cells fit across the screen after padding. It starts a new horizontal row
 * every that many avatars and loads each photo from a fixed host prefix joined to the Friend's
 * photo path.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.utils.ViewHelper;

import java.util.ArrayList;

public class VoteResultView extends LinearLayout {

	private TextView tvTitle;
	private LinearLayout layContent;
	private Context context;
	public static final String TAG="VoteResultView";
	
	public VoteResultView(Context context) {
		this(context, null);
		this.context=context;
	}

	public VoteResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vote_result_view, this);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		layContent=(LinearLayout)findViewById(R.id.lay_content);
	}
	
	public void setContent(ArrayList<Friend> imageUrls){
		int padding=ViewHelper.dip2px(context, 12);
		
		ArrayList<ImageView> voteImageViews=new ArrayList<ImageView>();
		int widthAll=ViewHelper.getDisplayMetrics(context).widthPixels-(2*padding);
		int widthOne=ViewHelper.dip2px(context, 52);
		// how many avatars fit in one row
		int number=widthAll/widthOne;
		Log.e(TAG, "number is "+number);
		layContent.setPadding(padding/2,0,padding,padding);
		// This placeholder is replaced on the first pass of the loop, because 0%number is 0.
		LinearLayout row=new LinearLayout(context);
		
		for(int i=0;i<imageUrls.size();i++){
			// A new row is added to layContent at every index that is a multiple of number, so
			// indices 0..5, 6..11 and so on share a row when number is 6.
			if(i%number==0){
				LinearLayout layout=new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(lp);
				layContent.addView(layout);
				row=layout;
			}
			CircularImage imageView=new CircularImage(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(imageView);
			// addView has already given the child default LinearLayout params, so the cast works
			// and the size and margins can be edited in place.
			LayoutParams lp=(LayoutParams) imageView.getLayoutParams();
			int height=ViewHelper.dip2px(context, 40);
			int width=ViewHelper.dip2px(context, 40);
			lp.height=height;
			lp.width=width;
			lp.setMargins(padding, padding, 0, 0);
			imageView.setLayoutParams(lp);
			voteImageViews.add(imageView);
			Utils.loadImage("http://203.0.113.10:9999"+imageUrls.get(i).getPhotoUrl(), imageView);
		}
	}
	
	public void setTitle(String title,String number){
		// Renders as title(number), e.g. "Agree" and "3" give "Agree(3)".
		tvTitle.setText(title+"("+number+")");
	}
}
