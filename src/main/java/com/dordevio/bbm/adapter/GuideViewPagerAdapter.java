/*
 * Feeds a fixed list of prebuilt page views to a ViewPager, adding a position's view when
 * instantiated and removing it when destroyed; because the view itself is returned as the page
 * key, isViewFromObject compares by identity.
 */
package com.dordevio.bbm.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class GuideViewPagerAdapter extends PagerAdapter {

	private List pageViews;

	public GuideViewPagerAdapter(List pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) pageViews.get(position));
	}

	@Override
	public Object instantiateItem(View view, int position) {
		((ViewPager) view).addView((View) pageViews.get(position), 0);
		return pageViews.get(position);
	}

	@Override
	public Parcelable saveState() {
		// Returning null keeps no adapter state across saves.
		return null;
	}
}
