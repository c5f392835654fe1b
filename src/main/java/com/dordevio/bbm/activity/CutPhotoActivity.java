/*
 * Hosts a CutPhotoFragment as the single fragment that SingleFragmentActivity obtains through
 * createFragment.
 */
package com.dordevio.bbm.activity;

import android.support.v4.app.Fragment;

import com.dordevio.bbm.fragment.CutPhotoFragment;

/**
 * 裁剪图片
 */
public class CutPhotoActivity extends SingleFragmentActivity {
    @Override
    protected final Fragment createFragment() {
        return new CutPhotoFragment();
    }
}
