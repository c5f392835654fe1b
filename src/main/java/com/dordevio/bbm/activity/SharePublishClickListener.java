/*
 * Shows the loading indicator and starts uploading activity.photoPaths. The indicator stays up
 * across both steps until ShareFeelHandler hides it on a failed upload or PublishResponseCallback
 * hides it when the publish reply arrives.
 */
package com.dordevio.bbm.activity;

import android.view.View;

import com.dordevio.bbm.R;

/**
 * 分享心得：发布（先上传照片，上传完由 ShareFeelHandler 提交心得）
 */
class SharePublishClickListener implements View.OnClickListener {

    private final ShareFeelActivity activity;

    SharePublishClickListener(ShareFeelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showLoading(activity.getString(R.string.populate_friend_list));
        ShareFeelActivity.startUpload(activity, activity.photoPaths);
    }
}
