/*
 * Lays out the main screen. The stacked views run top to bottom in list order. The first visible
 * view at CONTENT_POSITION gets exactly the height the other stacked views leave, and those views
 * are measured at most the height still free. Children outside the stack, such as the popup and
 * the modals, fill the whole screen over the stack. setStack brings the children in line with a
 * new list, and size changes are passed on to Manager.
 */
package com.ralnotor.reader.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen. It stacks its views top to bottom; the content position takes the height
 * left. Other children (the popup and the modals) show over the whole screen.
 */
public class ControlledScreen extends ViewGroup {
    /**
     * HTMLMediator places its page at this position.
     */
    static final int CONTENT_POSITION = 6;

    /**
     * setStack keeps these views at child indices 0 upward in list order. Children added later,
     * such as the popup, come after them and are drawn on top.
     */
    private final ArrayList<ViewPosition> stack = new ArrayList<ViewPosition>();
    private boolean animating = false;
    private boolean enableTransition = false;

    public ControlledScreen(Context context) {
        super(context);
    }

    /** Shows the views in the order given, keeping the children that are not stacked over them. */
    void setStack(List<ViewPosition> views) {
        // First removes the previously stacked views that the new list no longer contains.
        for (ViewPosition vp : stack) {
            if (!holds(views, vp.view)) {
                removeView(vp.view);
            }
        }
        stack.clear();
        for (ViewPosition vp : views) {
            // A view already at its target index stays in place; otherwise it is detached from any
            // parent, including this screen, and inserted there. For example, going from [A, B] to
            // [B, C] removes A, leaves B at index 0 and inserts C at index 1.
            if (getChildAt(stack.size()) != vp.view) {
                if (vp.view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) vp.view.getParent()).removeView(vp.view);
                }
                addView(vp.view, stack.size());
            }
            stack.add(vp);
        }
    }

    private static boolean holds(List<ViewPosition> views, View view) {
        for (ViewPosition vp : views) {
            if (vp.view == view) {
                return true;
            }
        }
        return false;
    }

    List<ViewPosition> getStack() {
        return stack;
    }

    /** Removes every view; with a view given, that one is kept. */
    public void clear(View keep) {
        // Iterates backwards so that each removal shifts only indices already visited.
        for (int i = getChildCount() - 1; i > -1; i--) {
            if (getChildAt(i) != keep) {
                removeViewAt(i);
            }
        }
        stack.clear();
    }

    public boolean getAnimationStatus() {
        return animating;
    }

    void setAnimationStatus(boolean animating) {
        this.animating = animating;
    }

    public void setEnableTransition(boolean enable) {
        enableTransition = enable;
    }

    boolean isTransitionEnabled() {
        return enableTransition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // left tracks the height still free. For example, with a height of 800 and two views
        // measuring 100 and 50, the content gets exactly 650.
        int left = height;
        View content = null;
        for (ViewPosition vp : stack) {
            if (vp.view.getVisibility() == GONE) {
                continue;
            }
            // Only the first visible view at this position is the content and is measured after
            // all the others; any later one goes through the ordinary measuring path.
            if (vp.position == CONTENT_POSITION && content == null) {
                content = vp.view;
                continue;
            }
            vp.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(left, 0), MeasureSpec.AT_MOST));
            left -= vp.view.getMeasuredHeight();
        }
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(left, 0), MeasureSpec.EXACTLY));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!holds(stack, child)) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        for (ViewPosition vp : stack) {
            if (vp.view.getVisibility() != GONE) {
                // Each visible view starts where the one before it ended; GONE views take no
                // space.
                vp.view.layout(0, top, r - l, top + vp.view.getMeasuredHeight());
                top += vp.view.getMeasuredHeight();
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!holds(stack, child)) {
                // Views outside the stack cover the whole screen.
                child.layout(0, 0, r - l, b - t);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Manager.getInstance().sizeChanged(w, h);
    }
}
