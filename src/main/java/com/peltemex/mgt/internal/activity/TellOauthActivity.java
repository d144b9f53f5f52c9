/*
 * Opens a web page inside a WebView and keeps every followed link in that same view, showing a
 * progress dialog while pages load. The address is the API domain root, followed by the "url"
 * extra, followed directly by the "userId" extra. setDomainUrl must run before the address is
 * built. The WebViewClient records the last page event it saw, so the dialog is dismissed only
 * when a finish follows a page start and not one that follows a redirect.
 */
package com.peltemex.mgt.internal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.control.ClickAction;
import com.peltemex.mgt.internal.control.UITitleBar;

public class TellOauthActivity extends Activity {

	private String domain;
	private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tell_oauth_activity);
        
		UITitleBar title=(UITitleBar)findViewById(R.id.titleBar);
		title.setLeftBtnClickListener(new ClickAction() {
			
			public void dealClickAction(View v) {
				finish();
			}
		});
		title.initTitleImage(R.drawable.title_center_img,true);
        
        // Must run before the loadUrl below, because domain is only set here; otherwise the
        // address would begin with "null".
        setDomainUrl();
        
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
        
        final String userId = getIntent().getStringExtra("userId");
        final String NEWURL= getIntent().getStringExtra("url");
        WebView web = (WebView) findViewById(R.id.webView);
        web.getSettings().setSupportZoom(false);
        // Scripts and script-opened windows are allowed, so pages that use JavaScript can run
        // inside this view.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.loadUrl(domain+NEWURL+userId);
        web.setWebViewClient(new WebViewClient() {
    		//标识WebViewClient的上一个状态.
    		private int webViewPreviousState;
    		private final int PAGE_STARTED    = 0x1;
    		private final int PAGE_REDIRECTED = 0x2;
    		
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			webViewPreviousState = PAGE_STARTED;
    			// 如果没显示 progressDialog
    			if (!progressDialog.isShowing()) {
    				progressDialog.show();
    			}
    		}

    		// Returning true after loading the URL here keeps navigation inside this WebView.
    		// Marking the state as redirected means a finish callback for the abandoned page,
    		// arriving before the new page's onPageStarted, leaves the dialog showing.
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			webViewPreviousState = PAGE_REDIRECTED;
    			//如果Url跳转时,则用当前的webview 打开新链接.
    			view.loadUrl(url);
    			return true;
    		}
    		
    		 public void onPageFinished(WebView view, String url) {  
    		    	// 如果webview前一状态为PAGE_STARTED  
    		        if (webViewPreviousState == PAGE_STARTED) { 
    		        	
    		        	//  隐藏 progressDialog 
    		        	progressDialog.dismiss();
    		        }
    		 }
    		 });
    		 }

    /**
     * 设置域名根URL
     */
    private void setDomainUrl() {
            // The root always ends in "/", so the "url" extra is appended right after it.
            domain = "http://" + Maopao.MAOPAO_API_DOMAIN  + "/";
    }
}
