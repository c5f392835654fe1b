/*
 * Downloads one installation package on a worker thread into the app's files directory, showing
 * progress in one ongoing notification that is replaced at the end by a success or failure notice.
 * onStartCommand starts at most one download at a time. The worker thread does only network and
 * file work and posts every notification update to the main thread through handler, so
 * showProgress, finishDownload and the downloading flag are touched only there. When the download
 * ends, finishDownload clears both download flags and stops the service.
 */
package com.dordevio.bbm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import com.dordevio.bbm.R;
import com.dordevio.bbm.config.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本安装包，通知栏显示下载进度
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String APK_URL = "http://api.app.example/download/bbm.apk";
    private static final String APK_NAME = "bbm.apk";
    /**
     * The progress and final notices share this id, so each notify replaces the previous
     * notification instead of adding a new one.
     */
    private static final int NOTIFY_ID = 1;
    private static final String CHANNEL_ID = "download";

    private final DownloadBinder binder = new DownloadBinder();
    private NotificationManager notificationManager;
    private Handler handler;
    /**
     * Makes onStartCommand ignore repeated start requests while a download runs; only
     * finishDownload resets it.
     */
    private boolean downloading = false;
    /**
     * The last percentage shown; starting at -1 makes the first showProgress(0) post a
     * notification.
     */
    private int lastProgress = -1;

    /**
     * An empty binder: it exposes no methods, so bound clients cannot control the download through
     * it.
     */
    public class DownloadBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). On those versions newBuilder
        // uses CHANNEL_ID, so the channel must exist before the first notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!downloading) {
            downloading = true;
            showProgress(0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }).start();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so an
        // interrupted download is not resumed on its own.
        return START_NOT_STICKY;
    }

    /**
     * 下载到应用的文件目录（外部存储不可用时用内部目录）
     */
    private void download() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        // The result of mkdirs is ignored. If the directory cannot be created, opening the output
        // stream throws and the download is reported as failed.
        dir.mkdirs();
        final File apk = new File(dir, APK_NAME);
        HttpURLConnection conn = null;
        boolean ok = false;
        try {
            conn = (HttpURLConnection) new URL(APK_URL).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the length is unknown. In that case the total >
                // 0 test skips every progress update, and the notification stays at 0%.
                long total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(apk);
                try {
                    byte[] buffer = new byte[8192];
                    long count = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        count += len;
                        if (total > 0) {
                            // Computes the percentage from the bytes copied so far, in long
                            // arithmetic so the product cannot overflow: 4,194,304 of 8,388,608
                            // bytes gives 50. A post is made for every buffer read, but
                            // showProgress drops repeats, so the notification changes at most 101
                            // times.
                            final int progress = (int) (count * 100 / total);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(progress);
                                }
                            });
                        }
                    }
                } finally {
                    // Closes both streams even when a read or write throws. The exception still
                    // reaches the outer catch, which leaves ok false.
                    out.close();
                    in.close();
                }
                // Set only after the whole body has been copied, so any exception or non-200
                // response leaves ok false.
                ok = true;
            } else {
                Log.e(TAG, "download failed, response code " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (!ok) {
            // Removes a partial or empty file so that a failed attempt does not leave a truncated
            // package in place.
            apk.delete();
        }
        // Copied into a final local because the anonymous Runnable can capture only effectively
        // final variables.
        final boolean success = ok;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishDownload(success, apk);
            }
        });
    }

    private Notification.Builder newBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, CHANNEL_ID);
        }
        return new Notification.Builder(this);
    }

    /**
     * 通知栏进度
     */
    private void showProgress(int progress) {
        // Skips rebuilding the notification when the percentage has not changed.
        if (progress == lastProgress) {
            return;
        }
        lastProgress = progress;
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
        views.setTextViewText(R.id.download_app_name, getString(R.string.app_name) + getString(R.string.acct_downloading));
        views.setProgressBar(R.id.downlaod_progress_horizontal, 100, progress, false);
        views.setTextViewText(R.id.tv_progress, progress + "%");
        // Marked ongoing so the user cannot swipe the progress notice away while the download
        // runs.
        Notification notification = newBuilder()
                .setSmallIcon(R.drawable.ic_launcher)
                .setContent(views)
                .setOngoing(true)
                .build();
        notificationManager.notify(NOTIFY_ID, notification);
    }

    private void finishDownload(boolean success, File apk) {
        Log.e(TAG, "download " + (success ? "done: " + apk.getPath() : "failed"));
        String text = getString(success ? R.string.app_upgrade_download_sucess : R.string.app_upgrade_download_fail);
        // Auto-cancel, so tapping the final notice dismisses it; it takes the place of the ongoing
        // progress notice.
        Notification notification = newBuilder()
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(NOTIFY_ID, notification);
        // Cleared on the main thread, together with the application-wide flag, just before the
        // service stops, so a later start request can begin a new download.
        downloading = false;
        AppApplication.getInstance().setDownload(false);
        stopSelf();
    }
}
