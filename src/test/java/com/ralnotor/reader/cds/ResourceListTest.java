/*
 * Tests content updating against a local HTTP server that setUp starts on a free port. The server
 * answers /resources.json with a link to /cgdb.json, which is the bundled asset with its
 * "Introduction" title changed; the app downloads it to tmp/ and installs it at the next start.
 * Other tests check how ConnectionManager picks an If-Modified-Since date from a bundle and from
 * the settings table, and how it turns server answers into update flags, sizes and error codes.
 * The last test checks how IOUtil copies, rolls back and cleans directories. Each test gets a
 * fresh server and a reset, started reader, and the server is stopped afterwards.
 */
package com.ralnotor.reader.cds;

import static com.ralnotor.reader.ReaderTestSupport.runUntil;
import static com.ralnotor.reader.ReaderTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.reader.ReaderTestSupport;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.utils.UpdateManager;
import com.ralnotor.reader.views.ContextBarView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Content updates, and the rules of ConnectionManager and IOUtil. */
@RunWith(RobolectricTestRunner.class)
public class ResourceListTest {
    /**
     * Last-Modified time the server reports for cgdb.json, in epoch milliseconds. Storing this
     * date in settings is what makes the server answer 304.
     */
    private static final long MODIFIED = 1790000000000L;
    private HttpServer server;
    private String base;
    /**
     * The changed asset bytes: its new title shows on screen once it is installed, and its length
     * tells the first test when the download is complete.
     */
    private byte[] cgdb;

