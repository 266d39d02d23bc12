package com.ralnotor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.GoogleAdView;
import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ads.AdsUtil;
import com.ralnotor.reader.mediators.AdsMediator;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.messaging.PushMessagingActivity;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.views.registration.RegistrationView;
import com.ralnotor.reader.utils.Utils;

/*
 * The view to show while the app is initializing.
 */

public class SplashView extends LinearLayout {

	//try to minimize the time on the splash page but not to keep it at zero so Android has time to render it
	private final static int AD_DELAY = 50;
	/**
	 * Poll interval for both the registration/update wait and the initialization wait below.
	 */
	private final static int WAIT_FOR_REGISTRATION_TIME = 500;
	
	private final GoogleAdView adView; 
	private final ImageView splash;
	
	public SplashView(Context context) {
		super(context);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		setOrientation(LinearLayout.VERTICAL);
		//center the splash image
		params.gravity = Gravity.CENTER;		
		
		splash = new ImageView(context); 
		splash.setImageResource(R.drawable.splash);
		addView(splash, params);
		this.setBackgroundColor(Color.BLACK);

		//hidden view to fetch pre-stitials
		adView = new GoogleAdView(Manager.getInstance().getContext());
		// GONE keeps the ad view out of the layout while it still loads prestitial ads.
		adView.setVisibility(GONE);
		addView(adView);

		final long startSplash = System.currentTimeMillis();
		// The polling sleeps run on a background thread so they never block the UI thread.
		new Thread(new Runnable(){

			@Override
			public void run() {
				boolean prefetchPrestitials = false;
				if (AdsMediator.isEnabled() || PushMessagingMediator.isEnabled()) {
					prefetchPrestitials = true;
				}
				// Parsed as (registration pending and no registration error) or not yet updated,
				// so polling continues until both conditions settle.
				while (RegistrationView.isRegistrationRequired() && !RegistrationView.isRegistrationError() || 
						!Reader.isUpdated()) {
					try {
						Thread.sleep(WAIT_FOR_REGISTRATION_TIME);
					} catch (InterruptedException e) { }
					// Any wait at all cancels the prestitial display, so prestitials are shown
					// only when startup was already ready.
					prefetchPrestitials = false;
				}

				prefetchPrestitials();
				PushMessageConnection.getInstance().startDownload();

				if (prefetchPrestitials) {
					showPrestitials();
				} else {
					while (!Reader.isInitialized()) {
						try {
							Thread.sleep(WAIT_FOR_REGISTRATION_TIME); 
						} catch (InterruptedException e) { }
					} 

					// keep the splash visible for at least two seconds
					long remaining = 2000L - (System.currentTimeMillis() - startSplash);
					// If initialization finished 700 ms after the splash started, remaining is
					// 1300 and the thread sleeps that long; past 2000 ms there is no sleep.
					if (remaining > 0) {
						try {
							Thread.sleep(remaining);
						} catch (InterruptedException e) {	}
					}
					// The content view and window flags must change on the UI thread, so the
					// switch is posted to the handler.
					Manager.getInstance().getContext().handler.post(new Runnable() {
						public void run() {
							Manager manager = Manager.getInstance();

							manager.getContext().setContentView(manager.getViewManager().getControlledScreen());
							// this will make sure that the status bar is shown. 
							manager.getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
							manager.getContext().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
					});
				}
			}

		}).start();

	}
	//Added to accommodate orientation change
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
		// Clearing to 0 first makes the next call reload the splash drawable instead of skipping
		// an identical resource id.
		splash.setImageResource(0);
		splash.setImageResource(R.drawable.splash);
	}
	//start prefetching the pre-stitial ads
	private void prefetchPrestitials() {
		Manager.getInstance().getContext().handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				if (Utils.isInternetAvailable() && AdsUtil.isPrestitialAdsEnabled() && AdsMediator.isEnabled()) {
					AdsUtil.prefetchPrestitialAds(adView);
				}
			}
		}, AD_DELAY);
	}


	//display the prestitial after the delay - will show other urgent messages if ads don't exist
	private static void showPrestitials() {
		Manager.getInstance().getContext().handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				if (AdsUtil.isPrestitialAdsEnabled() && AdsMediator.isEnabled()) {
					AdsUtil.showPresitials();
				} else {
					Manager manager = Manager.getInstance();

					manager.getContext().setContentView(manager.getViewManager().getControlledScreen());

					if(!PushMessagingActivity.isTimeBlock()){
						// Get a push message, if it exists, and send it to the push messaging activity
						PushMessagingSQLiteHelper db = PushMessagingSQLiteHelper.getInstance();
						String uid = db.getPrestitialMessageId();
						// Null means no stored prestitial message, and only the main screen is
						// shown.
						if (uid != null) {
							Intent intent = new Intent(Manager.getInstance().getContext(), PushMessagingActivity.class);
							intent.putExtra( PushMessagingActivity.UID_FOR_PUSH_MESSAGE, uid );
							// Without an activity the push message is not launched.
							if (Reader.activity != null) {
								Reader.activity.startActivityForResult(intent, PushMessagingActivity.PRESENTATION_END);
							}
						}
					}
				}
			}
		}, AD_DELAY);
	}
}
