/*
 * Shows a full-screen prestitial ad that AdsUtil builds and hands over through the static
 * setAdsView before starting this activity. onCreate finishes at once if no view was handed over.
 * Otherwise layout moves that view into the inflated ad layout and sets the shared showing flag,
 * which AdsUtil reads to avoid opening a second prestitial. The done button calls disableActivity,
 * which clears the flag and returns RESULT_OK. Back and search keys are swallowed, and
 * onPause/onResume queue analytics exit and launch events.
 */
package com.ralnotor.reader.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.GoogleAdView;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.R;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.views.AdsLayout;

/**
 * This class is used to block the screen and show a webview with an ad.
 * 
 */
public class AdsActivity extends Activity implements View.OnClickListener
{

    /**
     * Request code that AdsUtil.showPresitials passes to startActivityForResult when it starts
     * this activity.
     */
    public static final int PRESENTATION_END = 797979;

    private View view             = null;

    /**
     * Static because an Intent cannot carry a View; it holds the ad view handed over between
     * AdsUtil and onCreate.
     */
    private static View adsView;

    /**
     * Read through isShowing and written only under sync, so callers on other threads see the
     * current value.
     */
    private static boolean showing = false;

    private static final Object sync = new Object();

    /**
     * Set when the activity is paused without finishing, so the next onResume records a launch
     * event once.
     */
    private boolean trackLaunchAndExitEvents = false;

    public AdsActivity()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A process restarted while the ad showed has no ad view left to show.
        if (adsView == null) {
            disableActivity();
        } else {
            layout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        // Returning true consumes back and search, so the done button is the only way to close the
        // ad.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_BACK:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Must be called before the activity is started, because onCreate reads adsView.
     */
    static void setAdsView(View v) {
    	adsView = v;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void layout()
    {
        view =  getLayoutInflater().inflate(R.layout.prestitial_ad, null);

        
        // A view can have only one parent and addView throws IllegalStateException otherwise, so
        // the ad view is detached from any earlier layout first.
        ViewParent vp = adsView.getParent();
        if (vp != null) {
            ViewManager vm = (ViewManager)vp;
            vm.removeView(adsView);
        }
        
        Button done = (Button) view.findViewById(R.id.done);
        done.setOnClickListener(this);
        done.setText(Config.getString(Defines.LANG, "label.done"));
        done.setOnClickListener(this);
        
        AdsLayout adLayout = (AdsLayout)view.findViewById(R.id.adLayout);
        LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adLayout.removeAllViews();
        // The cast requires the handed-in view to be a GoogleAdView; AdsUtil passes one.
        adLayout.adView =(GoogleAdView) adsView;

        adLayout.addView(adsView, adLayoutParams);
        
        // The flag is set only once the ad view is in place.
        synchronized (sync) {
            showing = true;
        }

        setContentView(view);
    }

    @Override
    public void onClick(View v)
    {
        disableActivity();
    }

    /**
     * Shared exit path for a missing ad view and for the done button: clears the flag, returns
     * RESULT_OK with an empty intent and finishes.
     */
    private void disableActivity()
    {
    	synchronized (sync) {
    		showing = false;    		
		}
    	Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        finish();
    }
    
    public static synchronized boolean isShowing()
    {
    	synchronized (sync) {
            return showing;			
		}
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // if we're not finishing, assume it's the home button that got clicked
        if(!this.isFinishing())
        {
            this.trackLaunchAndExitEvents = true;
            AnalyticsQueue.put("application.exit", null);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(this.trackLaunchAndExitEvents)
        {
            // home button click / relaunch of the app
            AnalyticsQueue.put("application.launch", null);
            this.trackLaunchAndExitEvents = false;
        }
    }
}
