/*
 * Shows a full-screen WebView of the page in the url extra; setting a WebViewClient keeps clicked
 * links inside this view, and a missing extra leaves the view blank.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the author's web page named by the "url" extra.
 */
public class ShowAuthor extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
