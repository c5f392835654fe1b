/*
 * Shows a swipeable gallery of the image addresses passed in the "images" extra, starting at
 * "image_index", with a "current/total" label. ImagePagerAdapter inflates each page on demand. The
 * shared Universal Image Loader instance fills each page and shows a progress bar while it loads.
 * Absolute addresses pass through unchanged, while relative paths are prefixed with IMAGE_HOST.
 */
package com.dordevio.bbm.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 大图浏览：左右滑动查看一组图片
 * extra "images"：图片地址（完整地址或服务器上的相对路径），"image_index"：先显示第几张
 */
public class ImagePagerActivity extends BaseActivity {

    private static final String IMAGE_HOST = "http://203.0.113.10:9999";

    private String[] images;
    private TextView tvIndicator;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager_ac);
        images = getIntent().getStringArrayExtra("images");
        // A missing extra becomes an empty array, so getCount and the indicator never dereference
        // null.
        if (images == null) {
            images = new String[0];
        }
        int index = getIntent().getIntExtra("image_index", 0);

        // Empty addresses and failed loads both show the launcher icon. Bitmaps are cached in
        // memory and on disk, scaled exactly to the view and decoded as RGB_565, which takes two
        // bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        tvIndicator = (TextView) findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        pager.setCurrentItem(index);
        // The label is set here for the starting page and kept current afterwards by
        // onPageSelected. Reading getCurrentItem shows the page the pager settled on, e.g. index 2
        // of 5 images gives "3/5".
        showIndicator(pager.getCurrentItem());
    }

    /**
     * 显示 “当前/总数”
     */
    private void showIndicator(int position) {
        // Positions are zero-based, hence the +1: position 0 of 4 images shows "1/4".
        tvIndicator.setText((position + 1) + "/" + images.length);
    }

    /**
     * 相对路径加上图片服务器地址
     */
    private String getImageUrl(String image) {
        if (image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        return IMAGE_HOST + image;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key returned by instantiateItem, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_page_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            final ProgressBar loading = (ProgressBar) view.findViewById(R.id.loading);
            // The listener only toggles the progress bar; the placeholder image on failure comes
            // from options.
            ImageLoader.getInstance().displayImage(getImageUrl(images[position]), imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            loading.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            loading.setVisibility(View.GONE);
                        }
                    });
            // The inflated view is both added to the container and returned, so destroyItem
            // removes the same object.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
