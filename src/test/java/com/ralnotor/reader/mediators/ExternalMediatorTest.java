/*
 * Tests links to web addresses. An address the remote_content config matches opens in an in-app
 * ProgressWebView with its history name, while any other address goes to the browser through an
 * ACTION_VIEW intent. Each test resets and starts the reader, and some first replace
 * remote_content with a JSON array of entries.
 */
package com.ralnotor.reader.mediators;

import static com.ralnotor.reader.ReaderTestSupport.idle;
import static com.ralnotor.reader.ReaderTestSupport.shown;
import static com.ralnotor.reader.ReaderTestSupport.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ReaderTestSupport;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.views.ContextBarView;
import com.ralnotor.reader.views.ProgressWebView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote content. */
@RunWith(RobolectricTestRunner.class)
public class ExternalMediatorTest {
    /**
     * The in-app tests rely on the default config matching this address.
     */
    private static final String REMOTE = "http://localhost:8765/remote/page.html";
    private Reader reader;

    @Before
    public void setUp() throws Exception {
        ReaderTestSupport.reset();
        reader = ReaderTestSupport.start().get();
        idle();
    }

    private void setRemoteContent(String json) throws Exception {
        // Replaces the whole remote_content list, so only the given entries apply.
        ReaderTestSupport.setConfig("content", "remote_content", new JSONArray(json));
    }

    @Test
    public void aRemoteAddressShowsInAppAndKeepsItsView() {
        tapLink(REMOTE);
        ProgressWebView remote = shown(ProgressWebView.class);
        assertEquals(REMOTE, shadowOf(remote).getLastLoadedUrl());
        assertEquals("Remote notes", Manager.getInstance().getHistoryName());
        // Leaving for the default page and coming back reuses the same view, as saving state is on
        // by default.
        Manager.getInstance().jump(Config.getDefaultLink());
        idle();
        tapLink(REMOTE);
        assertSame(remote, shown(ProgressWebView.class));
    }

    @Test
    public void anAddressWithNoMatchOpensTheBrowser() {
        ContextBarView bar = shown(ContextBarView.class);
        tapLink("http://localhost:8765/other/page.html");
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8765/other/page.html", intent.getDataString());
        // Handing the address to the browser leaves the screen as it was.
        assertSame(bar, shown(ContextBarView.class));
    }

    @Test
    public void withoutSaveStateEachJumpMakesANewView() throws Exception {
        // With save_state false every jump builds a new view, and history_name sets the history
        // entry.
        setRemoteContent("[{\"url_pattern\": \"http://localhost:8765/\", \"save_state\": false, \"history_name\": \"Web\"}]");
        tapLink(REMOTE);
        ProgressWebView first = shown(ProgressWebView.class);
        tapLink(REMOTE);
        assertNotSame(first, shown(ProgressWebView.class));
        assertEquals("Web", Manager.getInstance().getHistoryName());
    }

    @Test
    public void anEmptyRemoteContentSendsEveryAddressToTheBrowser() throws Exception {
        // An empty list matches nothing, so even REMOTE goes to the browser and no web view is
        // shown.
        setRemoteContent("[]");
        tapLink(REMOTE);
        assertEquals(REMOTE, shadowOf(reader).getNextStartedActivity().getDataString());
        assertNull(shown(ProgressWebView.class));
    }
}
