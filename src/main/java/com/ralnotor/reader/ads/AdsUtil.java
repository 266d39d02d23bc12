/*
 * Prefetches a prestitial ad into a hidden GoogleAdView, captures the loaded page HTML through a
 * JavaScript prompt and stores it in private shared preferences. showPresitials later reads and
 * deletes that HTML, renders it in a new ad view and starts AdsActivity, or falls back to a
 * pending push message. Once past its showing check it always posts a delayed task that restores
 * the main screen and checks for updates. setResolution sizes both the request and the shown ad
 * from the display, using the shorter side as width. Because readAd removes what it returns, each
 * stored ad is shown at most once.
 */
package com.ralnotor.reader.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.ads.AdViewListener;
import com.google.ads.DoubleClickSpec;
import com.google.ads.GoogleAdView;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.mediators.AdsMediator;
import com.ralnotor.reader.mediators.DebugMediator;
import com.ralnotor.reader.messaging.PushMessagingActivity;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.UpdateManager;

public class AdsUtil {

	public static void prefetchPrestitialAds(GoogleAdView adView) {
		String ad_zone = "prestitial";

		// setup doubleClick for Ads
		StringBuilder double_click_site = new StringBuilder(Config.getString(
				"reader", "doubleclick.site"));
		// The site string becomes "<doubleclick.site>/prestitial;sz=320x480;<user
		// attributes>mclktodial=true;".
		double_click_site.append("/").append(ad_zone);
		double_click_site.append(";sz=320x480;");
		double_click_site.append(AdsMediator.getUserAtrributes());
		double_click_site.append("mclktodial=true;");

		// Hidden because this view only loads the ad so its HTML can be stored.
		adView.setVisibility(View.GONE);

		ReaderDoubleClickSpec myDoubleClickSpec = new ReaderDoubleClickSpec(
				double_click_site.toString());
		RALNOTORLogger.i("ADSUTIL", double_click_site.toString());
		setResolution(myDoubleClickSpec);
		// These extra parameters are appended after the library's own by
		// ReaderDoubleClickSpec.generateParameters.
		myDoubleClickSpec.addParameter("forecast", "1");
		myDoubleClickSpec.addParameter("u", AdsMediator.getUid());
		DebugMediator.getInstance().addAdRequests(
				double_click_site.toString() + "u=" + AdsMediator.getUid()
						+ getSizeProfile(myDoubleClickSpec));

		// Relies on the ad view's second child being a FrameLayout whose first child is the
		// WebView; showPresitials uses the same path.
		final WebView v = (WebView) ((FrameLayout) adView.getChildAt(1))
				.getChildAt(0);
		v.setWebChromeClient(new PromptChannel(JSIntefrace.INTERFACE_NAME) {
			@Override
			protected void onPrompt(String value) {
				new JSIntefrace().save(value);
			}
		});

		adView.setAdViewListener(new AdViewListener() {

			// Reset at each fetch start and cleared on failure, so HTML is captured only for a
			// fetch that did not fail.
			private boolean isAdLoadSuccessful = true;

			@Override
			public void onStartFetchAd() {
				isAdLoadSuccessful = true;
			}

			@Override
			public void onFinishFetchAd() {
				if (isAdLoadSuccessful) {
					// hand the loaded ad HTML to the prompt channel so it can be stored
					v
							.loadUrl("javascript:prompt('jsinterface', document.getElementsByTagName('html')[0].innerHTML)");
				}
			}

			@Override
			public void onClickAd() {

			}

			@Override
			public void onAdFetchFailure() {
				isAdLoadSuccessful = false;
			}
		});
		adView.showAds(myDoubleClickSpec);
	}

