/*
 * Shows a stored push message full-screen in a WebView, with an optional 300x50 ad, and finishes
 * with RESULT_OK when Done or the page is tapped. onCreate reads the message id from the intent,
 * setMessageView loads the message and records the show time, then an ad request is built from the
 * message id and title. After an ad loads, its HTML is read back through a JavaScript prompt into
 * testAd, which reveals the ad only when it holds a real one. The static showing flag and the
 * stored show time back isShowing and isTimeBlock.
 */
package com.ralnotor.reader.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.ads.AdViewListener;
import com.google.ads.GoogleAdView;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.ads.AdsUtil;
import com.ralnotor.reader.ads.ReaderDoubleClickSpec;
import com.ralnotor.reader.mediators.AdsMediator;
import com.ralnotor.reader.mediators.DebugMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.views.AdsLayout;

public class PushMessagingActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key carrying the id of the message to show; without it onCreate finishes at
	 * once.
	 */
	public final static String UID_FOR_PUSH_MESSAGE = "UID for Push Messages";
	public final static int PRESENTATION_END = 888;

	/**
	 * Used both as the SharedPreferences file name and as the key of the last-show timestamp
	 * inside it.
	 */
	private final static String LAST_TIME_OPTION_NAME = "pmsg_last_time";
	
	/**
	 * Set in setMessageView and cleared in disableActivity, always under sync.
	 */
	private static boolean showing = false;
	private static final Object sync = new Object(); 
	
	private View view = null;
	private Handler handler;
	private GoogleAdView adView;
	private String messageId;
	private String messageTitle;
	private boolean trackLaunchAndExitEvents = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();

		messageId = getIntent().getStringExtra(UID_FOR_PUSH_MESSAGE);

		if (messageId == null) {
			disableActivity();
		} else {
			// Must run before the ad block, since it inflates view and sets messageTitle, both
			// read below.
			setMessageView();
			
			AdsLayout adsLayout = (AdsLayout) view.findViewById(R.id.adLayout);
			adView = adsLayout.adView;
			if (AdsMediator.isEnabled()) {
				if (adView != null)
					adView.setVisibility(View.GONE);

				ReaderDoubleClickSpec myDoubleClickSpec = new ReaderDoubleClickSpec("");
				myDoubleClickSpec.addParameter("forecast", "1");
				myDoubleClickSpec.addParameter("u", AdsMediator.getUid());

				// The ad's WebView is the first child of the ad view's second child; text prompted
				// on the "ad_tester" channel goes to testAd.
				final WebView v = (WebView) ((FrameLayout) adView.getChildAt(1)).getChildAt(0);
				v.setWebChromeClient(new AdsUtil.PromptChannel("ad_tester") {
					@Override
					protected void onPrompt(String value) {
						testAd(value);
					}
				});
				adView.setAdViewListener(new AdViewListener() {
					private boolean isAdLoadSuccessful;

					public void onStartFetchAd() {
						// Each fetch starts as successful and only the failure callback clears it,
						// so the HTML check runs only for fetches that did not fail.
						isAdLoadSuccessful = true;
					}

					public void onFinishFetchAd() {
						if (isAdLoadSuccessful && Utils.isInternetAvailable())
							v.loadUrl("javascript:prompt('ad_tester', document.getElementsByTagName('html')[0].innerHTML)");
					}

					public void onClickAd() {

					}

					public void onAdFetchFailure() {
						isAdLoadSuccessful = false;
						Log.i("adFetchFailure", "Ad did not load successfully");
					}
				});

				AdsMediator.setResolution(myDoubleClickSpec);

				// Builds a key such as site + "/message;sz=300x50;" + user attributes +
				// "mid=42;lbl=Title;prm=1;mclktodial=true;", each pair ending in a semicolon.
				StringBuilder adQuery = new StringBuilder(Config.getString(
						"reader", "doubleclick.site"));
				adQuery.append("/message;sz=300x50;");

				adQuery.append(AdsMediator.getUserAtrributes());
				adQuery.append("mid=" + messageId + ";");

				// The non-greedy pattern removes each tag on its own, so "<b>Sale</b> now" becomes
				// "Sale now" instead of losing the text between tags.
				String label = messageTitle;

				// strip HTML tags from the title
				label = label.replaceAll("<.*?>", "");
				label = AdsMediator.formatString(label);
				adQuery.append("lbl=" + label + ";");

				adQuery.append("prm=1;");

				adQuery.append("mclktodial=true;");

				DebugMediator.getInstance().addAdRequests(adQuery.toString());

				myDoubleClickSpec.setKeyname(adQuery.toString());
				RALNOTORLogger.e("QR", adQuery.toString());
				adView.showAds(myDoubleClickSpec);

			} else
				adView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search are consumed, so the message can only be left through Done or a tap on
		// the view.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}

		// other keys are processed usually
		return super.onKeyDown(keyCode, event);
	}

	private void setMessageView() {
		RALNOTORLogger.i("PMA", "set message");
		view = getLayoutInflater().inflate(R.layout.prestitial_msg_layout, null);
		view.setOnClickListener(this);
		view.setBackgroundColor(Color.BLACK);
		
		RALNOTORLogger.i("PMA", view + "->" + view.findViewById(R.id.adLayout));
		
		PushMessage message = PushMessagingSQLiteHelper.getInstance().readPrestitialMessage(messageId);
		messageTitle = message.title;
		
		Button done = (Button) view.findViewById(R.id.done);
		done.setOnClickListener(this);		
		done.setText(Config.getString(Defines.LANG, "label.done"));
		
		WebView html = (WebView)view.findViewById(R.id.pushMessageWebView);
		html.loadDataWithBaseURL("", message.getHtml(), "text/html", "UTF-8", null);
		
		synchronized (sync) {
			showing = true;
		}
		
		Context appContext = Manager.getInstance().getApplicationContext();
		// Stores the time isTimeBlock compares against; commit writes it synchronously.
		SharedPreferences sp = appContext.getSharedPreferences(LAST_TIME_OPTION_NAME, Context.MODE_PRIVATE);
		sp.edit().putLong(LAST_TIME_OPTION_NAME, System.currentTimeMillis()).commit();
		
		setContentView(view);
	}

	public void onClick(View v) {
		disableActivity();
	}

	private void disableActivity() {
		synchronized (sync) {
			showing = false;
		}
		Intent mIntent = new Intent();
		setResult(RESULT_OK, mIntent);

		finish();
	}

	public static synchronized boolean isShowing() {
		synchronized (sync) {
			return showing;
		}
	}
	
	/**
	 * Blocks while fewer than the configured seconds have passed since the last show; an interval
	 * of 0 never blocks. Example: interval 3600 and a show ten minutes ago makes now - 3600000 ms
	 * earlier than the stored time, so it is blocked; with no stored time the default 0 lets it
	 * through.
	 */
	public static boolean isTimeBlock() {
		boolean blocked = false;
		int blockTime = Config.getInt("reader", "push_messaging.prestitial_interval");
		if (blockTime != 0) {
			Context appContext = Manager.getInstance().getApplicationContext();
			
			SharedPreferences sp = appContext.getSharedPreferences(LAST_TIME_OPTION_NAME, Context.MODE_PRIVATE);
			if (sp != null) {
				long now = System.currentTimeMillis();
	
				if (now-(blockTime*1000l) < sp.getLong(LAST_TIME_OPTION_NAME, 0)) {
					blocked = true;
				}
			}
		}
		
		return blocked;
	}
		
	@Override
	protected void onPause() {
		super.onPause();

		// A pause that is not a finish is logged as an application exit, and flags the next resume
		// to log a launch.
		if (isFinishing() == false) {
			trackLaunchAndExitEvents = true;
			AnalyticsQueue.put("application.exit", null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (trackLaunchAndExitEvents) {
			AnalyticsQueue.put("application.launch", null);
			trackLaunchAndExitEvents = false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void testAd(String ad) {
		// The prompted HTML carries this marker when no ad matched; otherwise the ad is shown by
		// posting to the handler created in onCreate.
		if (ad != null && !ad.toLowerCase().contains("http://__no_matching_ad__"))
			handler.post(new Runnable() {
				public void run() {
					adView.setVisibility(View.VISIBLE);
					adView.clearFocus();
					view.requestLayout();
				}
			});
	}
}
