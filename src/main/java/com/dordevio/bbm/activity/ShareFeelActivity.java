/*
 * Composes a post made of text, one cropped photo with labels, and @-mentioned friends. onCreate
 * wires the views and opens the photo picker at once. Camera or album picks go to
 * CutPhotoActivity, and its result adds the photo path and labels; refreshPhotos then decodes the
 * image size. A mention result rebuilds the id string and the avatar row. publish reads
 * uploadedImage, atIds, imageWidth, imageHeight and the Gson-serialized labels and posts them. The
 * static helpers and listener classes take the activity as an argument to reach this state.
 */
package com.dordevio.bbm.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.model.Friend;
import com.dordevio.bbm.model.LabelModel;
import com.dordevio.bbm.http.HttpHelper;
import com.dordevio.bbm.common.RequestParams;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.utils.BitmapUtils;
import com.dordevio.bbm.utils.DensityUtils;
import com.dordevio.bbm.utils.PreferenceUtils;
import com.dordevio.bbm.widget.CircularImage;
import com.dordevio.bbm.widget.LabelImageView;

import java.io.File;
import java.util.ArrayList;

public class ShareFeelActivity extends BaseActivity implements OnClickListener {

	private Context context;
	private ImageView backButton;
	private ImageView addPhotoButton;
	private ImageView publishButton;

	Dialog dialog = null;

	// 照片
	private ArrayList<LabelImageView> photoViews = new ArrayList<LabelImageView>();
	private LinearLayout avatarContainer = null;
	/**
	 * Static, so the list is shared by every instance and outlives this activity; the mention
	 * result reads it.
	 */
	public static ArrayList atFriends = new ArrayList();
	EditText contentEdit;
	TextView atView;
	// @地址
	StringBuffer atIds = new StringBuffer();
	/**
	 * Used both as the crop request code and as the result code the crop screen must return.
	 */
	private static final int REQUEST_CUT = 3;

	// 选择照片回调地址
	String photoPath = "";
	// Image value sent as "img" when publishing
	String uploadedImage = "";

	/**
	 * Replaced wholesale by each crop result.
	 */
	ArrayList labels = new ArrayList();
	ArrayList photoPaths = new ArrayList();

	static void startUpload(ShareFeelActivity activity, ArrayList paths) {
		// UploadThread runs the upload for the given paths off the calling thread.
		new UploadThread(activity, paths).start();
	}

	static Dialog clearDialog(ShareFeelActivity activity) {
		// Drops the reference only; the dialog is not dismissed here.
		activity.dialog = null;
		return null;
	}

	// Sends the text, image, @ friends and labels to the server
	static void publish(ShareFeelActivity activity) {
		activity.showLoading(activity.getString(R.string.populate_friend_list));
		Log.e("ShareFeelActivity", "start+++++++++++++");
		try {
			RequestParams params = new RequestParams();
			String tokensString = PreferenceUtils.getString(activity, "tokens",
					"");
			params.put("uid",
					PreferenceUtils.getString(activity, "user_id", ""));
			params.put("token", tokensString);
			params.put("img", activity.uploadedImage);
			// Trimmed, so leading and trailing spaces are not sent.
			params.put("content", new StringBuffer().append(
					activity.contentEdit.getText().toString().trim())
					.toString());
			params.put("at", activity.atIds.toString());
			// These hold the size of the last bitmap decoded in refreshPhotos, or 0 when no photo
			// was decoded.
			params.put("width", "" + activity.imageWidth);
			params.put("height", "" + activity.imageHeight);
			// Gson turns the label list into a JSON array string.
			params.put("extra", new com.google.gson.Gson().toJson(activity.labels));
			new HttpHelper().post(activity, "https://api.app.example/xinde/save",
					params, new PublishResponseCallback(activity));
		} catch (Exception e) {
			// On any exception the message is toasted and the loading indicator is hidden.
			activity.showToast(e.getMessage());
			activity.hideLoading();
		}
	}

	private void showAvatars(ArrayList friends) {
		// The row is rebuilt from scratch on every call, so earlier avatars never pile up.
		avatarContainer.removeAllViews();
		for (int i = 0; i < friends.size(); i++) {
			CircularImage mImageView = new CircularImage(context);
			avatarContainer.addView(mImageView);
			// Layout params are read after addView because only then does the view hold the
			// LinearLayout params that this cast needs.
			LayoutParams params = (LayoutParams) mImageView.getLayoutParams();
			// Each avatar is a 32dp square with a 4dp left margin, converted to pixels for the
			// screen density.
			params.width = params.height = DensityUtils.dip2px(context, 32.0F);
			params.setMargins(DensityUtils.dip2px(context, 4.0F), 0, 0, 0);
			mImageView.setLayoutParams(params);
			String avararUrl = "http://203.0.113.10:9999"
					+ ((Friend) friends.get(i)).getPhotoUrl();
			AppUtils.displayImage(avararUrl, mImageView);
		}

	}

	private void refreshPhotos() {
		if (photoPaths.size() == 0) {
			// The whole photo area is hidden when no path is stored.
			findViewById(R.id.photos_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.photos_container).setVisibility(View.VISIBLE);
		}
		// Slot i shows path i and extra slots are hidden. Every bitmap is decoded again on each
		// refresh, so with two paths the stored size comes from the second one.
		for (int i = 0; i < photoViews.size(); i++) {
			if (i < photoPaths.size()) {
				Bitmap uploadBitmap = BitmapUtils.decodeFile((String) photoPaths
						.get(i));
				imageWidth = uploadBitmap.getWidth();
				imageHeight = uploadBitmap.getHeight();
				photoViews.get(i).setVisibility(View.VISIBLE);
				photoViews.get(i).getImage().setImageBitmap(uploadBitmap);

			} else {
				photoViews.get(i).setVisibility(View.GONE);
			}
		}
	}

