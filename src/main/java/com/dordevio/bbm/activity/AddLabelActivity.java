/*
 * Hosts an AddLabelFragment as the only screen content, supplied through SingleFragmentActivity's
 * createFragment hook.
 */
package com.dordevio.bbm.activity;

import android.support.v4.app.Fragment;

import com.dordevio.bbm.fragment.AddLabelFragment;

public class AddLabelActivity extends SingleFragmentActivity {
    @Override
    protected final Fragment createFragment() {
        return new AddLabelFragment();
    }

}
