/*
 * Passes one page of the feel-list reply to ShowFeelFragment.parseFeels, along with the page
 * marker so the parser can tell the first page from later ones.
 */
package com.dordevio.bbm.fragment;

import com.dordevio.bbm.http.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心得列表一页的回应，page 为这一页的起点（"" 为第一页）
 */
class FeelListCallback extends RequestCallBack {

    private final ShowFeelFragment fragment;
    private final String page;

    FeelListCallback(ShowFeelFragment fragment, String page) {
        this.fragment = fragment;
        this.page = page;
    }

    @Override
    public void onLoadingComplete(String result) {
        try {
            ShowFeelFragment.parseFeels(fragment, new JSONObject(result), page);
        } catch (JSONException e) {
            // Unparseable text ends up here. This includes the empty string that HttpHelper sends
            // for a failure with no body.
            fragment.onRequestError();
        }
    }
}
