/*
 * Applies a filter off the main thread. onPreExecute shows the loading dialog, and doInBackground
 * reloads the original photo and filters it. onPostExecute stores the result and the filter index,
 * then shows the preview and writes the cache. The fragment is held through a WeakReference and
 * checked for null at every step, so the task does not keep a destroyed fragment alive.
 */
package com.dordevio.bbm.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lightbox.android.photoprocessing.PhotoProcessing;

import java.lang.ref.WeakReference;

/**
 * 重新载入原图并加滤镜；完成后显示预览、存缓存。fragment 换了（转屏）时由新的 fragment 接手。
 */
class PhotoProcessTask extends AsyncTask<Integer, Void, Bitmap> {

    WeakReference<FilterPhotoFragment> fragment;
    private int index;

    PhotoProcessTask(FilterPhotoFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    @Override
    protected void onPreExecute() {
        FilterPhotoFragment f = fragment.get();
        if (f != null) {
            f.showLoadingDialog();
        }
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Saved here for onPostExecute, which records it as the fragment's current filter.
        index = params[0];
        FilterPhotoFragment f = fragment.get();
        if (f == null) {
            return null;
        }
        // Reloading from photoUrl every time means each filter is applied to the original, not
        // stacked on the previous result.
        f.loadPhoto(FilterPhotoFragment.photoUrl);
        return PhotoProcessing.filterPhoto(f.photoBitmap, index);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Cleared before the null check, so the static slot is freed even when the fragment is
        // gone.
        FilterPhotoFragment.processTask = null;
        FilterPhotoFragment f = fragment.get();
        if (f == null) {
            return;
        }
        // A null result leaves the earlier bitmap and filter index unchanged but still closes the
        // dialog.
        if (result != null) {
            f.photoBitmap = result;
            f.filterIndex = index;
            f.showPreview();
            f.saveCachedPhoto(result);
        }
        f.dismissLoadingDialog();
    }
}
