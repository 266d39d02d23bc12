/*
 * Wraps one ad view in a layout as wide as the display and centres the ad horizontally within it.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.google.ads.GoogleAdView;
import com.ralnotor.reader.ui.components.Manager;

public class AdsLayout extends LinearLayout {
	public GoogleAdView adView;

	public AdsLayout(Context context) {
		super(context);
		init(null);
	}

	/**
	 * XML attributes reach only the layout; the ad view is created from the context alone.
	 */
	public AdsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(null);
	}

	public AdsLayout(Context context, GoogleAdView adView) {
		super(context);
		init(adView);
	}

	/**
	 * A null argument creates a new ad view, so adView is set after every constructor.
	 */
	private void init(GoogleAdView adView) {
		if(adView == null){
			adView = new GoogleAdView(getContext());
		}
		this.adView = adView;
		addView(adView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		DisplayMetrics metrics = new DisplayMetrics();
		Manager.getInstance().getContext().getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// Width comes from the display, not from the measure spec; height stays as LinearLayout
		// measured it.
		setMeasuredDimension(width, getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		DisplayMetrics metrics = new DisplayMetrics();
		Manager.getInstance().getContext().getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);
		final int adWidth = adView.getMeasuredWidth();
		// Half the leftover width: a 480 px display and a 320 px ad give a left edge of 80.
		final int adLeft = (metrics.widthPixels - adWidth) >> 1;
		adView.layout(adLeft, 0, adLeft + adWidth, adView.getMeasuredHeight());
	}
}
