/*
 * A WebView whose chrome client sends each load-progress update to the progress bar of the
 * Manager's current activity.
 */
package com.ralnotor.reader.views;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnotor.reader.ui.components.Manager;

/**
 * A web view that shows its load progress in the activity.
 */
public class ProgressWebView extends WebView {
    public ProgressWebView(Context context) {
        super(context);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Activity activity = Manager.getInstance().getContext();
                // The bar shows while loading and hides once progress reaches 100.
                activity.setProgressBarVisibility(newProgress < 100);
                // The activity's progress scale runs from 0 to 10000, so 50 percent becomes 5000.
                activity.setProgress(newProgress * 100);
            }
        });
    }
}