    /**
     * The fixed English locale and the GMT zone keep the text in HTTP date form whatever the JVM
     * defaults are; the handler parses with the same pattern.
     */
    private static String httpDate(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(time));
    }

    /** A content server: /cgdb.json answers 304 when not modified since; /status/N answers N; /body/TEXT answers TEXT. */
    @Before
    public void setUp() throws Exception {
        cgdb = new String(Files.readAllBytes(Paths.get("src/main/assets/cgdb.json")), "UTF-8")
                .replace("\"Introduction\"", "\"Introduction (updated)\"").getBytes("UTF-8");
        // Port 0 lets the system choose a free port; base is built from the port actually bound,
        // so resources.json can point back at this server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Null when the client sent no conditional header.
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                byte[] body = new byte[0];
                int code = 200;
                exchange.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
                if (path.equals("/resources.json")) {
                    // A JSON object mapping the resource name to its absolute URL on this server.
                    body = ("{\"cgdb.json\": \"" + base + "/cgdb.json\"}").getBytes("UTF-8");
                } else if (path.equals("/cgdb.json")) {
                    exchange.getResponseHeaders().set("Last-Modified", httpDate(MODIFIED));
                    try {
                        // 304 when the sent date is no more than one day (86400000 ms) before
                        // MODIFIED, else 200; e.g. a stored MODIFIED gives 304, MODIFIED minus two
                        // days gives 200, and no header gives 200.
                        code = since != null && new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
                                .parse(since).getTime() >= MODIFIED - 86400000L ? 304 : 200;
                    } catch (Exception e) {
                        // An unparsable If-Modified-Since header is answered with 400.
                        code = 400;
                    }
                    body = code == 200 ? cgdb : body;
                } else if (path.startsWith("/status/")) {
                    // substring(8) drops "/status/", so /status/500 is answered with 500 and an
                    // empty body.
                    code = Integer.parseInt(path.substring(8));
                } else if (path.startsWith("/body/")) {
                    // Echoes the rest of the path, e.g. /body/abcd answers "abcd".
                    body = path.substring(6).getBytes("UTF-8");
                }
                // HEAD gets the Content-Length of the body a GET would get, which is how
                // getResourceSize learns the size of cgdb.json; /body/ paths get none, so their
                // size reads as 0.
                if (exchange.getRequestMethod().equals("HEAD") && body.length > 0 && !path.startsWith("/body/")) {
                    exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                }
                boolean empty = exchange.getRequestMethod().equals("HEAD") || code != 200 || body.length == 0;
                // A length of -1 sends no body, used for HEAD, for every non-200 code and for
                // empty bodies, so a 304 or 500 carries nothing.
                exchange.sendResponseHeaders(code, empty ? -1 : body.length);
                if (!empty) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        // The reader starts only after the server, with push messaging turned off.
        ReaderTestSupport.reset();
        ReaderTestSupport.setConfig("reader", "push_messaging.enabled", false);
        ReaderTestSupport.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The settings helper gives ConnectionManager its stored dates; the bundle maps URLs to dates
     * in seconds, and null means no bundle.
     */
    private ConnectionManager connection(JSONObject bundle) {
        return new ConnectionManager(new CDSSettingsOpenHelper(Manager.getInstance().getApplicationContext()), bundle);
    }

    /**
     * INSERT OR REPLACE keeps one row per URL, so a second call overwrites the first date, as the
     * If-Modified-Since test relies on.
     */
    private static void storeDate(String url, String date) {
        SQLiteDatabase db = new CDSSettingsOpenHelper(Manager.getInstance().getApplicationContext()).getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO CDS_SETTINGS_TABLE (name, last_modified) VALUES (?, ?)", new Object[] {url, date});
        db.close();
    }

    /**
     * Lets getModificationDate set its header on a fresh GET and reads it back, or null when none
     * was set.
     */
    private static String ifModifiedSince(ConnectionManager connection, String url) {
        HttpGet method = new HttpGet(url);
        connection.getModificationDate(url, method);
        return method.containsHeader("If-Modified-Since") ? method.getFirstHeader("If-Modified-Since").getValue() : null;
    }

    @Test
    public void aNewerContentIsDownloadedAndInstalledAtTheNextStart() throws Exception {
        ReaderTestSupport.setConfig("reader", "cds.url", base + "/resources.json");
        // Robolectric has no file-system stats unless registered; these give the update path space
        // figures.
        ShadowStatFs.registerStats(UpdateTab.getUpdatePath(), 1000, 1000, 1000);
        UpdateManager.checkUpdates();
        final File downloaded = new File(IOUtil.getDirPath("tmp/") + "cgdb.json");
        // The download runs off the test thread, so the test waits until the tmp file has the full
        // length of the served bytes.
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return downloaded.length() == cgdb.length;
            }
        });
        // A reset clears the config, so the settings are given again before the restart that
        // installs the download.
        ReaderTestSupport.reset();
        ReaderTestSupport.setConfig("reader", "push_messaging.enabled", false);
        ReaderTestSupport.setConfig("reader", "cds.url", base + "/resources.json");
        ReaderTestSupport.start();
        // The changed title proves the downloaded file was installed, and the tmp directory must
        // be gone afterwards.
        assertEquals("Introduction (updated)", shown(ContextBarView.class).getBar().getTitleView().getText().toString());
        assertFalse(new File(IOUtil.getDirPath("tmp/")).exists());
        assertEquals(0, ResourceList.download());
    }

    @Test
    public void ifModifiedSinceTakesTheLaterOfTheBundleAndTheSettings() throws Exception {
        String url = base + "/cgdb.json";
        // The bundle date is in seconds: 1500000000 here shows up as the HTTP date for
        // 1500000000000 ms.
        ConnectionManager connection = connection(new JSONObject().put(url, 1500000000L));
        assertNull(ifModifiedSince(connection(null), url));
        // The "?v=2" query does not stop the bundle date for the bare URL from being used.
        assertEquals(httpDate(1500000000000L), ifModifiedSince(connection, url + "?v=2"));
        // A stored date later than the bundle's wins; an earlier one at the next step loses to the
        // bundle.
        storeDate(url, httpDate(1600000000000L));
        assertEquals(httpDate(1600000000000L), ifModifiedSince(connection, url));
        storeDate(url, httpDate(1400000000000L));
        assertEquals(httpDate(1500000000000L), ifModifiedSince(connection, url));
    }

    /**
     * The timeout stops the test if a leaked pooled connection leaves a request waiting.
     */
    @Test(timeout = 60000)
    public void theServersAnswersDecideWhatIsDownloaded() throws Exception {
        ConnectionManager connection = connection(null);
        assertTrue(connection.isConnectionAvailable());
        // With no stored date the server answers 200, so an update is available and its size comes
        // from the HEAD Content-Length.
        assertTrue(connection.isUpdateAvailable(base + "/cgdb.json"));
        assertEquals(cgdb.length, connection.getResourceSize(base + "/cgdb.json"));
        assertFalse(connection.isUpdateAvailable(base + "/status/204"));
        // The stored MODIFIED date makes the server answer 304: no update and a size of 0.
        storeDate(base + "/cgdb.json", httpDate(MODIFIED));
        assertFalse(connection.isUpdateAvailable(base + "/cgdb.json"));
        assertEquals(0, connection.getResourceSize(base + "/cgdb.json"));
        try {
            // A 500 answer throws IOException and leaves errorCode at -4.
            connection.isUpdateAvailable(base + "/status/500");
            fail();
        } catch (IOException e) {
            assertEquals(-4, connection.errorCode);
        }
        assertEquals(0, connection.getResourceSize(base + "/body/abcd"));
        // get returns the body text, even though the size check above reported 0.
        assertEquals("abcd", connection.get(base + "/body/abcd", IOUtil.getDirPath(""), null));
        // A 304 answer gives null, not an error.
        assertNull(connection.get(base + "/status/304", IOUtil.getDirPath(""), null));
        // More failures than the pool holds connections for one server, each released
        for (String failing : new String[] {"/body/IPMI-file", "/body/abc", "/status/500", "/status/500", "/status/500"}) {
            try {
                // Each of these ends in IOException with errorCode -3, both the two 200 bodies and
                // the 500 answers.
                connection.get(base + failing, IOUtil.getDirPath(""), null);
                fail(failing);
            } catch (IOException e) {
                assertEquals(failing, -3, connection.errorCode);
            }
        }
        // A good request after the failures shows their connections went back to the pool.
        assertEquals("abcd", connection.get(base + "/body/abcd", IOUtil.getDirPath(""), null));
    }

    @Test
    public void filesAreCopiedRolledBackAndCleanedUpInsideTheAppOnly() throws Exception {
        // The update path lies inside the app's own package directory.
        assertTrue(UpdateTab.getUpdatePath().contains(com.ralnotor.reader.Reader.PACKAGE_NAME));
        IOUtil.createDir("backup/");
        IOUtil.createDir("update/");
        File backup = new File(IOUtil.getDirPath("backup/") + "cgdb.json");
        FileOutputStream out = new FileOutputStream(backup);
        out.write("old content".getBytes("UTF-8"));
        out.close();
        File update = new File(IOUtil.getDirPath("update/") + "cgdb.json");
        // copyfile copies the content from backup/ to update/.
        IOUtil.copyfile(backup, update);
        assertEquals("old content", new String(Files.readAllBytes(update.toPath()), "UTF-8"));
        out = new FileOutputStream(update);
        out.write("new".getBytes("UTF-8"));
        out.close();
        // rollback puts the backup content back over update/ and deletes the backup file.
        IOUtil.rollback(null);
        assertEquals("old content", new String(Files.readAllBytes(update.toPath()), "UTF-8"));
        assertFalse(backup.exists());

        File outside = Files.createTempDirectory("outside").toFile();
        new File(outside, "keep").createNewFile();
        // A directory outside the app is left untouched by cleanUpDir.
        IOUtil.cleanUpDir(outside.getAbsolutePath() + "/", null);
        assertTrue(new File(outside, "keep").exists());
        // Inside the app, cleanUpDir removes the directory itself, not just its files.
        IOUtil.cleanUpDir(IOUtil.getDirPath("update/"), null);
        assertFalse(new File(IOUtil.getDirPath("update/")).exists());
    }
}
