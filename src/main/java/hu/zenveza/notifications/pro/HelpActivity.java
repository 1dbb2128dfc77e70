/*
 * Shows bundled HTML help pages from the app's assets in a WebView, taking the page name from the
 * 'hash' intent extra and defaulting to index. Back moves through the page history. A second back
 * within one second, or a back with no history left, closes the screen.
 */
package hu.zenveza.notifications.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.zenveza.notifications.free.R;

public class HelpActivity extends Activity {
	protected String className = getClass().getSimpleName();
	private WebView webView;
	private long lastBackTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String page = null;
		try {
			page = intent.getStringExtra("hash");
		} catch (Exception e) { }
		if (page == null) {page = "index";}
		setContentView(R.layout.activity_help);
		webView = (WebView) findViewById(R.id.help_www);
		webView.getSettings().setJavaScriptEnabled(true);
		// For example, hash 'faq' loads www/faq.html from the assets.
		webView.loadUrl("file:///android_asset/www/" + page + ".html");
		webView.setWebViewClient(new WebViewClient(){
			@Override
		   	public void onPageFinished(WebView view, final String url) {
				// The view is made visible each time a page finishes loading.
				webView.setVisibility(View.VISIBLE);
		    	super.onPageFinished(view, url);
			}
		});
		getActionBar().hide();
	}

	/**
	 * Milliseconds since a wall-clock time, so elapsedSince(0) is simply the current time.
	 */
	long elapsedSince(long since) { return System.currentTimeMillis() - since; }

	@Override
	public void onBackPressed() {
		if (!webView.canGoBack()
				|| elapsedSince(lastBackTime) < 1000) {
			finish();
		}
		lastBackTime = elapsedSince(0);
		webView.goBack();
	}
}
