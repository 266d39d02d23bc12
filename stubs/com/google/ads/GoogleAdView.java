/*
 * Stand-in for the ad service's ad view, written for this program from its callers: it fetches
 * the ad page of a request from the request's address and shows it in its web view. The ad
 * service itself is not part of this program.
 */
package com.google.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class GoogleAdView extends ViewFlipper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView webView;
    private AdViewListener listener;

    public GoogleAdView(Context context) {
        super(context);
        addView(new View(context));
        FrameLayout frame = new FrameLayout(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        addView(frame);
    }

    public void setAdViewListener(AdViewListener listener) {
        this.listener = listener;
    }

    /** Fetches the ad of the request off the UI thread and shows it. */
    public void showAds(final AdSpec spec) {
        if (listener != null) {
            listener.onStartFetchAd();
        }
        final String adUrl = spec.getAdUrl();
        final Uri.Builder query = adUrl == null ? null : Uri.parse(adUrl).buildUpon();
        if (query != null) {
            for (AdSpec.Parameter p : spec.generateParameters(getContext())) {
                query.appendQueryParameter(p.name, p.value);
            }
        }
        new Thread(new Runnable() {
            public void run() {
                String html = null;
                try {
                    InputStream in = new URL(query.build().toString()).openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > -1) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    html = out.toString("UTF-8");
                } catch (Exception e) {
                    html = null;
                }
                final String ad = html;
                handler.post(new Runnable() {
                    public void run() {
                        if (ad == null) {
                            if (listener != null) {
                                listener.onAdFetchFailure();
                            }
                            return;
                        }
                        webView.loadDataWithBaseURL(adUrl, ad, "text/html", "UTF-8", null);
                        setDisplayedChild(1);
                        if (listener != null) {
                            listener.onFinishFetchAd();
                        }
                    }
                });
            }
        }).start();
    }
}
