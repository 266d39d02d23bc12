/*
 * Builds a dark horizontal bar whose three children, in order, are a hidden bookmark button, a
 * title that takes the leftover width, and a jump-to button. Both button labels come from the
 * language section of Config. The getters hand these children to callers, which set their text and
 * clicks.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.utils.Config;

/**
 * The bar of a page: the title between the bookmark and the jump-to buttons. This program has
 * no bookmarks, so the bookmark button stays hidden.
 */
public class ContextBar extends LinearLayout {
    private final TextView title;
    private final Button bookmarkButton;
    private final Button jumpToButton;

    public ContextBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(40, 40, 40));

        bookmarkButton = new Button(context);
        // A label key missing from the section gives null from Config.
        bookmarkButton.setText(Config.getString(Defines.LANG, "label.bookmark"));
        // GONE takes no space, so the title starts at the left edge of the bar.
        bookmarkButton.setVisibility(GONE);
        addView(bookmarkButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(8, 8, 8, 8);
        // A single line cut with an ellipsis at its end keeps a long title from growing the bar's
        // height.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title fill exactly what the two buttons leave.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        jumpToButton = new Button(context);
        jumpToButton.setText(Config.getString(Defines.LANG, "label.jump_to"));
        addView(jumpToButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public TextView getTitleView() {
        return title;
    }

    public Button getBookmarkButton() {
        return bookmarkButton;
    }

    public Button getJumpToButton() {
        return jumpToButton;
    }
}
