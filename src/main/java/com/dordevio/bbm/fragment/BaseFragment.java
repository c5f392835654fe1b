/*
 * Base fragment that gives subclasses a single reusable toast and a standard message for failed
 * requests.
 */
package com.dordevio.bbm.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.Prompts;

/**
 * Fragment 基类：提示
 */
public class BaseFragment extends Fragment {

    private Toast mToast;

    public void showToast(String msg) {
        // The Toast returned by Prompts.alert is kept in mToast and passed back on the next call.
        mToast = Prompts.alert(getActivity(), mToast, msg);
    }

    /**
     * 请求出错时提示
     */
    public void onRequestError() {
        showToast(getString(R.string.request_error));
    }
}
