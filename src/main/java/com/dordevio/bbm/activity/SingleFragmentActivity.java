/*
 * Base page hosting one fragment in fragmentContainer, which the subclass supplies through
 * createFragment. Progress-dialog helpers forward to the base class.
 */
package com.dordevio.bbm.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dordevio.bbm.R;

/**
 * 只放一个 Fragment 的页面：子类在 createFragment 里给出 Fragment；标题栏 frameTitle 默认隐藏
 */
public abstract class SingleFragmentActivity extends BaseFragmentActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment. So createFragment
        // runs only when the container is empty, and adding again would stack a duplicate.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
        }
    }

    public void showProgressDialog(String msg) {
        showRequestDialog(msg);
    }

    public void dismissProgressDialog() {
        closeRequestDialog();
    }
}