	private void setAtFriends(ArrayList friends) {
		// Reset before rebuilding so earlier mentions don't pile up.
		atIds = null;
		atIds = new StringBuffer();
		for (int i = 0; i < friends.size(); i++) {
			atIds.append(",").append(((Friend) friends.get(i)).getUid());
		}
		showAvatars(friends);
	}

	int imageWidth = 0;
	int imageHeight = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: {
			Log.e("SentHelpActivity", "xiangce");
			// The album result must be 2001 with a "photos" list; only its first entry goes to
			// cropping.
			if (resultCode == 2001) {
				ArrayList<String> selectedPhotos = data
						.getStringArrayListExtra("photos");
				if (!selectedPhotos.isEmpty()) {
					Intent intent = new Intent(ShareFeelActivity.this,
							CutPhotoActivity.class);
					intent.putExtra("photo", selectedPhotos.get(0));
					startActivityForResult(intent, REQUEST_CUT);
				}

			}
		}
			break;
		case 2: {
			Log.e("SentHelpActivity", "paizhao");
			File file = new File(photoPath);
			photoPath = file.getPath();
			// The result code is not checked here; cropping starts only when a file exists at
			// photoPath.
			if (file.isFile()) {
				Intent intent = new Intent(ShareFeelActivity.this,
						CutPhotoActivity.class);
				intent.putExtra("photo", photoPath);
				startActivityForResult(intent, REQUEST_CUT);
			}
		}
			break;
		case REQUEST_CUT:
			if (resultCode == REQUEST_CUT) {
				photoPath = data.getStringExtra("photo");
				// Width and height are only logged; the stored size comes from decoding in
				// refreshPhotos.
				int width = data.getIntExtra("width", 0);
				int height = data.getIntExtra("height", 0);
				labels = null;
				labels = data.getParcelableArrayListExtra("labels");
				for (LabelModel model : (ArrayList<LabelModel>) labels) {
					Log.e("ShareFeelActivity",
							model.getName() + " " + model.getX());
				}
				Log.e("ShareFeelActivity", "width" + width);
				Log.e("ShareFeelActivity", "height" + height);
				// iv_add_photo refuses to open the picker while any path is stored, which keeps
				// this to one photo.
				photoPaths.add(photoPath);
				refreshPhotos();

			}
			break;

		case 100:
			if (resultCode == 101) {
				ArrayList selectedFriends = data
						.getParcelableArrayListExtra("friends");
				Log.e("ShareFeelActivity",
						"friends have " + selectedFriends.size());
				// Rebuilds atIds and the avatar row from the static atFriends list.
				setAtFriends(atFriends);
			}
			break;
		}
	}

	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Bound to the looper of the thread running onCreate, the main thread, so its messages are
		// handled there.
		handler = new ShareFeelHandler(this, Looper.myLooper());
		setContentView(R.layout.activity_share_feel);
		backButton = (ImageView) findViewById(R.id.back_iv);
		backButton.setOnClickListener(new ShareBackClickListener(this));
		addPhotoButton = (ImageView) findViewById(R.id.iv_add_photo);
		addPhotoButton.setOnClickListener(this);
		photoViews.add((LabelImageView) findViewById(R.id.iv_photo0));
		photoViews.add((LabelImageView) findViewById(R.id.iv_photo1));
		photoViews.add((LabelImageView) findViewById(R.id.iv_photo2));
		photoViews.add((LabelImageView) findViewById(R.id.iv_photo3));
		// Four slots, matching the four views added above; each shows a cancel badge and reports
		// taps to onClick.
		for (int i = 0; i < 4; i++) {
			photoViews.get(i).getImage().setScaleType(ScaleType.CENTER_CROP);
			photoViews.get(i).setRightTopLabel(R.drawable.icon_cancel_small);
			photoViews.get(i).setOnClickListener(this);
		}
		publishButton = (ImageView) findViewById(R.id.btn_add_photo);
		publishButton.setOnClickListener(new SharePublishClickListener(this));
		avatarContainer = (LinearLayout) findViewById(R.id.at_users_container);
		contentEdit = (EditText) findViewById(R.id.feel_content_et);
		contentEdit.addTextChangedListener(new ShareContentWatcher(this));
		atView = (TextView) findViewById(R.id.btn_at_friends);
		atView.setOnClickListener(new ShareAtClickListener(this));
		// The picker opens as soon as the screen is created.
		showPickerDialog();
	}

	private void showPickerDialog() {
		// Any earlier picker is dismissed first, so at most one is showing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.pick_pic_dialog);
		// The dialog is 80% of the screen width; for example, 1080 pixels gives 864.
		dialog.getWindow()
				.getAttributes()
				.width = ((int) (0.8 * AppUtils.getScreenWidth(this)));
		((Button) dialog.findViewById(R.id.btn_take_photo))
				.setOnClickListener(new PickCameraClickListener(this));
		((Button) dialog.findViewById(R.id.btn_pick_photo))
				.setOnClickListener(new PickAlbumClickListener(this));
		((Button) dialog.findViewById(R.id.btn_cancel))
				.setOnClickListener(new PickCancelClickListener(this));
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_photo: {
			if (photoPaths.size() > 0) {
				showToast(getString(R.string.can_only_send_a_photo));
				break;
			}
			showPickerDialog();
		}
			break;
		case R.id.iv_photo0: {
			// A tap on the first slot removes the first path and hides its view through
			// refreshPhotos.
			photoPaths.remove(0);
			refreshPhotos();
		}
			break;
		}
	}


}
