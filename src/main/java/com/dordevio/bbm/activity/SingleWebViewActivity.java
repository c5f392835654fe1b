/*
 * Shows score pages from the server in a WebView chosen by the sort extra, passing the stored user
 * id and token as query parameters. onCreate first loads the base score page; then, for sorts 1 to
 * 4, it sets the title and loads that sort's page in its place, while any other sort keeps the
 * base page with no title. The header's right text opens another sort of this same activity, and
 * back steps through the WebView's history before closing the screen.
 */
package com.dordevio.bbm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordevio.bbm.R;
import com.dordevio.bbm.utils.PreferenceUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class SingleWebViewActivity extends BaseActivity implements
		View.OnClickListener {

	Context context;

	private ImageView backButton;
	private TextView titleText;
	private TextView rightText;
	WebView webView;

	IWXAPI wxApi;
	/**
	 * Read from the sort extra; it is 0 when the extra is missing, which matches no case of the
	 * switch.
	 */
	int sortType = 0;

	public static void start(Context context, int sort) {
		Intent intent = new Intent(context, SingleWebViewActivity.class);
		intent.putExtra("sort", sort);
		context.startActivity(intent);
	}

	// appends the current time so that each value is unique
	static String buildTransaction(String type) {
		return type + System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		setContentView(R.layout.activity_single_web_view);

		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
		wxApi.registerApp("YOUR_WX_APP_ID");

		Intent intent = getIntent();
		sortType = intent.getIntExtra("sort", 0);
		backButton = (ImageView) this.findViewById(R.id.back_btn);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.tv_title);
		rightText = (TextView) findViewById(R.id.tv_right_button);

		webView = (WebView) findViewById(R.id.wv_mybill_alipay);
		// Automatic image loading is on only from KitKat upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.webView.getSettings().setLoadsImagesAutomatically(true);
		} else {

			this.webView.getSettings().setLoadsImagesAutomatically(false);
		}
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Returning true after loadUrl keeps every link inside this WebView instead of handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		String token = PreferenceUtils.getString(this, "tokens", "");

		String uid = PreferenceUtils.getString(this, "user_id", "");

		webView.loadUrl("https://api.app.example/"
				+ "score/index?uid="
				+ uid
				+ "&token=" + token);

		// Through the right text, sort 1 links to sort 3 and sort 2 links to sort 1; sorts 3 and 4
		// show no right text.
		switch (sortType) {
		case 1:
			titleText.setText(getString(R.string.Buy));
			rightText.setText(this.getString(R.string.ExchangeOrderMine));
			rightText.setVisibility(View.VISIBLE);
			rightText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SingleWebViewActivity.start(context, 3);
				}
			});
			webView.loadUrl("https://api.app.example/"
					+ "score/index?uid=" + uid
					+ "&token=" + token);
			break;
		case 2:
			titleText.setText(getString(R.string.MyChange));
			rightText.setText(this.getString(R.string.Change));
			rightText.setVisibility(View.VISIBLE);
			rightText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SingleWebViewActivity.start(context, 1);
				}
			});
			webView.loadUrl("https://api.app.example/"
					+ "score/index?uid=" + uid
					+ "&token=" + token
					+ "&way=exchange");
			break;
		case 3:
			titleText.setText(this.getString(R.string.ExchangeOrderMine));
			webView.loadUrl("https://api.app.example/"
					+ "score/index?uid=" + uid
					+ "&token=" + token
					+ "&way=orderlist");
			break;
		case 4:
			titleText.setText(this.getString(R.string.ExchangeOrderMine));
			webView.loadUrl("https://api.app.example/"
					+ "score/index?uid=" + uid
					+ "&token=" + token
					+ "&way=exchangeorderlist");
			break;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Steps back through the page history while there is any, and closes the screen only from
		// the first page.
		case R.id.back_btn:
			/* 返回按钮 */
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same rule; returning true stops the default finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
