/*
 * Lets the user place tag labels over a photo and returns them, with the photo, as the activity
 * result that CutPhotoFragment reads on result code 11. The photo path and size come from the host
 * activity's intent, and onCreateView derives the photo's on-screen size from the screen width and
 * the photo's ratio. Search buttons open pickers with request code 1; onActivityResult turns their
 * result codes 11, 12 and 13 into MyLabelView instances flagged 1, 2 or 0, and onClick counts
 * those flags to enforce per-type limits.
 */
package com.dordevio.bbm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.activity.BaseFragmentActivity;
import com.dordevio.bbm.activity.CutPhotoActivity;
import com.dordevio.bbm.activity.PositionBusinessesActivity;
import com.dordevio.bbm.activity.SearchLabelActivity;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.utils.AppUtils;
import com.dordevio.bbm.widget.MyLabelView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;

/**
 * 添加标签
 */

public class AddLabelFragment extends BaseFragment implements View.OnClickListener {

	private Context context;

	private ImageView backView;
	private TextView titleView;
	private TextView doneView;

	private ImageView photoView;

	/**
	 * Every label added so far, in order; used to reposition labels, count flags and build the
	 * labels extra.
	 */
	ArrayList labelViews = new ArrayList<>();

	RelativeLayout labelContainer;

	private int photoWidth;
	private int photoHeight;
	private String photoPath;

	private int displayWidth;
	private int displayWidthAlt;
	/**
	 * The photo's on-screen size computed in onCreateView; it sizes both the photo view and every
	 * label's placement area.
	 */
	private int labelWidth;
	private int labelHeight;

