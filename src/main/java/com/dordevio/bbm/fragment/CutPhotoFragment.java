/*
 * Loads the photo named by the host intent into a fixed-ratio crop view, lets the user rotate it
 * and cycle the crop ratio, and on Next saves the crop as a new JPEG and opens AddLabelActivity
 * with request code 1. When that screen returns result code 11, its photo, size and labels are
 * forwarded unchanged in an Intent targeting ShareFeelActivity, set as this activity's result with
 * code 3, and the activity finishes. The fragment owns the source bitmap and recycles it on reload
 * and on destroy.
 */
package com.dordevio.bbm.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.AddLabelActivity;
import com.dordevio.bbm.activity.ShareFeelActivity;
import com.dordevio.bbm.utils.BitmapLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CutPhotoFragment extends BaseFragment implements View.OnClickListener {

	private ImageView backView;
	private TextView titleView;
	private TextView nextView;

	private TextView rotateButton;
	private TextView aspectRatioButton;
	private CropImageView cropView;

	private Bitmap sourceBitmap;
	private Bitmap croppedBitmap;

	/**
	 * aspectX and aspectY start at 1:1, matching the square ratio set in onCreateView.
	 */
	private int aspectX = 1;
	private int aspectY = 1;
	/**
	 * Counts presses of the ratio button; taken modulo 4 it selects the next ratio.
	 */
	private int aspectIndex = 0;

	/**
	 * Names the output after the original photo's base name plus an underscore and a three-digit
	 * counter, taking the first name not yet present in the bbm directory; IMG.jpg gives
	 * IMG_001.jpeg, or IMG_002.jpeg if that exists. Returns the absolute path, or an empty string
	 * when the file cannot be opened.
	 */
	private String saveBitmap(Bitmap bitmap) {
		File photoFile = new File(getActivity().getIntent().getStringExtra(
				"photo"));

		File bbmDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/bbm/");

		bbmDir.mkdir();

		String photoName = photoFile.getName();

		String noExtension = photoName.substring(0,
				photoName.lastIndexOf('.'));

		String retName = noExtension + '_';

		int count = 3; // 序号位数

		// With count 3 this builds the pattern %03d, so index 7 becomes 007.
		String format = String.format("%%0%dd", count);

		int idx = 0;
		File outFile;
		// idx is incremented before use, so the first candidate is _001.
		do {
			idx++;
			String newPhotoName = retName + String.format(format, idx)
					+ ".jpeg";
			outFile = new File(bbmDir, newPhotoName);
		} while (outFile.exists());

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(outFile);
			// Quality 95; the path is returned only after compression has written into the open
			// stream.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
			return outFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			return "";
		} finally {
			// The stream is flushed and closed in finally on both the success and the not-found
			// paths.
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == 11) {
				String photoPath = data.getStringExtra("photo");
				int photoWidht = data.getIntExtra("width", 0);
				int photoHeight = data.getIntExtra("height", 0);
				ArrayList labels = data.getParcelableArrayListExtra("labels");
				Intent intent = new Intent(getActivity(), ShareFeelActivity.class);
				intent.putExtra("width", photoWidht);
				intent.putExtra("height", photoHeight);
				intent.putParcelableArrayListExtra("labels", labels);
				intent.putExtra("photo", photoPath);
				// Result code 3 carries the photo, size and labels to whichever activity started
				// this one.
				getActivity().setResult(3, intent);
				getActivity().finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 返回
		case R.id.tv_title_left_selector:
			getActivity().finish();
			break;
		// 下一步
		case R.id.tv_title_right:
			croppedBitmap = cropView.getCroppedImage();
			// 保存
			String savePath = saveBitmap(croppedBitmap);
			// An empty path means saving failed; the user stays on this screen to retry.
			if (savePath.isEmpty()) {
				showToast("照片保存失败");
				break;
			}
			// 图片宽度
			int croppedWidth = croppedBitmap.getWidth();
			// 图片高度
			int croppedHeight = croppedBitmap.getHeight();
			Intent intent = new Intent(getActivity(), AddLabelActivity.class);
			intent.putExtra("photo", savePath);
			intent.putExtra("width", croppedWidth);
			intent.putExtra("height", croppedHeight);
			// Request code 1 ties AddLabelActivity's reply to the case handled in
			// onActivityResult.
			startActivityForResult(intent, 1);
			break;
		// 旋转90度
		case R.id.tv_p_v02_cut_photo_fragment_rotate:
			cropView.rotateImage(90);
			break;
		// 切换裁剪尺寸
		case R.id.tv_p_v02_cut_photo_fragment_aspect_ratio:
			// The post-increment uses the old index, so presses cycle 16:9, 3:4, 4:3 and back to
			// 1:1, repeating every four presses.
			switch (aspectIndex++ % 4) {
			case 0:
				aspectX = 16;
				aspectY = 9;
				cropView.setAspectRatio(aspectX, aspectY);
				break;
			case 1:
				aspectX = 3;
				aspectY = 4;
				cropView.setAspectRatio(aspectX, aspectY);
				break;
			case 2:
				aspectX = 4;
				aspectY = 3;
				cropView.setAspectRatio(aspectX, aspectY);
				break;
			case 3:
				aspectX = 1;
				aspectY = 1;
				cropView.setAspectRatio(aspectX, aspectY);
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.p_v02_fragment_cut_photo,
				container, false);

		backView = (ImageView) view.findViewById(R.id.tv_title_left_selector);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);

		titleView = (TextView) view.findViewById(R.id.tv_title_bar_title);
		titleView.setText(getString(R.string.add_label));

		nextView = (TextView) view.findViewById(R.id.tv_title_right);
		nextView.setOnClickListener(this);
		nextView.setVisibility(View.VISIBLE);
		nextView.setText(getString(R.string.next));

		rotateButton = (TextView) view
				.findViewById(R.id.tv_p_v02_cut_photo_fragment_rotate);
		aspectRatioButton = (TextView) view
				.findViewById(R.id.tv_p_v02_cut_photo_fragment_aspect_ratio);
		aspectRatioButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);
		cropView = (CropImageView) view
				.findViewById(R.id.iv_p_v02_cut_photo_fragment);
		// The fixed ratio is on from the start; 10:10 gives the same square as the initial 1:1
		// fields.
		cropView.setFixedAspectRatio(true);
		cropView.setAspectRatio(10, 10);

		/* 获得屏幕大小 */
		getResources().getDisplayMetrics();
		/* 将资源转为位图 */
		if (null != sourceBitmap) {
			sourceBitmap.recycle();
		}
		// The photo path from the host intent is loaded with the bounds 360 and 640 passed to
		// BitmapLoader.
		sourceBitmap = BitmapLoader.loadBitmap(getActivity()
				.getIntent().getStringExtra("photo"), 360, 640);
		cropView.setImageBitmap(sourceBitmap);
		return view;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared after recycling so a later onCreateView does not recycle the same bitmap twice.
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
	}
}
