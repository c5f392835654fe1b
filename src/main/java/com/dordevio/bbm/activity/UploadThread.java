/*
 * Background thread for sharing an experience. It passes each selected image path through
 * ImageTools.saveBefore and posts the resulting files with the user's credentials through the
 * blocking UploadUtil.uploadFile. The response string then goes to the activity's handler.
 */
package com.dordevio.bbm.activity;

import android.os.Message;

import com.dordevio.bbm.common.UploadUtil;
import com.dordevio.bbm.utils.ImageTools;
import com.dordevio.bbm.utils.PreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 分享心得：上传照片（压缩后），把服务器的回应交给 ShareFeelHandler；没有照片时回应为 null
 */
class UploadThread extends Thread {

    private final ShareFeelActivity activity;
    private final ArrayList paths;

    UploadThread(ShareFeelActivity activity, ArrayList paths) {
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public void run() {
        // Obtained up front so that every run sends a message. obj stays null when paths is empty
        // and is "" when the upload fails.
        Message message = activity.handler.obtainMessage();
        if (!paths.isEmpty()) {
            ArrayList<File> files = new ArrayList<File>();
            for (Object path : paths) {
                files.add(new File(ImageTools.saveBefore((String) path)));
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("appmark", "sampleapp");
            // Both credentials default to an empty string when none is stored.
            params.put("user_id", PreferencesUtils.getStringPreference(activity, "user_id", ""));
            params.put("token", PreferencesUtils.getStringPreference(activity, "tokens", ""));
            message.obj = UploadUtil.uploadFile(files, "fileData",
                    "https://203.0.113.41:8888/lxfsws/fsws/lxfs/upload?apptype=2", params);
        }
        activity.handler.sendMessage(message);
    }
}
