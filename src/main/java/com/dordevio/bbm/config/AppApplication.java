/*
 * Process-wide application object. onCreate publishes the instance and sets up image loading,
 * push, and a location client whose fixes go to one registered listener. It also keeps an ordered
 * list of open activities, which activities add themselves to and remove themselves from. The list
 * is used to find the main list page and to close every page at exit. It also exposes the stored
 * user id and token.
 */
package com.dordevio.bbm.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.dordevio.bbm.activity.MainListActivity;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance must not be used before the application is created.
     */
    private static AppApplication instance;

    /** 打开着的界面 */
    private List<Activity> activityList = new LinkedList<Activity>();

    /** 是否正在下载新版本 */
    private boolean download;

    /** 百度定位 */
    public LocationClient mLocationClient;

    private OnUpdateLocationListener onUpdateLocationListener;

    public static AppApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 图片加载
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Destroying first lets init succeed if a configuration is already present in this
        // process.
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // 个推
        PushManager.getInstance().initialize(this);

        // 百度定位
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Null fixes, and fixes that arrive before any listener is set, are dropped rather
                // than queued.
                if (location == null || onUpdateLocationListener == null) {
                    return;
                }
                onUpdateLocationListener.onPlay(location.getLatitude(), location.getLongitude(),
                        location.getAddrStr());
            }
        });
    }

    /**
     * 定位结果的回调
     */
    public interface OnUpdateLocationListener {
        void onPlay(double lat, double lng, String addr);
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null stops forwarding.
     */
    public void setUpdateLocation(OnUpdateLocationListener listener) {
        this.onUpdateLocationListener = listener;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void deleteActivity(Activity activity) {
        activityList.remove(activity);
    }

    public void removeActivity(Activity activity) {
        deleteActivity(activity);
    }

    /**
     * 主列表界面，没有打开时为null
     */
    public Activity getMainListActivity() {
        // Scans from the most recently added entry, so the newest main list page wins if several
        // are open.
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity activity = activityList.get(i);
            if (activity instanceof MainListActivity) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 关闭所有界面，退出程序
     */
    public void exitClass() {
        // Iterating a copy leaves the loop unaffected if finishing an activity leads back to
        // deleteActivity on the live list.
        List<Activity> activities = new ArrayList<Activity>(activityList);
        activityList.clear();
        for (Activity activity : activities) {
            // Pages that are already finishing are skipped, so finish is not called on them twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 退出程序
     */
    public void exitApp(Context context) {
        // The context argument is not used.
        exitClass();
    }

    public String getUid() {
        // Returns an empty string when no user id has been stored; getToken behaves the same way.
        return PreferencesUtils.getStringPreference(this, "user_id", "");
    }

    public String getToken() {
        return PreferencesUtils.getStringPreference(this, "tokens", "");
    }
}