	/**
	 * Show presitial ads before the user accesses the main screen.
	 */
	public static void showPresitials() {

		// When a push message or an ad is already on screen nothing runs, not even the screen
		// restore in finally.
		if (!PushMessagingActivity.isShowing() && !AdsActivity.isShowing()) {
			try {
				// readAd deletes the stored ad, so a second call shows nothing until another
				// prefetch saves one.
				String ad = JSIntefrace.readAd();
				if (ad != null) {
					GoogleAdView googleAdView = new GoogleAdView(Reader.activity);

					googleAdView.setVisibility(View.VISIBLE);
					// The first child is hidden and setDisplayedChild(1) below shows the frame
					// that holds the WebView.
					googleAdView.getChildAt(0).setVisibility(View.GONE);
					FrameLayout fl = (FrameLayout) googleAdView.getChildAt(1);
					WebView adsView = (WebView) fl.getChildAt(0);

					adsView.loadDataWithBaseURL(null, ad, "text/html", "UTF-8", null);

					ViewGroup.LayoutParams fullscreenParams = fl
							.getLayoutParams();
					Reader context = Manager.getInstance().getContext();
					float screenDensity = context.getResources()
							.getDisplayMetrics().density;

					// An empty key is enough because this spec is only used for its size and is
					// never requested.
					ReaderDoubleClickSpec myDoubleClickSpec = new ReaderDoubleClickSpec(
							"");
					setResolution(myDoubleClickSpec);

					// Converts the spec's width and height to pixels by the screen density, e.g.
					// 360 at density 3.0 gives 1080.
					fullscreenParams.width = (int) (myDoubleClickSpec.getWidth() * screenDensity);
					fullscreenParams.height = (int) (myDoubleClickSpec
							.getHeight() * screenDensity);

					googleAdView.setDisplayedChild(1);

					Intent intent = new Intent(Manager.getInstance()
							.getContext(), AdsActivity.class);

					// Set before startActivityForResult so AdsActivity.onCreate finds the view.
					AdsActivity.setAdsView(googleAdView);
					if (Reader.activity != null) {
						Reader.activity
								.startActivityForResult(intent, AdsActivity.PRESENTATION_END);
					}
				} else if (!PushMessagingActivity.isTimeBlock()) {

					String uid = PushMessagingSQLiteHelper.getInstance()
							.getPrestitialMessageId();

					if (uid != null) {

						Intent intent = new Intent(Manager.getInstance()
								.getContext(), PushMessagingActivity.class);
						intent.putExtra(PushMessagingActivity.UID_FOR_PUSH_MESSAGE, uid);
						if (Reader.activity != null) {
							Reader.activity.startActivityForResult(intent,
									PushMessagingActivity.PRESENTATION_END);
						}
					}
				}
			} finally {
				// Runs after either branch and also when one throws, restoring the non-fullscreen
				// main screen 250 ms later.
				final Manager manager = Manager.getInstance();
				final Reader context = manager.getContext();
				context.handler.postDelayed(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						context.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						context.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						synchronized (manager.getViewManager()
								.getControlledScreen()) {
							// setContentView on a view that already has a parent would throw, so
							// the screen is set only when it is detached.
							if (manager.getViewManager().getControlledScreen()
									.getParent() == null) {
								context.setContentView(manager
										.getViewManager().getControlledScreen());
							}
						}
						UpdateManager.checkUpdates();
					}
				}, 250);
			}
		}
	}

	/**
	 * Using min and max makes the size independent of orientation. Example: 800x1280 at density
	 * 2.0 gives width 800 > 728, so XL with custom size 400x640; 480x800 at density 1.5 gives L
	 * with 320x533.
	 */
	private static void setResolution(final DoubleClickSpec spec) {
		DisplayMetrics dm = new DisplayMetrics();
		Manager.getInstance().getContext().getWindowManager()
				.getDefaultDisplay().getMetrics(dm);

		int width = Math.min(dm.widthPixels, dm.heightPixels);
		int height = Math.max(dm.widthPixels, dm.heightPixels);

		if (width > 728) {
			spec.setSizeProfile(DoubleClickSpec.SizeProfile.XL);
			spec.setCustomSize((int) (width / dm.density),
					(int) (height / dm.density));
		} else {
			spec.setSizeProfile(DoubleClickSpec.SizeProfile.L);
			spec
					.setCustomSize(
							(int) (width / Manager.getInstance().getContext()
									.getResources().getDisplayMetrics().density),
							(int) (height / dm.density));
		}
	}

	/**
	 * Returns an empty string for null so it can be appended to the debug string directly.
	 */
	public static String getSizeProfile(DoubleClickSpec spec) {
		if (spec == null) {

			return "";

		} else {

			DoubleClickSpec.SizeProfile profile = spec.getSizeProfile();
			return ";Size profile=" + profile.toString();

		}
	}

	/**
	 * True only on platform levels below 14 and when the doubleclick.prestitial_ads config flag is
	 * set.
	 */
	public static boolean isPrestitialAdsEnabled() {
		return Build.VERSION.SDK_INT < 14 
				&& Config.getBoolean("reader", "doubleclick.prestitial_ads");
	}

	/**
	 * Hands the value of the page's prompt(name, value) call to onPrompt. Unlike a JavaScript
	 * interface it gives the ad's script no Java object, which older platforms let a script use to
	 * reach any class by reflection.
	 */
	public static abstract class PromptChannel extends WebChromeClient {
		private final String name;

		public PromptChannel(String name) {
			this.name = name;
		}

		protected abstract void onPrompt(String value);

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Returning false for other prompts leaves them to the WebView's default handling.
			if (!name.equals(message)) {
				return false;
			}
			onPrompt(defaultValue);
			// confirm completes the prompt so the page's script continues; returning true marks it
			// handled.
			result.confirm();
			return true;
		}
	}

	public static final class JSIntefrace {

		private static final String PREFERENCE_NAME = "pref_ad";

		private static final String AD_HTML = "ad_html";

		public static final String INTERFACE_NAME = "jsinterface";

		public static final String METHOD_NAME = "save";

		public void save(String ad) {
			// Null input and HTML containing either marker (compared in lower case) are not saved,
			// so any ad stored earlier stays.
			if (ad != null && !ad.toLowerCase().contains("http://__no_matching_ad__") && !ad.toLowerCase().contains("iframe id=\"afmanotify\"")) {
				saveAd(ad);
			}
		}

		/**
		 * Both static methods lock the class, so a save and a read-and-delete cannot interleave.
		 */
		private synchronized static void saveAd(String ad) {
			SharedPreferences sp = Reader.activity.getSharedPreferences(
					PREFERENCE_NAME, Context.MODE_PRIVATE);
			sp.edit().putString(AD_HTML, ad).commit();
		}

		public synchronized static String readAd() {
			SharedPreferences sp = Reader.activity.getSharedPreferences(
					PREFERENCE_NAME, Context.MODE_PRIVATE);
			String ad = sp.getString(AD_HTML, null);
			// Reading also removes the entry, which makes each stored ad single-use.
			sp.edit().remove(AD_HTML).commit();
			return ad;
		}
	}
}
