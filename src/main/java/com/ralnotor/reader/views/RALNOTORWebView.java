/*
 * Sets up a web view with JavaScript on, caching off and navigation handled by HTMLMediator's
 * controller, and rewrites any HTML given to loadDataWithBaseURL before loading it. Certain symbol
 * characters become bundled asset images on 2.1 releases and are otherwise wrapped in a span using
 * the ralnotor font.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.utils.RALNOTORLogger;

public class RALNOTORWebView extends WebView {
	public RALNOTORWebView(Context context) {
		super(context);
		
		requestFocusFromTouch();
		setScrollContainer(true);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setFocusableInTouchMode(true);
		
		getSettings().setJavaScriptEnabled(true);
		//disable caching
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.setWebViewClient(new HTMLMediator.HTMLController());
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// The rewrite runs first, so the log and the loaded page both see the changed markup.
		String replaced = replace(data);
		
		RALNOTORLogger.d("WV", replaced);
		
		super.loadDataWithBaseURL(baseUrl, replaced, mimeType, encoding, historyUrl);
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Scroll requests with a vertical target of zero are dropped, so scrollTo(5, 0) leaves the
		// view where it is.
		if (y != 0)
			super.scrollTo(x, y);
	}

	private String replace(String data) {
		//compatibility characters
		String r = data.replace('\u2012','-');		// figure dash character
		// This is a prefix test on the release string: "2.1" takes the image branch, while "2.2"
		// takes the font branch.
		if (Build.VERSION.RELEASE.startsWith("2.1"))
			return r.replaceAll("\u210f", "<img src='file:///android_asset/planck.png'>")
					.replaceAll("\u211e", "<img src='file:///android_asset/rx.png'>")
					.replaceAll("\u00af", "<img src='file:///android_asset/macron.png'>")
					.replaceAll("\u02c9", "<img src='file:///android_asset/macron.png'>")
					.replaceAll("\u0304", "<img src='file:///android_asset/macron.png'>")
					.replaceAll("\u0305", "<img src='file:///android_asset/macron.png'>")
					.replaceAll("\u2125", "<img src='file:///android_asset/ounce.png'>");
		else
			// render these characters with the ralnotor font
			return r.replaceAll("([\u210f\u211e\u00af\u2125\u02c9\u0304\u0305])", "<span style='font-family: ralnotor'>$1</span>");
	}
}
