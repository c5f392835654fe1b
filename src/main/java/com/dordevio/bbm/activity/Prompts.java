/*
 * Static helpers that let several screens reuse one Toast and one progress dialog. Each show
 * method takes the instance from the previous call, or null, and creates one only when none is
 * given. It then updates the text and returns the instance so the caller can keep it for next
 * time. closeRequestDialog may be called from any thread and re-posts itself to the main looper
 * when needed.
 */
package com.dordevio.bbm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 居中提示和请求进度框，BaseActivity、BaseActivity1、BaseFragmentActivity 和 AdapterFragment 共用
 */
public final class Prompts {

    private Prompts() {
    }

    /**
     * 居中显示 msg，toast 为上次用的（可为 null），返回这次用的
     */
    public static Toast alert(Context context, Toast toast, String msg) {
        if (toast == null) {
            // Uses the application context, so the toast holds no reference to the passed-in
            // context itself.
            toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
        return toast;
    }

    /**
     * 显示进度框，dialog 为上次用的（可为 null），返回这次用的
     */
    public static Dialog showRequestDialog(Activity activity, Dialog dialog, String msg) {
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
        }
        ((ProgressDialog) dialog).setMessage(msg);
        // Show is skipped when the dialog is already visible, so repeated requests only change its
        // message.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * 关闭进度框；没有显示时什么也不做，子线程里调用时转到主线程
     */
    public static void closeRequestDialog(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // Dialog views must be changed on the main thread. Off it, the same call is posted to the
        // main looper, where the null check passes again and the dismiss runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closeRequestDialog(dialog);
                }
            });
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
