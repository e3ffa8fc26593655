package com.alnorex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a platform's web page. AlnorexPlugin.StartWebView starts it with the extras "platformtype"
 * and "url"; links open inside the same view.
 */
public class WebViewActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		// Without a WebViewClient, a link the page follows would leave this view and open in
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
