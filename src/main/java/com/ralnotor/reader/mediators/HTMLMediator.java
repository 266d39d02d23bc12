/*
 * Handles jumps whose table type is "html" or "extended html". It reads the vertex's title and the
 * text of its first "html" child, loads that text into a web view, and builds a context bar with
 * the title, the breadcrumb trail and a button listing the page's anchors. The bar and the page go
 * to Manager positions 3 and 6. A breadcrumb tap stores the crumb's vertex id and starts the bar's
 * animation; the jump itself happens when the bar calls onEndBreadCrumbTrailListener.
 * HTMLController turns link taps in a page into jumps.
 */
package com.ralnotor.reader.mediators;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.listeners.EndBreadCrumbTrailListener;
import com.ralnotor.reader.models.AnchorTableModel;
import com.ralnotor.reader.models.ContextBarModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.ContextBarView;
import com.ralnotor.reader.views.RALNOTORWebView;

/**
 * Shows the pages of html tables: the page's HTML under a context bar with its title, its
 * breadcrumb trail and its anchors.
 */
public class HTMLMediator extends Mediator implements EndBreadCrumbTrailListener {
    /**
     * Relative addresses inside the page HTML resolve against the app's assets.
     */
    private static final String BASE_URL = "file:///android_asset/";

    private final Manager manager;
    /**
     * Written by the breadcrumb tap and read when the bar's animation ends, after the tap has
     * returned.
     */
    private int crumbId;

    public HTMLMediator(Manager manager) {
        this.manager = manager;
    }

    @Override
    public boolean lowLevelJump(JumpLink link, JumpState state) {
        String tableType = link.getTableType();
        if (!tableType.equals("html") && !tableType.equals("extended html")) {
            return false;
        }
        CGDB db = CGDB.getInstance();
        CGCursor cursor = new CGCursor(db, link.getId());
        String title = cursor.getVertex().toString();
        // A vertex with no "html" child is not handled, and no views are set.
        if (!cursor.goToFirstChild("html")) {
            return false;
        }
        String html = cursor.getVertex().toString();

        WebView page = new RALNOTORWebView(manager.getContext());
        page.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);

        final ContextBarView bar = new ContextBarView(manager.getContext());
        bar.setTitle(title);
        bar.setLabel(title);
        bar.setParameters(new ContextBarModel(manager.getContext(), db, link.getId()),
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // ContextBarModel uses the vertex id as the item id, so id is the tapped
                        // crumb's vertex. This mediator is passed as the listener, so the jump
                        // waits for the end of the animation.
                        crumbId = (int) id;
                        bar.animate(HTMLMediator.this, NextAction.JUMP);
                    }
                }, this);
        bar.getBar().getTitleView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bar.animate_2();
            }
        });

        final AnchorTableModel anchors = new AnchorTableModel(manager.getContext(), html);
        manager.setHtmlAnchors(anchors.getAnchors());
        // The anchors button is enabled only when the HTML contains at least one named anchor.
        bar.setJumpToButtonEnabled(anchors.getCount() > 0);
        bar.setJumpToButtonListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAnchors(anchors);
            }
        });

        manager.setView(bar, 3);
        // Position 6 equals ControlledScreen.CONTENT_POSITION, the position given whatever height
        // the views above leave.
        manager.setView(page, 6);
        ReaderEnvironment.updateVertexParams(link.getId());
        state.handled = true;
        return true;
    }

    private void showAnchors(AnchorTableModel anchors) {
        ListView list = new ListView(manager.getContext());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(anchors);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before scrolling, so the scrolled page is visible at once.
                manager.hidePopup();
                manager.scrollCurrentHtmlViewToAnchor(((AnchorTableModel.Anchor) parent.getItemAtPosition(position)).name);
            }
        });
        manager.showPopup(list);
    }

    public void onEndBreadCrumbTrailListener(NextAction action) {
        if (action == NextAction.JUMP) {
            manager.jump(new JumpLink(crumbId));
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void contextReset() {
    }

    /**
     * Follows the links of a page: "jump:id" jumps to that vertex, any other address becomes an
     * internal_url link.
     */
    public static class HTMLController extends WebViewClient {
        private static final String JUMP = "jump:";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            JumpLink link;
            if (url.startsWith(JUMP)) {
                // For example, "jump:42" becomes a link to vertex 42, whose table type is looked
                // up from the content.
                link = new JumpLink(Integer.parseInt(url.substring(JUMP.length())));
            } else {
                // Any other address is kept as the parameter of a special link whose id comes from
                // links.internal_url.
                link = new JumpLink(Config.getInt("content", "links.internal_url"), "internal_url", url);
            }
            Manager.getInstance().jump(link);
            // Returning true stops the WebView from loading the address itself.
            return true;
        }
    }
}
