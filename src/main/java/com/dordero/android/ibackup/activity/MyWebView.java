package com.dordero.android.ibackup.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one help page (MyHelpActivity's FAQ entry): the web page named by the extra "link".
 */
public class MyWebView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("link"));
	}
}
