/*
 * Loads a page on the API host for the user id from the intent into a WebView, under a title bar
 * whose left button closes the screen. Links open in the same WebView, and load progress drives
 * the window's progress bar.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;

public class TellDoubanActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_oauth_activity);

		UITitleBar title = (UITitleBar) findViewById(R.id.titleBar);
		title.setLeftBtnClickListener(new ClickAction() {
			public void dealClickAction(View V) {
				TellDoubanActivity.this.finish();
			}
		});
		title.initTitleImage(R.drawable.title_center_img, true);

		String uid = getIntent().getStringExtra("userId");
		WebView web = (WebView) findViewById(R.id.webView);
		WebSettings settings = web.getSettings();
		settings.setSupportZoom(false);

		// Lets page scripts open new windows without a user gesture.
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// The user id is appended as a string. A missing extra appends "null".
		// douban_web_url is a path on the API host, as TellOauthActivity opens it.
		web.loadUrl("http://" + Maopao.MAOPAO_API_DOMAIN + "/" + getResources().getString(R.string.douban_web_url) + uid);

		web.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here keeps every link inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Scales the 0–100 progress to the window's 0–10000 range; for example, 50 becomes
				// 5000.
				getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
						newProgress * 100);
				super.onProgressChanged(view, newProgress);
			}

		});
	}
}
