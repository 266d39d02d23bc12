/*
 * Checks ReaderEnvironment's static variables map, which holds analytics values. These include
 * launch, upgrade and day counts kept in the "environment" preferences, login data taken from the
 * registration database, and the hierarchy path and unique id of a vertex. setUp resets support
 * state, disables push messaging and starts the reader, so every test begins after exactly one
 * launch. The tests either call refresh, updateUserAttributes and updateVertexParams directly, or
 * drive the activity lifecycle and parse the last "Analytics" log line. The results come from the
 * bundled content and from shared static state, so their order within a test matters.
 */
package com.ralnotor.reader.utils.omnitures;

import static com.ralnotor.reader.ReaderTestSupport.idle;
import static com.ralnotor.reader.ReaderTestSupport.shown;
import static com.ralnotor.reader.ReaderTestSupport.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ReaderTestSupport;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Analytics. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEnvironmentTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    private ActivityController<Reader> controller;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        ReaderTestSupport.reset();
        ReaderTestSupport.setConfig("reader", "push_messaging.enabled", false);
        controller = ReaderTestSupport.start();
        prefs = controller.get().getSharedPreferences("environment", Context.MODE_PRIVATE);
    }

    /** Days between two times as the environment counts them: 365 a year, by day of the year. */
    private static int days(long from, long to) {
        Calendar a = new GregorianCalendar();
        a.setTimeInMillis(from);
        Calendar b = new GregorianCalendar();
        b.setTimeInMillis(to);
        return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 365 + b.get(Calendar.DAY_OF_YEAR) - a.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void aLaunchEventCarriesTheLaunchCountVersionAndPagePath() throws Exception {
        // Tapping jump:5 moves to vertex 5. Pausing and resuming then logs "application.launch "
        // followed by a JSON event for a second launch, marked as launched from background.
        idle();
        tapLink("jump:5");
        controller.pause().resume();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Analytics");
        String launch = logs.get(logs.size() - 1).msg;
        assertTrue(launch, launch.startsWith("application.launch "));
        JSONObject event = new JSONObject(launch.substring("application.launch ".length()));
        assertEquals(2, event.getInt("num_app_launches"));
        assertEquals("1.0.1", event.getString("version"));
        assertEquals("Contents | Chapter 1", event.getString("hierarchy_path"));
        assertEquals("112", event.getString("unique_id"));
        assertEquals(true, event.getBoolean("launch_from_background"));
    }

    @Test
    public void launchesUpgradesAndDaysAreCounted() {
        // The start in setUp is the first launch. Each refresh(true, false) adds one launch, and
        // one made on the same day leaves engaged days at 1.
        assertEquals(true, ReaderEnvironment.variables.get("first_launch"));
        ReaderEnvironment.refresh(true, false);
        assertEquals(false, ReaderEnvironment.variables.get("first_launch"));
        assertEquals(2, ReaderEnvironment.variables.get("num_app_launches"));
        assertEquals(1, ReaderEnvironment.variables.get("num_engaged_days"));

        long now = System.currentTimeMillis();
        // Rewrites the stored state as if version 0.9.1 last ran three days ago and first ran ten
        // days ago. The two refresh calls that follow make this launch the first after an upgrade,
        // with one launch since it and a second engaged day.
        prefs.edit().putString("version", "0.9.1").putLong("last_run", now - 3 * DAY)
                .putLong("first_run", now - 10 * DAY).commit();
        ReaderEnvironment.refresh(false, true);
        ReaderEnvironment.refresh(true, false);
        assertEquals(true, ReaderEnvironment.variables.get("first_launch_after_upgrade"));
        assertEquals(1, ReaderEnvironment.variables.get("num_launches_since_last_upgrade"));
        assertEquals(days(now - 3 * DAY, now), ReaderEnvironment.variables.get("num_days_since_last_launch"));
        assertEquals(days(now - 10 * DAY, now), ReaderEnvironment.variables.get("num_days_since_first_launch"));
        assertEquals(2, ReaderEnvironment.variables.get("num_engaged_days"));

        // A further launch on the same day clears the first-after-upgrade flag and raises launches
        // since the upgrade to 2. Days since the upgrade stay at 0 and engaged days stay at 2.
        ReaderEnvironment.refresh(true, false);
        assertEquals(false, ReaderEnvironment.variables.get("first_launch_after_upgrade"));
        assertEquals(2, ReaderEnvironment.variables.get("num_launches_since_last_upgrade"));
        assertEquals(0, ReaderEnvironment.variables.get("num_days_since_last_upgrade"));
        assertEquals(2, ReaderEnvironment.variables.get("num_engaged_days"));
    }

    @Test
    public void theAccountComesFromTheRegistrationInfo() {
        assertEquals("Not logged in", ReaderEnvironment.variables.get("login_status"));
        // The row pairs the 42 that becomes subscription_id with a JSON reply.
        // updateUserAttributes reads that reply's response.user_attributes object and turns it
        // into a map.
        new RegistrationDBHelper(Manager.getInstance().getApplicationContext()).getWritableDatabase().execSQL(
                "INSERT INTO REGISTRATION_TABLE VALUES (?, ?)",
                new Object[] {42, "{\"response\": {\"user_attributes\": {\"prof\": \"md\"}}}"});
        ReaderEnvironment.updateUserAttributes();
        assertEquals("Logged In", ReaderEnvironment.variables.get("login_status"));
        assertEquals(42, ReaderEnvironment.variables.get("subscription_id"));
        assertEquals(Collections.singletonMap("prof", "md"), ReaderEnvironment.variables.get("user_attributes"));
    }

    @Test
    public void theHierarchyPathRunsThroughHierarchyItems() {
        // For vertex 5 the path joins its hierarchy items with " | ". Vertex 3 with the second
        // argument true gives path "Contents" and id 110. Vertex 2 then leaves unique_id null.
        ReaderEnvironment.updateVertexParams(5);
        assertEquals("Contents | Chapter 1", ReaderEnvironment.variables.get("hierarchy_path"));
        ReaderEnvironment.updateVertexParams(3, true);
        assertEquals("Contents", ReaderEnvironment.variables.get("hierarchy_path"));
        assertEquals("110", ReaderEnvironment.variables.get("unique_id"));
        ReaderEnvironment.updateVertexParams(2);
        assertEquals(null, ReaderEnvironment.variables.get("unique_id"));
    }
}
