package com.ralnotor.reader.ui.components;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.views.ContextBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Places the views of the jumps on the controlled screen. A jump backs up the shown views and
 * collects new ones; a handled jump lays them out, an unhandled one rolls back to the backup.
 */
public class ViewManager {
    static final int TRANSITION_DURATION = 300;

    private final ControlledScreen screen;
    private List<ViewPosition> views = new ArrayList<ViewPosition>();
    private List<ViewPosition> backup = new ArrayList<ViewPosition>();
    private final List<ViewPosition> specials = new ArrayList<ViewPosition>();
    private final List<View> modals = new ArrayList<View>();
    /** While a jump collects views, layouts keep showing the backup. */
    private boolean backupSecured = false;
    private boolean animFromLeft = false;
    private View popup;

    public ViewManager(Reader context) {
        screen = new ControlledScreen(context);
    }

    public ControlledScreen getControlledScreen() {
        return screen;
    }

    public void setView(ViewPosition position) {
        views.add(position);
    }

    public void setSpecial(ViewPosition position) {
        specials.add(position);
    }

    public void clearSpecials() {
        specials.clear();
    }

    public void setModal(View view) {
        modals.add(view);
    }

    /** Shows the modals set so far over the screen. */
    public void showModals() {
        for (View modal : modals) {
            detach(modal);
            screen.addView(modal);
        }
        modals.clear();
    }

    /** Starts collecting the views of a jump; true when views were shown before. */
    public boolean backupViews() {
        backup = views;
        views = new ArrayList<ViewPosition>();
        backupSecured = true;
        return !backup.isEmpty();
    }

    /** The mediators are done: layouts show the new views from now on. */
    public void unsecureBackupList() {
        backupSecured = false;
    }

    /** Keeps the backup as the shown views, dropping what the jump collected. */
    public void secureBackupList() {
        views = backup;
    }

    public void rollbackBackupViews() {
        views = backup;
    }

    public void enableTransitionOnce() {
        screen.setEnableTransition(true);
    }

    public void enableAnimFromLeftOnce() {
        animFromLeft = true;
    }

    /** Lays out the views by position, then order, sliding them in when a transition was enabled. */
    public void layoutViews() {
        List<ViewPosition> shown = new ArrayList<ViewPosition>(backupSecured ? backup : views);
        shown.addAll(specials);
        Collections.sort(shown, new Comparator<ViewPosition>() {
            public int compare(ViewPosition a, ViewPosition b) {
                return a.position != b.position ? a.position - b.position : a.order - b.order;
            }
        });
        boolean slide = screen.isTransitionEnabled() && screen.getWidth() > 0;
        screen.setStack(shown);
        screen.setEnableTransition(false);
        if (slide && !shown.isEmpty()) {
            int width = animFromLeft ? -screen.getWidth() : screen.getWidth();
            screen.setAnimationStatus(true);
            for (ViewPosition vp : shown) {
                TranslateAnimation anim = new TranslateAnimation(width, 0, 0, 0);
                anim.setDuration(TRANSITION_DURATION);
                if (vp == shown.get(0)) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            screen.setAnimationStatus(false);
                        }
                    });
                }
                vp.view.startAnimation(anim);
            }
        }
        animFromLeft = false;
        screen.requestLayout();
    }

    /** The topmost view of the screen. */
    public View getTopView() {
        List<ViewPosition> stack = screen.getStack();
        return stack.isEmpty() ? null : stack.get(0).view;
    }

    public void startAnimationTopView(Animation animation) {
        View top = getTopView();
        if (top != null) {
            top.startAnimation(animation);
        }
    }

    /** Animates the views below the context bar. */
    public void startAnimationExpandView(Animation animation) {
        boolean below = false;
        for (ViewPosition vp : screen.getStack()) {
            if (below) {
                vp.view.startAnimation(animation);
            }
            below |= vp.view instanceof ContextBarView;
        }
    }

    public void showPopup(View view) {
        hidePopup();
        popup = view;
        detach(view);
        screen.addView(view);
    }

    public void hidePopup() {
        if (popup != null) {
            screen.removeView(popup);
            popup = null;
        }
    }

    public boolean isPopup() {
        return popup != null;
    }

    /** Scrolls the shown page to the anchor of that name. */
    public void scrollCurrentHtmlViewToAnchor(String anchor) {
        for (ViewPosition vp : screen.getStack()) {
            if (vp.view instanceof WebView) {
                ((WebView) vp.view).loadUrl("javascript:document.getElementsByName('" + anchor
                        + "')[0].scrollIntoView()");
                return;
            }
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
