/*
 * Loads the photo whose path arrives in the "photo" intent extra, scales it to the screen, makes
 * it mutable, rotates it by its EXIF angle and shows a quarter-size preview. onCreateView sets the
 * order: reattach any running static processing task, read the path, wire the views, load the
 * bitmap, then build the preview. photoBitmap is the shared working image for loading, previewing
 * and saving. Tapping the confirm option writes that bitmap as a numbered JPEG in a "bbm" folder
 * on external storage, then returns the new path with result code 11 and finishes the activity.
 */
package com.dordevio.bbm.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lightbox.android.photoprocessing.PhotoProcessing;
import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.CutPhotoActivity;
import com.dordevio.bbm.activity.FilterPhotoActivity;
import com.dordevio.bbm.utils.BitmapLoader;
import com.dordevio.bbm.utils.ExifUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class FilterPhotoFragment extends BaseFragment implements
		View.OnClickListener {

	private ImageView backButton;
	private TextView titleView;
	private TextView saveText;
    ImageView previewView;//预览imageview

	private LinearLayout filterButtonsLayout;

	/**
	 * The working image; loadPhoto and initViews recycle the previous one before it is replaced,
	 * so it must not be drawn after either call.
	 */
	Bitmap photoBitmap = null;

	private String photoPath = null;

	/**
	 * Static, so it outlives fragment recreation; it holds the input path and is overwritten with
	 * the saved path after a successful save.
	 */
	static String photoUrl = "";// 原始照片文件路径

	int filterIndex = 0; // the current filter index

	private ProgressDialog progressDialog = null;//“加载中”提示框

	// a global task to keep processing an image fragment, so that we won't lose
	// task processing while rotating the screen
	static PhotoProcessTask processTask;

	/**
	 * 将图片保存到 /bbm/ 目录下，文件名为原文件名加三位序号
	 * @return 保存后的文件路径，失败时返回空字符串
	 */
	private String savePhoto(Bitmap bitmap) {
		String path;
		// mkdir's result is ignored; if the folder cannot be created, opening the output stream
		// fails and the method returns the empty string.
		String folderStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bbm/";
		File folder = new File(folderStr );
		folder.mkdir();
		File img = new File(getActivity().getIntent().getStringExtra("photo"));
		String name = img.getName();
		// The source name must contain a dot, since substring(0, -1) would throw when lastIndexOf
		// finds none.
		name = name.substring(0,name.lastIndexOf('.'));
		name += "_";
		File resultImg = null;
		String resultPath = "";
		int number = 0;
		// "%%" escapes the percent sign, so this builds "%03d"; for example "IMG_1.jpg" becomes
		// "IMG_1_001.jpeg", then "IMG_1_002.jpeg" if that file already exists.
		String format = String.format("%%0%dd", 3);
		do{
			number++;
			resultPath = name + String.format(format, number) + ".jpeg";
			resultImg = new File(folder,resultPath);
		}while(resultImg.exists());

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(resultImg);
			// JPEG at quality 95; the path is set only once the stream is open.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			path =  resultImg.getAbsolutePath();
		} catch (FileNotFoundException e) {
			// The empty string is the failure signal that onClick checks with isEmpty.
			path = "";
		}finally {
			// Flush and close run in finally, so the stream is released on both the success and
			// the failure path.
			if(out != null){
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return path;
	}

	/**
	 * 初始化UI显示
	 */


	private void initViews(View view) {
		backButton = (ImageView) view
				.findViewById(R.id.iv_regis_nav_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		titleView = (TextView) view
				.findViewById(R.id.tv_regis_nav_title);
		titleView.setText(getString(R.string.string_photo));

		saveText = (TextView) view
				.findViewById(R.id.tv_regis_nav_option);
		saveText.setText(getString(R.string.string_ok));
		saveText.setVisibility(View.VISIBLE);
		saveText.setOnClickListener(this);
		
		previewView = (ImageView) view.findViewById(R.id.photo_preview);
        // Drops any bitmap left over from an earlier view creation before loadPhoto replaces it.
        if (photoBitmap != null) {
			photoBitmap.recycle();
		}

		filterButtonsLayout = (LinearLayout) view.findViewById(R.id.filter_buttons_layout);

		// set events
		for (int i = 0; i < 12; i++) {
			// The layout must hold at least twelve Button children; child i gets filter index i,
			// and a missing child would be null here.
			Button btn = (Button) filterButtonsLayout.getChildAt(i);

			btn.setOnClickListener(new FilterButtonListener(this, i));
		}
	}

	/**
	 * The cast requires the host activity to be a FilterPhotoActivity; the same holds for
	 * dismissLoadingDialog.
	 */
	void showLoadingDialog() {
		((FilterPhotoActivity) getActivity()).showProgressDialog(getString(R.string.string_loading));
	}

	// 将处理后的图片缓存到 cache 目录下的 cached.jpg
	void saveCachedPhoto(Bitmap bitmap) {
		// Skips null and recycled bitmaps; each call overwrites the single cached.jpg at quality
		// 100.
		if (bitmap != null && !bitmap.isRecycled()) {
			File file = new File(getActivity().getCacheDir(), "cached.jpg");
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				// Returns silently when the cache file cannot be opened.
				return;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
			}
		}
	}

	// 以四分之一尺寸显示预览
	void showPreview() {
		if (photoBitmap != null) {
			// Integer division, so 1080×1920 gives 270×480; a side under 4 pixels would give 0,
			// which createScaledBitmap rejects.
			Bitmap preview = Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth() / 4,
					photoBitmap.getHeight() / 4, true);
			previewView.setImageBitmap(preview);
		}
	}

	void dismissLoadingDialog() {
		((FilterPhotoActivity) getActivity()).dismissProgressDialog();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	final void loadPhoto(String photoPath) {
		// load a scaled photo image
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (photoBitmap != null) {
			photoBitmap.recycle();
		}
		// Requested at the screen's pixel width and height rather than full resolution.
		photoBitmap = BitmapLoader.loadScaledBitmap(photoPath, dm.widthPixels, dm.heightPixels);//加载原始图像

		if (photoBitmap != null && photoBitmap.isMutable() == false) {
			// Processing needs a mutable bitmap, so an immutable load is converted first.
			photoBitmap = PhotoProcessing.makeBitmapMutable(photoBitmap);
		}
		int orientationDegrees = ExifUtils.getRotationDegree(photoPath);
		// rotate returns the bitmap to keep, so the field is reassigned.
		photoBitmap = PhotoProcessing.rotate(photoBitmap, orientationDegrees);
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.filter_radius_layout, container,
				false);
		if (processTask != null) {
			// The static task outlives the fragment; pointing its weak reference at this instance
			// sends results to the visible fragment, and the dialog reappears if work is still
			// running.
			processTask.fragment = new WeakReference<>(this);
			if (processTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				showLoadingDialog();
			}
		}
		photoUrl = getActivity().getIntent().getStringExtra("photo");
		Log.e("photo url is ", photoUrl);
		initViews(view);
		loadPhoto(photoUrl);
		showPreview();

		return view;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		String path;
		// Only the confirm option has a case; the back button shares this listener but matches
		// nothing here.
		switch (v.getId()) {
		case R.id.tv_regis_nav_option:
			intent = new Intent(getActivity(), CutPhotoActivity.class);
			path = savePhoto(photoBitmap);
			// On failure a toast is shown and the screen stays open.
			if (path.isEmpty()) {
				showToast("照片保存失败");
				break;
			}
			photoUrl = path;
			intent.putExtra("photo", path);
			// Code 11 with the saved path in "photo" is what the caller receives.
			getActivity().setResult(11, intent);
			getActivity().finish();
			break;
		}

	}


}
