/*
 * Exercises push messaging under Robolectric against a local HTTP server that serves one JSON
 * message list. setUp builds the server and tearDown stops it. Each test starts the reader through
 * start, which points the push_messaging.url setting at a path on that server. The tests check
 * four behaviours: a downloaded prestitial message opens PushMessagingActivity once, the
 * last-shown time blocks new messages, a failed download stores nothing, and the activity finishes
 * when no message id is given.
 */
package com.ralnotor.reader.messaging;

import static com.ralnotor.reader.ReaderTestSupport.address;
import static com.ralnotor.reader.ReaderTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ReaderTestSupport;
import com.ralnotor.reader.ui.components.Manager;
import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    /**
     * The single message served; its uid m1 must reach the activity's intent, and its title and
     * body must render as an h2 heading followed by the body HTML.
     */
    private static final String MESSAGES = "{\"messages\": [{\"uid\": \"m1\", \"title\": \"New content\", "
            + "\"body\": \"<p>Chapter 2 is new.</p>\", \"prestitial\": true}]}";
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ReaderTestSupport.reset();
        // serve maps request paths to response bodies, and only /messages.json is mapped here, so
        // any other path fails to download.
        server = ReaderTestSupport.serve(Collections.singletonMap("/messages.json", MESSAGES));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Configuration is set after reset, so each start uses the address given for that call. The
     * first test shows that the stored message survives this reset between starts.
     */
    private Reader start(String path) throws Exception {
        ReaderTestSupport.reset();
        ReaderTestSupport.setConfig("reader", "push_messaging.url", address(server, path));
        return ReaderTestSupport.start().get();
    }

    /** Drops the started activities, which are recorded for the whole application. */
    private static void dropStartedActivities(Reader reader) {
        // The loop body is empty because each call removes the activity it returns. This leaves
        // only activities started later for the assertions.
        while (shadowOf(reader).getNextStartedActivityForResult() != null) {
            continue;
        }
    }

    @Test
    public void aDownloadedPrestitialMessageShowsAtTheNextStartOnce() throws Exception {
        // The first start triggers the download, and its launched activities are discarded.
        // runUntil then polls until a prestitial id has been stored, because the fetch finishes
        // asynchronously.
        dropStartedActivities(start("/messages.json"));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PushMessagingSQLiteHelper.getInstance().getPrestitialMessageId() != null;
            }
        });
        // The second start must launch PushMessagingActivity with uid m1 as the first activity it
        // records.
        Reader reader = start("/messages.json");
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals("m1", intent.getStringExtra(PushMessagingActivity.UID_FOR_PUSH_MESSAGE));
        PushMessagingActivity activity = Robolectric.buildActivity(PushMessagingActivity.class, intent).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.pushMessageWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>New content</h2><p>Chapter 2 is new.</p>"));
        Button done = (Button) activity.findViewById(R.id.done);
        assertEquals("Done", done.getText().toString());
        // A search key press must leave the message open; only the Done button finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertFalse(activity.isFinishing());
        done.performClick();
        assertTrue(activity.isFinishing());

        // After the message has been dismissed, a third start launches nothing, so the message
        // shows once.
        dropStartedActivities(reader);
        assertNull(shadowOf(start("/messages.json")).getNextStartedActivityForResult());
    }

    @Test
    public void theIntervalBlocksPrestitialMessages() throws Exception {
        start("/messages.json");
        android.content.SharedPreferences prefs = Manager.getInstance().getApplicationContext()
                .getSharedPreferences("pmsg_last_time", Context.MODE_PRIVATE);
        // Given when the last message was shown, 1000 ms ago blocks and 86,401,000 ms (a day plus
        // a second) ago does not. The default interval therefore lies between those two values.
        prefs.edit().putLong("pmsg_last_time", System.currentTimeMillis() - 1000).commit();
        assertTrue(PushMessagingActivity.isTimeBlock());
        prefs.edit().putLong("pmsg_last_time", System.currentTimeMillis() - 86401000L).commit();
        assertFalse(PushMessagingActivity.isTimeBlock());
        prefs.edit().putLong("pmsg_last_time", System.currentTimeMillis()).commit();
        // An interval of 0 unblocks even a last-shown time equal to now.
        ReaderTestSupport.setConfig("reader", "push_messaging.prestitial_interval", 0);
        assertFalse(PushMessagingActivity.isTimeBlock());
    }

    @Test
    public void aFailedDownloadStoresNothing() throws Exception {
        // Because /missing.json is not served, the download fails. The test waits for a Debug log
        // line naming that path before it checks that no prestitial id was stored.
        start("/missing.json");
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Debug")) {
                    if (item.msg.contains("missing.json")) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertNull(PushMessagingSQLiteHelper.getInstance().getPrestitialMessageId());
    }

    @Test
    public void aMessageIdMissingFromTheIntentFinishesTheActivity() throws Exception {
        start("/messages.json");
        // Built without the uid extra, the activity finishes during setup, and isShowing reports
        // false.
        PushMessagingActivity activity = Robolectric.buildActivity(PushMessagingActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(PushMessagingActivity.isShowing());
    }
}
