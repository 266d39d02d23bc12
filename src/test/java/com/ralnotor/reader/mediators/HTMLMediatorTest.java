/*
 * Tests moving through the content and reading a page: links and back navigation, the context
 * bar's trail and jump-to popup, and how RALNOTORWebView rewrites symbols and handles scrolls.
 * Each test resets and starts the reader on its first page, Introduction, and waits for it to
 * settle; title reads the page name from the context bar.
 */
package com.ralnotor.reader.mediators;

import static com.ralnotor.reader.ReaderTestSupport.idle;
import static com.ralnotor.reader.ReaderTestSupport.shown;
import static com.ralnotor.reader.ReaderTestSupport.tapLink;
import static com.ralnotor.reader.ReaderTestSupport.shownHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ReaderTestSupport;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.views.ContextBarView;
import com.ralnotor.reader.views.RALNOTORWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Navigating the content and reading a page. */
@RunWith(RobolectricTestRunner.class)
public class HTMLMediatorTest {
    private Reader reader;

    @Before
    public void setUp() throws Exception {
        ReaderTestSupport.reset();
        reader = ReaderTestSupport.start().get();
        idle();
    }

    private static String title() {
        return shown(ContextBarView.class).getBar().getTitleView().getText().toString();
    }

    @Test
    public void aLinkInAPageShowsThatPage() {
        tapLink("jump:5");
        assertEquals("Dosage", title());
        assertTrue(shownHtml().contains("<h1>Dosage</h1>"));
    }

    @Test
    public void anUnhandledJumpToastsKeepsTheScreenAndGoesToTheDefaultPage() {
        tapLink("jump:5");
        View bar = shown(ContextBarView.class);
        // An unknown id shows a toast and keeps the current screen; once the main loop runs, the
        // default page, Introduction, is shown.
        Manager.getInstance().jump(new JumpLink(3000, "unknown"));
        assertEquals("This content is not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(bar, shown(ContextBarView.class));
        idle();
        assertEquals("Introduction", title());
    }

    @Test
    public void backReturnsToThePreviousPageAndThenLeaves() {
        tapLink("jump:5");
        // Back from page 5 is handled and returns to Introduction.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals("Introduction", title());
        // Back on the first page, sent as key down and up, finishes the activity.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theTitleExpandsTheTrailAndACrumbCollapsesItAndJumps() {
        ContextBarView bar = shown(ContextBarView.class);
        int collapsed = bar.getMeasuredHeight();
        // The first click does not expand the bar; the test expects it expanded, and taller, after
        // the second.
        bar.getBar().getTitleView().performClick();
        bar.getBar().getTitleView().performClick();
        idle();
        assertTrue(bar.isExpand());
        assertTrue(bar.getMeasuredHeight() > collapsed);
        ListView trail = bar.getListView();
        assertEquals("Contents", trail.getItemAtPosition(0));
        // Picking the second trail item collapses the bar and jumps to that page, Chapter 1.
        trail.performItemClick(null, 1, trail.getItemIdAtPosition(1));
        idle();
        assertFalse(bar.isExpand());
        idle();
        assertEquals("Chapter 1", title());
        // An exact width of 300 gives a measured width of 300 with no state bits set.
        shown(ContextBarView.class).measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(300, shown(ContextBarView.class).getMeasuredWidthAndState());
    }

    @Test
    public void theJumpToPopupScrollsToTheAnchorPicked() {
        ContextBarView bar = shown(ContextBarView.class);
        assertEquals(View.VISIBLE, bar.getBar().getJumpToButton().getVisibility());
        bar.getBar().getJumpToButton().performClick();
        ListView anchors = shown(ListView.class);
        // Introduction has two anchors; picking the second closes the popup and scrolls the page
        // to the 'symbols' anchor.
        assertEquals(2, anchors.getCount());
        anchors.performItemClick(null, 1, 1);
        assertFalse(Manager.getInstance().isPopup());
        assertTrue(shadowOf(shown(WebView.class)).getLastLoadedUrl().contains("'symbols'"));
        tapLink("jump:5");
        // Page 5 has no anchors, so the jump-to button is hidden.
        assertEquals(View.INVISIBLE, shown(ContextBarView.class).getBar().getJumpToButton().getVisibility());
    }

    @Test
    public void theWebViewReplacesSymbolsByReleaseAndDropsScrollsToTheTop() {
        String data = "a\u2012b \u210f \u2125";
        String release = Build.VERSION.RELEASE;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "2.1");
            RALNOTORWebView old = new RALNOTORWebView(reader);
            old.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            assertEquals("a-b <img src='file:///android_asset/planck.png'> <img src='file:///android_asset/ounce.png'>",
                    shadowOf(old).getLastLoadDataWithBaseURL().data);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
        }
        RALNOTORWebView view = new RALNOTORWebView(reader);
        view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        // On the current release the dash still becomes a hyphen, but the symbols are kept and
        // wrapped in the ralnotor font.
        assertEquals("a-b <span style='font-family: ralnotor'>\u210f</span> <span style='font-family: ralnotor'>\u2125</span>",
                shadowOf(view).getLastLoadDataWithBaseURL().data);
        view.scrollTo(0, 40);
        // A scroll back to the top is dropped, so the view stays at 40.
        view.scrollTo(0, 0);
        assertEquals(40, view.getScrollY());
    }
}
