/*
 * Handles push SDK broadcasts by their integer action extra. A pass-through payload is parsed as
 * JSON and posted as a notification, and the payload's flag decides what a tap opens. A new client
 * id is stored in Constants.CID and sent to the server by setNewCid. Before parsing starts, the
 * main list screen, when the application holds one, is told to show its marker, so the marker
 * appears even when the payload is malformed.
 */
package com.dordevio.bbm.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.HelpBuyMessageActivity;
import com.dordevio.bbm.activity.MainListActivity;
import com.dordevio.bbm.activity.MessageNewFriendActivity;
import com.dordevio.bbm.common.AsyncHttpClient;
import com.dordevio.bbm.common.AsyncHttpResponseHandler;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.config.AppApplication;
import com.dordevio.bbm.config.Constants;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	static final String TAG = PushReceiver.class.getSimpleName();
	/**
	 * Overwritten by every payload; it only carries the built notification to notify.
	 */
	private Notification myNotification;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action="
				+ bundle.getInt("action"));

		// Action 10001 carries a byte payload and 10002 carries a client id; every other action is
		// ignored.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// The bytes are decoded with the platform default charset.
				String data = new String(payload);

				Log.e(TAG, "Got Payload:" + data);
				Activity mainListActivity = AppApplication.getInstance()
						.getMainListActivity();
				if (mainListActivity != null) {
					((MainListActivity) mainListActivity).setPointShow();
				}
				try {
					JSONObject json = new JSONObject(data);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							context);
					// Flags 1 and 2 open the help-buy message screen with the fid, and flag 3
					// opens the new-friend screen with no extras. A missing flag, fid, uid, title
					// or msg key throws JSONException, which the catch below swallows, so nothing
					// is posted.
					if (json.getInt("flag") == 1 || json.getInt("flag") == 2) {
						String fid = json.getString("fid");
						String uid = json.getString("uid");
						String title = json.getString("title");
						String msg = json.getString("msg");

						builder = new NotificationCompat.Builder(context);
						builder.setContentTitle(title);
						builder.setContentText(msg);
						builder.setSmallIcon(R.drawable.ic_launcher)
								.setAutoCancel(true);
						builder.setDefaults(Notification.DEFAULT_SOUND);
						Intent notifyIntent = new Intent(context,
								HelpBuyMessageActivity.class);
						notifyIntent.putExtra("fid", fid);
						// Needed because the activity is started from a receiver context rather
						// than from an activity.
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 0 with FLAG_UPDATE_CURRENT makes every flag 1 or 2 push
						// reuse one PendingIntent and overwrite its fid. Newer platform releases
						// require the explicit FLAG_IMMUTABLE.
						PendingIntent pi = PendingIntent.getActivity(
								context, 0, notifyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						builder.setContentIntent(pi);

					} else if (json.getInt("flag") == 3) {
						String fid = json.getString("fid");
						String uid = json.getString("uid");
						String title = json.getString("title");
						String msg = json.getString("msg");
						builder = new NotificationCompat.Builder(context);
						builder.setContentTitle(title);
						builder.setContentText(msg);
						builder.setSmallIcon(R.drawable.ic_launcher)
								.setAutoCancel(true);
						builder.setDefaults(Notification.DEFAULT_SOUND);
						Intent notifyIntent = new Intent(context,
								MessageNewFriendActivity.class);
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent pi = PendingIntent.getActivity(
								context, 0, notifyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						builder.setContentIntent(pi);
					}

					myNotification = builder.build();
					NotificationManager manager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed id 0 makes each push replace the notification already shown
					// instead of adding another.
					manager.notify(0, myNotification);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		case 10002:
			// 获取ClientID(CID)，并上传到服务器
			String cid = bundle.getString("clientid");
			// Constants.CID is set whatever the server does with the cid, because setNewCid's
			// failure handler only logs.
			setNewCid(cid);
			Constants.CID = cid;
			Log.e(TAG, "cid is " + cid);
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the uid and token from AppApplication together with the new cid; the response
	 * callbacks do nothing beyond logging.
	 */
	private void setNewCid(final String cid) {
		try {
			RequestParams params = new RequestParams();
			params.put("uid", AppApplication.getInstance().getUid());
			params.put("token", AppApplication.getInstance().getToken());
			params.put("cid", cid);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(AppApplication.getInstance(),
					"https://api.shop.example/user/updatecid", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							Log.e(TAG, "++++++++++onStart");
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							Log.e(TAG, "++++++++++++++++++++++onSuccess");
						}

						@Override
						public void onFailure(Throwable error, String content) {
							// Nothing retries the upload or records that the cid was not
							// delivered.
							Log.e(TAG, "onFailure");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
