/*
 * Hosts a FilterPhotoFragment, returned from createFragment so SingleFragmentActivity places it as
 * its only content.
 */
package com.dordevio.bbm.activity;

import android.support.v4.app.Fragment;

import com.dordevio.bbm.fragment.FilterPhotoFragment;

/**
 * 过滤图片
 */
public class FilterPhotoActivity extends SingleFragmentActivity {
    @Override
    protected final Fragment createFragment() {
        return new FilterPhotoFragment();
    }
}
