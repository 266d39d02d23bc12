/*
 * A view group that stacks an expandable breadcrumb list above a context bar and animates between
 * the collapsed and expanded states. animate starts paired slides on this view and on views driven
 * by ViewManager. onAnimationEnd waits until this view's slide and the expand view's slide have
 * both ended, then sets the new state, re-enables jumping and has ViewManager lay out again.
 * isAnimate and expandList together decide whether onMeasure and onLayout give the list room, and
 * expandContextBar and setExpandBreadCrumpTrail change the state at once without animating.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.listeners.EndBreadCrumbTrailListener;
import com.ralnotor.reader.models.ContextBarModel;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;

import java.util.HashMap;

public class ContextBarView extends ViewGroup implements Animation.AnimationListener {
	public static final int ANIMATION_DURATION = 200;
	private ListView				list;
	private ContextBar				contextBar;

	public ContextBarView(Context context) {
		super(context);
		addView(getListView());
		addView(getBar());
	}

	public ContextBar getBar() {
		if (contextBar == null) {
			contextBar = new ContextBar(Manager.getInstance().getContext());
		}

		return contextBar;
	}

	public ListView getListView() {
		if (list == null) {
			list = new ListView(Manager.getInstance().getContext());
			list.setFocusableInTouchMode(true);
			// Stays 0, fully transparent, if the config value is missing or can't be parsed.
			int color = 0;
			try {
	    		String strColor = Config.getString("content", "breadcrumb_trail.background_color");
	    		// Drops the first character, reads the rest as hex and adds full alpha: "#336699"
	    		// gives 0xFF336699.
	    		color = Integer.parseInt(strColor.substring(1, strColor.length()), 16) + 0xFF000000;
			} catch (Exception ee) {
			}
			list.setBackgroundColor(color);
			// A transparent cache hint keeps scrolling from painting a solid colour over the
			// background.
			list.setCacheColorHint(Color.TRANSPARENT);
		}

		return list;
	}

	private int getListHeight() {
		return getListView().getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The list gets the parent's width spec unchanged and may grow as tall as the screen.
		int listWidth = widthMeasureSpec;
		int listHeightMode = MeasureSpec.AT_MOST;
		int listHeightSize = Manager.getInstance().getScreenHeight();

		int listHeightMeasureSpec = MeasureSpec.makeMeasureSpec(listHeightSize, listHeightMode);
		getListView().measure(listWidth, listHeightMeasureSpec);

		getBar().measure(widthMeasureSpec, heightMeasureSpec);

		// The list adds to this view's height only when fully expanded; while animating or
		// collapsed, the height is just the bar's.
		int listHeight = 0;
		if (!isAnimate() && isExpand()) {
			listHeight = getListHeight();
		}
		int height = getBar().getMeasuredHeight() + listHeight;

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int left = 0;
		int top = 0;
		int right = left + width;
		int bottom;

		int spentHeight = 0;
		if (!isAnimate() && isExpand()) {
			spentHeight = getListHeight();
			bottom = top + spentHeight;
			height -= spentHeight;

			getListView().layout(left, top, right, bottom);
		} else {
			// When collapsed or animating, the list is placed one width to the right, outside this
			// view's bounds, so it isn't shown but stays a laid-out child.
			getListView().layout(left + width, top, left + width + width, top + height);
		}

		int h = getBar().getMeasuredHeight();
		// Centres the bar in the height left below the list: 60 px left and a 40 px bar put it 10
		// px below the list.
		top = spentHeight + ((height - h) >> 1);
		bottom = top + h;
		getBar().layout(left, top, right, bottom);
	}

	public void setJumpToButtonEnabled(boolean enabled) {
		getBar().getJumpToButton().setVisibility(enabled ? VISIBLE : INVISIBLE);
	}

	public void setBookmarkButtonEnabled(boolean enabled) {
		getBar().getBookmarkButton().setVisibility(enabled ? VISIBLE : INVISIBLE);
	}

	public void setBookmarkButtonListener(View.OnClickListener l) {
		getBar().getBookmarkButton().setOnClickListener(l);
	}

	public void setJumpToButtonListener(View.OnClickListener l) {
		getBar().getJumpToButton().setOnClickListener(l);
	}


	public void setTitle(String string) {
		getBar().setTitle(string);
	}

	/**
	 * Set by onAnimationEnd as this view's slide (1) and the expand view's slide (2) finish; both
	 * must be true before a transition completes.
	 */
	private boolean				expandStatus1	= false;
	private boolean				expandStatus2	= false;
	private boolean				collapseStatus1	= false;
	private boolean				collapseStatus2	= false;
	/**
	 * Slides for this view, the expand view and the top view in that order; the top-view slide
	 * starts only when this view isn't the top view and doesn't count toward completion.
	 */
	private TranslateAnimation	expandAnim1;
	private TranslateAnimation	expandAnim2;
	private TranslateAnimation	expandAnim3;

	private TranslateAnimation	collapseAnim1;
	private TranslateAnimation	collapseAnim2;
	private TranslateAnimation	collapseAnim3;

	/**
	 * True from the start of a transition until onAnimationEnd completes it; animate does nothing
	 * while it is set.
	 */
	private boolean				isAnimate				= false;

	public synchronized boolean isAnimate() {
		return isAnimate;
	}

	private EndBreadCrumbTrailListener	endCollapseListener;
	private EndBreadCrumbTrailListener.NextAction	actionAfterCollapse;

	/**
	 * Toggles the trail with no listener to call after collapsing.
	 */
	public synchronized void animate_2(){
		animate(null, EndBreadCrumbTrailListener.NextAction.DO_NOTHING);		
	}
	
	
	public synchronized void animate(EndBreadCrumbTrailListener l, final EndBreadCrumbTrailListener.NextAction flag) {
		// The running slides must stay the ones that onAnimationEnd waits for.
		if (isAnimate()) {
			return;
		}

		// Overwrites any listener given to setParameters, and the expand branch below clears it,
		// so only a collapse started with a listener calls one.
		endCollapseListener = l;
		actionAfterCollapse = flag;

		// All six slides move by the list's current measured height, downward to expand and upward
		// to collapse.
		int listHeight = getListHeight();
		expandAnim1 = new TranslateAnimation(0, 0, 0, listHeight);
		expandAnim1.setDuration(ANIMATION_DURATION);
		expandAnim1.setAnimationListener(this);

		expandAnim2 = new TranslateAnimation(0, 0, 0, listHeight);
		expandAnim2.setDuration(ANIMATION_DURATION);
		expandAnim2.setAnimationListener(this);

		expandAnim3 = new TranslateAnimation(0, 0, 0, listHeight);
		expandAnim3.setDuration(ANIMATION_DURATION);
		expandAnim3.setAnimationListener(this);

		collapseAnim1 = new TranslateAnimation(0, 0, 0, -listHeight);
		collapseAnim1.setDuration(ANIMATION_DURATION);
		collapseAnim1.setAnimationListener(this);

		collapseAnim2 = new TranslateAnimation(0, 0, 0, -listHeight);
		collapseAnim2.setDuration(ANIMATION_DURATION);
		collapseAnim2.setAnimationListener(this);

		collapseAnim3 = new TranslateAnimation(0, 0, 0, -listHeight);
		collapseAnim3.setDuration(ANIMATION_DURATION);
		collapseAnim3.setAnimationListener(this);

		if (!isAnimate() && !isExpand()) {
			// Jumping stays disabled for the whole transition; onAnimationEnd turns it back on.
			Manager.getInstance().enableJump(false);
			isAnimate = true;
			expandStatus1 = false;
			expandStatus2 = false;

			endCollapseListener = null;
			actionAfterCollapse = flag;
			startAnimation(expandAnim1);
			Manager.getInstance().getViewManager().startAnimationExpandView(expandAnim2);
			if (Manager.getInstance().getViewManager().getTopView() != this) {
				Manager.getInstance().getViewManager().startAnimationTopView(expandAnim3);
			}
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("label", label);
			// Logs the expansion with the text from setLabel, which is null if setLabel was never
			// called.
			AnalyticsQueue.put("context_bar.expand_breadcrumb_trail", hm);
		} else if (!isAnimate() && isExpand()) {
			Manager.getInstance().enableJump(false);
			isAnimate = true;
			collapseStatus1 = false;
			collapseStatus2 = false;
			actionAfterCollapse = flag;
			Animation a;
			AnimationSet set = new AnimationSet(true);
			// Shrinks the list's height to zero about its bottom edge while fading it out, over
			// the same duration as the slides.
			a = new ScaleAnimation(1, 1, 1, 0, 0, listHeight);
			set.addAnimation(a);
			a = new AlphaAnimation(1, 0);
			set.addAnimation(a);
			set.setDuration(ANIMATION_DURATION);
			getListView().startAnimation(set);

			startAnimation(collapseAnim1);
			Manager.getInstance().getViewManager().startAnimationExpandView(collapseAnim2);
			if (Manager.getInstance().getViewManager().getTopView() != this) {
				Manager.getInstance().getViewManager().startAnimationTopView(collapseAnim3);
			}

			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("label", label);
			AnalyticsQueue.put("context_bar.collapse_breadcrumb_trail", hm);
		}

	}

	@Override
	public synchronized void onAnimationEnd(Animation animation) {
		// Each finished slide is replaced on the same view by a 1 ms translation that moves
		// nothing.
		TranslateAnimation a = new TranslateAnimation(0, 0, 0, 0);
		a.setDuration(1);
		if (animation == expandAnim1) {
			expandStatus1 = true;
			startAnimation(a);

			AnimationSet set = new AnimationSet(true);
			Animation anim = new AlphaAnimation(0, 1);
			set.addAnimation(anim);
			set.setDuration(ANIMATION_DURATION);
			// Once this view has slid down, the list fades in over the slide duration.
			getListView().startAnimation(set);
		} else if (animation == expandAnim2) {
			expandStatus2 = true;
			Manager.getInstance().getViewManager().startAnimationExpandView(a);
		} else if (animation == collapseAnim1) {
			collapseStatus1 = true;
			startAnimation(a);
		} else if (animation == collapseAnim2) {
			collapseStatus2 = true;
			Manager.getInstance().getViewManager().startAnimationExpandView(a);
		} else if (animation == expandAnim3 || animation == collapseAnim3) {
			Manager.getInstance().getViewManager().startAnimationTopView(a);
		}

		// Completion needs both this view's slide and the expand view's slide, so whichever ends
		// second runs this block.
		if (expandStatus1 && expandStatus2) {
			expandStatus1 = false;
			expandStatus2 = false;
			expandList = true;
			isAnimate = false;
			Manager.getInstance().enableJump(true);
			getBar().getTitleView().setSingleLine(false);
			getBar().getTitleView().setEllipsize(null);
			// Transitions are disabled before ViewManager lays the views out again with the new
			// expandList value.
			Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
			Manager.getInstance().getViewManager().layoutViews();
		} else if (collapseStatus1 && collapseStatus2) {
			collapseStatus1 = false;
			collapseStatus2 = false;
			expandList = false;
			isAnimate = false;
			Manager.getInstance().enableJump(true);
			getBar().getTitleView().setSingleLine(true);
			getBar().getTitleView().setEllipsize(TextUtils.TruncateAt.END);
			Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
			Manager.getInstance().getViewManager().layoutViews();

			// Only collapses report completion, and the listener receives the action passed to
			// animate.
			if (endCollapseListener != null) {
				endCollapseListener.onEndBreadCrumbTrailListener(actionAfterCollapse);
			}

		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	public void setParameters(ContextBarModel contextBreadCrumpModel, AdapterView.OnItemClickListener l, EndBreadCrumbTrailListener endBreadCrumbTrailListener) {
		// Kept only until the next animate call, which replaces it with that call's listener.
		endCollapseListener = endBreadCrumbTrailListener;
		getListView().setAdapter(contextBreadCrumpModel);
		getListView().setOnItemClickListener(l);
	}
	
	
	/**
	 * Flips the state at once with no animation or analytics event, then has ViewManager lay the
	 * views out again.
	 */
	public void expandContextBar(){
				
		setExpandBreadCrumpTrail(!this.expandList);
		
		Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
		Manager.getInstance().getViewManager().layoutViews();
	}
	
	public void setExpandBreadCrumpTrail(boolean expand){
		// Setting the field directly skips the animation, and the title wrapping below matches
		// what onAnimationEnd sets for the same state.
		expandList = expand;
		
		if (expandList) {
			getBar().getTitleView().setSingleLine(false);
			getBar().getTitleView().setEllipsize(null);
		} else {
			getBar().getTitleView().setSingleLine(true);
			getBar().getTitleView().setEllipsize(TextUtils.TruncateAt.END);
		}
		
		requestLayout();
	}
	
	public boolean isExpand(){
		return expandList;
	}

	private boolean	expandList	= false;

	public void setLabel(String label) {
		this.label = label;
	}
	
	private String label;
}
