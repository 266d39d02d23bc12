package com.ralnotor.reader.ui.components;

import android.view.View;

/**
 * A view and its place on the screen: views stack top to bottom by position, then order.
 */
public class ViewPosition {
    public final View view;
    public final int position;
    public final int order;

    public ViewPosition(View view, int position, int order) {
        this.view = view;
        this.position = position;
        this.order = order;
    }
}