	private ArrayList pendingLabels = new ArrayList<>();
	private ArrayList removedLabels = new ArrayList<>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// 添加标签view
	private void addLabelView(MyLabelView myLabelView) {
		// Each label gets the photo's display size so it can place itself relative to the photo.
		myLabelView.setWidthAndHeight(labelWidth, labelHeight);
		myLabelView.setOnClickListener(new LabelClickListener(this));
		myLabelView.setLongPressRunnable(new LabelLongPressRunnable(this, myLabelView));
		this.labelViews.add(myLabelView);
		labelContainer.addView(myLabelView);
		// Every label, not only the new one, recomputes its position after the container gains a
		// child.
		for (Object obj : labelViews) {
			MyLabelView lv = (MyLabelView) obj;
			lv.setPosition();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; result codes 11, 12 and 13 create labels flagged 1, 2
		// and 0, and any other result adds nothing.
		switch (requestCode) {
		case 1:
			if (resultCode == 11) {
				MyLabelView myLabelView = new MyLabelView(context);
				myLabelView.setLabelText(data.getStringExtra("label"));
				myLabelView.getLabelModel().setFlag("1");
				myLabelView.initView();
				addLabelView(myLabelView);
			} else if (resultCode == 12) {
				// For code 12 the goods URL comes from the serialized GoodsModel rather than a
				// plain url extra as in code 13.
				GoodsModel goodsModel = (GoodsModel) data
						.getSerializableExtra("goods");
				MyLabelView myLabelView = new MyLabelView(context);
				myLabelView.setLabelText(data.getStringExtra("label"));
				myLabelView.getLabelModel().setFlag("2");
				myLabelView.initView();
				myLabelView.setGoodsUrl(goodsModel.getUrl());
				addLabelView(myLabelView);
			} else if (resultCode == 13) {
				MyLabelView myLabelView = new MyLabelView(context);
				myLabelView.setLabelText(data.getStringExtra("label"));
				myLabelView.getLabelModel().setFlag("0");
				myLabelView.initView();
				myLabelView.setGoodsUrl(data.getStringExtra("url"));

				addLabelView(myLabelView);
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Flags are tallied on every click before the switch: flag 1 counts as local, flag 2 as g,
		// and anything else, such as flag 0, as c.
		int cLabelFlagCount = 0;
		int gLabelFlagCount = 0;
		int localLabelFlagCount = 0;
		for (Object obj : labelViews) {
			MyLabelView lv = (MyLabelView) obj;
			if (lv.getLabelModel().getFlag().equals("1")) {
				localLabelFlagCount++;
			} else if (lv.getLabelModel().getFlag().equals("2")) {
				gLabelFlagCount++;
			} else {
				cLabelFlagCount++;
			}
		}

		switch (view.getId()) {
		// 返回
		case R.id.tv_title_left_selector:
			getActivity().finish();
			break;
		// 下一步
		case R.id.tv_title_right:
			Intent intent = new Intent(context, CutPhotoActivity.class);
			intent.putExtra("photo", photoPath);
			intent.putExtra("width", photoWidth);
			intent.putExtra("height", photoHeight);
			ArrayList labels = new ArrayList<>();
			for (Object obj : labelViews) {
				MyLabelView lv = (MyLabelView) obj;
				labels.add(lv.getLabelModel());
			}
			intent.putParcelableArrayListExtra("labels", labels);
			((BaseFragmentActivity) context).setResult(11, intent);
			getActivity().finish();
			break;
		// 搜索标签
		case R.id.tv_p_v02_add_label_fragment_search_label:
			// At most three flag-1 labels: with three already placed the picker does not open.
			if (localLabelFlagCount < 3) {
				Intent local = new Intent(getActivity(),
						SearchLabelActivity.class);
				local.putExtra("sort", "1");
				startActivityForResult(local, 1);
			} else {
				showToast(getString(R.string.only_3_local));
			}

			break;
		// 商家
		case R.id.tv_p_v02_add_label_fragment_search_goods:
			// Only one flag-0 label is allowed; the picker opens only while none exists.
			if (cLabelFlagCount <= 0) {
				startActivityForResult(new Intent(getActivity(),
						PositionBusinessesActivity.class), 1);
			} else {
				showToast(getString(R.string.only_one_creat));
			}

			break;
		case R.id.tv_p_v02_add_label_fragment_search_my_focus_label:
			// At most three flag-2 labels, checked the same way as the flag-1 limit.
			if (gLabelFlagCount < 3) {
				Intent local = new Intent(getActivity(),
						SearchLabelActivity.class);
				local.putExtra("sort", "2");
				startActivityForResult(local, 1);
			} else {
				showToast(getString(R.string.only_3_bbm));
			}

			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.p_v02_fragment_add_label,
				container, false);

		// Width and height default to 0 when the intent lacks them.
		photoPath = getActivity().getIntent().getStringExtra("photo");
		photoWidth = getActivity().getIntent().getIntExtra("width", 0);
		photoHeight = getActivity().getIntent().getIntExtra("height", 0);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// 当前屏幕分辨率
		displayWidth = displayMetrics.widthPixels;
		displayWidthAlt = displayMetrics.widthPixels;

		// 图片比例大于8:9
		if ((double) photoWidth / (double) photoHeight > (double) 8 / 9) {
			labelWidth = displayWidth;
			labelHeight = displayWidth * photoHeight / photoWidth;
		}
		// 图片比例小于等于8:9
		else {
			// Height is fixed at 9/8 of the screen width and width follows the photo ratio; an
			// 800x1000 photo gets height 1215 and width 1080*9*800/1000/8 = 972.
			labelHeight = (int) (displayWidth * 9 / 8D);
			labelWidth = (int) (displayWidth * 9D * photoWidth / photoHeight / 8D);
		}

		backView = (ImageView) view.findViewById(R.id.tv_title_left_selector);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);

		titleView = (TextView) view.findViewById(R.id.tv_title_bar_title);
		titleView.setText(getString(R.string.add_label));

		doneView = (TextView) view.findViewById(R.id.tv_title_right);
		doneView.setText(getString(R.string.next));
		doneView.setVisibility(View.VISIBLE);
		doneView.setOnClickListener(this);

		view.findViewById(R.id.tv_p_v02_add_label_fragment_search_label)
				.setOnClickListener(this);
		view.findViewById(R.id.tv_p_v02_add_label_fragment_search_goods)
				.setOnClickListener(this);
		view.findViewById(R.id.tv_p_v02_add_label_fragment_search_my_focus_label)
				.setOnClickListener(this);

		labelContainer = (RelativeLayout) view
				.findViewById(R.id.rl_p_v02_add_label_fragment_container);
		photoView = (ImageView) view
				.findViewById(R.id.iv_p_v02_add_label_fragment_photo);

		photoView.setLayoutParams(new RelativeLayout.LayoutParams(labelWidth,
				labelHeight));

		ImageDownloader.Scheme.FILE.wrap(photoPath);

		// The file path is wrapped with the image loader's file scheme so it is read from local
		// storage.
		AppUtils.displayImage(ImageDownloader.Scheme.FILE.wrap(photoPath), photoView);

		return view;
	}
}
