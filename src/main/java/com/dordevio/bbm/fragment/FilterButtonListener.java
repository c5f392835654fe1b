/*
 * Click handler for one filter button, which starts a PhotoProcessTask that applies the filter at
 * the bound index.
 */
package com.dordevio.bbm.fragment;

import android.view.View;

/**
 * 滤镜按钮：在后台给原图加第 index 个滤镜
 */
class FilterButtonListener implements View.OnClickListener {

    private final FilterPhotoFragment fragment;
    private final int index;

    FilterButtonListener(FilterPhotoFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // The task is kept in a static field that onPostExecute sets back to null. Another click
        // replaces the reference without cancelling a running task.
        FilterPhotoFragment.processTask = new PhotoProcessTask(fragment);
        FilterPhotoFragment.processTask.execute(index);
    }
}
