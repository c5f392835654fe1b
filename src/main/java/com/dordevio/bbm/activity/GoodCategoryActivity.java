/*
 * Lets the user pick goods by category, search term or vendor, then returns the chosen goods to
 * the caller. onCreate first parses goods_sort.xml from assets and keeps one category group,
 * chosen by a score from the user's age and sex. initView then fills eight category tiles from
 * that group and a grid of names from a string array chosen by the same score. Every tile, grid
 * item, search action and vendor button opens a child screen with REQUESTCODE. A 2001 result
 * carrying "goods" is passed back to this screen's caller as result 2000, and the activity closes.
 * initGoodsSortData must run before initView, because the tile loop reads goodsSortBig.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.adapter.GoodsCategoryAdapter;
import com.dordevio.bbm.model.GoodsModel;
import com.dordevio.bbm.model.GoodsSortBig;
import com.dordevio.bbm.model.GoodsSortSmall;
import com.dordevio.bbm.service.GoodsXmlParserHandler;
import com.dordevio.bbm.utils.PreferencesManger;
import com.dordevio.bbm.utils.PreferencesUtils;
import com.dordevio.bbm.utils.Utils;
import com.dordevio.bbm.widget.ClearEditText;
import com.dordevio.bbm.widget.GridViewForScrollView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class GoodCategoryActivity extends BaseActivity1 {

	private static final String TAG = "GoodCategoryActivity";
	private static final int BTSEARCHTAG = 123456;
	
	private Context context = null;
	
	/**
	 * Every child screen is started with this one code, so onActivityResult can tell results apart
	 * only by their result code.
	 */
	private int REQUESTCODE = 1000;
	private LinearLayout layCategory1 = null;
	private LinearLayout layCategory2 = null;
	private ImageView ivSearch = null;
	private LinearLayout laySearch = null;
	private Button btSearch = null;
	private ClearEditText etSearch = null;
	private ImageView ivBack = null;
	private ImageView ivGoodsForVendor;
	
	/**
	 * Group picked from the parsed list by getSort; it stays null if the asset cannot be opened or
	 * parsed.
	 */
	private GoodsSortBig goodsSortBig;
	private GoodsCategoryAdapter adapter;
	private GridViewForScrollView gridView;
	/**
	 * Kept in grid order so a clicked position indexes it directly.
	 */
	private ArrayList<String> goodsCategoryNames; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_category_activity);
		context = this;
		initGoodsSortData();
		initView();
	}

	private void initView() {
		// The grid names come from the age-dependent string array chosen in getGoodsCategory.
		goodsCategoryNames = Utils.getArrayList(getGoodsCategory());
		gridView = (GridViewForScrollView) findViewById(R.id.gv_for_category);
		
		adapter = new GoodsCategoryAdapter(context, goodsCategoryNames);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the selection screen with the category name as a String, unlike the tiles
				// below, which pass a GoodsSortSmall.
				GoodSelectActivity.actionGoodSelectActivity(context, goodsCategoryNames.get(position), REQUESTCODE);
			}
		});
		
		layCategory1 = (LinearLayout) findViewById(R.id.lay_category1);
		layCategory2 = (LinearLayout) findViewById(R.id.lay_category2);
		// Fills two rows of four tiles: entries 0 to 3 go into layCategory1 and entries 4 to 7
		// into layCategory2 at index i - 4. Each tile needs an ImageView at child 0 and a TextView
		// at child 1, and the group needs at least eight entries.
		for (int i = 0; i < 8; i++) {
			// A final copy of i, so each anonymous listener keeps its own index.
			final int number = i;
			if (i < 4) {
				((TextView) ((LinearLayout) layCategory1.getChildAt(i)).getChildAt(1)).setText(goodsSortBig.getSortSmallList().get(number).getName());
				((ImageView) ((LinearLayout) layCategory1.getChildAt(i)).getChildAt(0)).setImageResource(getGoodsSortImage(goodsSortBig.getSortSmallList().get(number).getNumber()));
				((LinearLayout) layCategory1.getChildAt(i)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						GoodSelectActivity.actionGoodSelectActivity(context, goodsSortBig.getSortSmallList().get(number),  REQUESTCODE);
					}
				});
			} else {
				((TextView) ((LinearLayout) layCategory2.getChildAt(i - 4)).getChildAt(1)).setText(goodsSortBig.getSortSmallList().get(number).getName());
				((ImageView) ((LinearLayout) layCategory2.getChildAt(i - 4)).getChildAt(0)).setImageResource(getGoodsSortImage(goodsSortBig.getSortSmallList().get(number).getNumber()));
				((LinearLayout) layCategory2.getChildAt(i - 4)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						GoodSelectActivity.actionGoodSelectActivity(context, goodsSortBig.getSortSmallList().get(number),  REQUESTCODE);
					}
				});
			}
			
		}
		
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivSearch = (ImageView) findViewById(R.id.iv_search_goods);
		ivSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reveals the search panel, which is not shown by this screen until the icon is
				// tapped.
				findViewById(R.id.lay_search).setVisibility(View.VISIBLE);
			}
		});
		btSearch = (Button) findViewById(R.id.bt_search);
		etSearch = (ClearEditText) findViewById(R.id.ed_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The button is disabled while the text is blank after trimming. The watcher only
				// fires on edits, so the starting state comes from the layout.
				if (s.toString().trim().isEmpty()) {
					btSearch.setEnabled(false);
				} else {
					btSearch.setEnabled(true);
				}
			}
		});
		btSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoodSelectActivity.actionGoodSelectActivity(context, etSearch.getText().toString().trim(),  REQUESTCODE);
			}
		});
		
		laySearch = (LinearLayout) findViewById(R.id.lay_search_text);
		// Each of the first four children must be a TextView; tapping one searches for its trimmed
		// label.
		for (int i = 0; i < 4; i++) {
			laySearch.getChildAt(i).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GoodSelectActivity.actionGoodSelectActivity(context, ((TextView) v).getText().toString().trim(), REQUESTCODE);
				}
			});
		}
		
		ivGoodsForVendor = (ImageView) findViewById(R.id.iv_good_for_vendor);
		ivGoodsForVendor.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodCategoryActivity.this, GoodsForVendorCategoryActivity.class);
				// Uses the same REQUESTCODE, so a vendor pick also arrives through the 2001 branch
				// below.
				startActivityForResult(intent, REQUESTCODE);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a 2001 result is handled, and it is assumed to carry an Intent with "goods". The
		// SentHelpActivity target only labels the returned Intent, because setResult does not
		// start it.
		if (requestCode == REQUESTCODE && resultCode == 2001) {
			GoodsModel goodsModel = (GoodsModel) data.getSerializableExtra("goods");
			Intent intent = new Intent(context,SentHelpActivity.class);
			intent.putExtra("goods", goodsModel);
			setResult(2000, intent);
			finish();
		}
	}
	
	/**
	 * Returns a score from 0 to 3: 2 is added when the age from "bday" is over 24, and 1 when the
	 * sex is "1". For example, age 30 with sex "1" gives 3, and age 20 with sex "0" gives 0.
	 */
	private int getSort() {
		String sex = "0";
		int peopleSort = 0;
		sex = PreferencesManger.getSex(context);
		if (Utils.getAge(PreferencesUtils.getStringPreference(context, "bday", "")) > 24) {
			peopleSort += 2;
		}
		if (sex.equals("1")) {
			peopleSort += 1;
		}
		return peopleSort;
	}
	
	private void initGoodsSortData() {
		InputStream input = null;
		try {
			// The handler's list is indexed by getSort, so it needs at least four groups to cover
			// every score. Any exception is printed and leaves goodsSortBig unset.
			input = getAssets().open("goods_sort.xml");
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();
			GoodsXmlParserHandler handler = new GoodsXmlParserHandler();
			parser.parse(input, handler);
			input.close();
			List<GoodsSortBig> goodsSortBigList = handler.getDataList();
			goodsSortBig = goodsSortBigList.get(getSort());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric number. Values 1 to 11 map
	 * to a drawable, and anything else returns 0, which is not a drawable.
	 */
	private int getGoodsSortImage(String number) {
		int numberSort = Integer.parseInt(number);
		int imageNumber = 0;
		switch (numberSort) {
		case 1:
			imageNumber = R.drawable.category1;
			break;
		case 2:
			imageNumber = R.drawable.category2;
			break;
		case 3:
			imageNumber = R.drawable.category3;
			break;
		case 4:
			imageNumber = R.drawable.category4;
			break;
		case 5:
			imageNumber = R.drawable.category5;
			break;
		case 6:
			imageNumber = R.drawable.category6;
			break;
		case 7:
			imageNumber = R.drawable.category7;
			break;
		case 8:
			imageNumber = R.drawable.category8;
			break;
		case 9:
			imageNumber = R.drawable.category5;
			break;
		case 10:
			imageNumber = R.drawable.category10;
			break;
		case 11:
			imageNumber = R.drawable.category11;
			break;

		default:
			break;
		}
		return imageNumber;
	}
	
	/**
	 * A score of 2 or more (age over 24) selects the older list whatever the sex. For example,
	 * score 1 (sex "1", age 20) still gets the younger list.
	 */
	private String[] getGoodsCategory() {
		Resources res = getResources();
		String [] result = null;
		int sort = getSort();
		if (sort >= 2) {
			result = res.getStringArray(R.array.goods_category_for_old);
		} else {
			result = res.getStringArray(R.array.goods_category_for_young);
		}
		return result;
	}
}
