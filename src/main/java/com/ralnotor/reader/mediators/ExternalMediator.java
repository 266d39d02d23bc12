/*
 * Handles jumps to the "internal_url" link by sending the URL either to an external browser or to
 * an in-app WebView. The config's remote_content list of url_pattern prefixes decides the route.
 * With no match, an ACTION_VIEW intent is started. With a match, a WebView is shown, reused per
 * URL when save_state is true, and the matcher's history_name is set. Cached views stay in views
 * until init or contextReset clears them.
 */
package com.ralnotor.reader.mediators;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.ProgressWebView;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalMediator extends Mediator {
	private final Manager manager;
	/**
	 * Keyed by the exact URL string, so URLs that differ only in query or fragment get separate
	 * views.
	 */
	private final Hashtable<String, WebView> views;
	private final int INTERNAL_URL_ID;

	public ExternalMediator(Manager manager, Hashtable<String, Integer> linksMap) {
		this.manager = manager;
		INTERNAL_URL_ID = linksMap.get("internal_url");
		views = new Hashtable<String, WebView>();
	}

	@Override
	public void init() {
		views.clear();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		// Other link ids are left for other mediators; every internal_url jump returns true here.
		if (link.getId() != INTERNAL_URL_ID) {
			return false;
		}
		
		String url = link.getStringAt(0);

		JSONObject matcher = getMatcherFor(url);
		if (matcher == null) {
			jumpState.exclusive = true;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			manager.getContext().startActivity(intent);
		} else {
			WebView view = null;
			try {
				// A missing save_state throws before any view exists, so nothing is shown. A
				// missing history_name throws after the view is made, so it is still shown.
				boolean cached = matcher.getBoolean("save_state");
				if (cached) {
					if  (views.containsKey(url)) {
						view = views.get(url);
					} else {
						view = createWebView();
						view.loadUrl(url);
						views.put(url, view);
					}
				} else {
					view = createWebView();
					view.loadUrl(url);
				}
				manager.setHistoryName(matcher.getString("history_name"));
			} catch (JSONException e) {
			}
			if (view != null ) {
				jumpState.handled = true;
				manager.setView(view, 6);
			}
		}
		
		return true;
	}

	@Override
	public void contextReset() {
		views.clear();
	}

	/**
	 * The first entry, in array order, whose url_pattern is a prefix of the URL wins. Entries that
	 * fail to parse are skipped, and an empty or absent list means no match.
	 */
	private JSONObject getMatcherFor(String url) {
		JSONArray remoteContent = Config.getArray("content", "remote_content");
		if (remoteContent == null || remoteContent.length() <= 0){
			return null;			
		}
		int length = remoteContent.length();
		for (int i = 0; i<length; i++) {
			try {
				JSONObject jsonObject = remoteContent.getJSONObject(i);
				String pattern = jsonObject.getString("url_pattern");
				if (url.startsWith(pattern)) {
					return jsonObject;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Each view has JavaScript and plugins enabled, tag 0, and HTMLMediator.HTMLController as its
	 * WebViewClient.
	 */
	private WebView createWebView() {
		WebView html = new ProgressWebView(manager.getContext());
		html.requestFocusFromTouch();
		html.setScrollContainer(true);
		html.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		html.setFocusableInTouchMode(true);
		html.getSettings().setJavaScriptEnabled(true);
		html.getSettings().setPluginsEnabled(true);
		html.setTag(0);
		html.setWebViewClient(new HTMLMediator.HTMLController());
		
		return html;
	}
}
