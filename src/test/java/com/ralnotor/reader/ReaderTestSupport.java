package com.ralnotor.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnotor.reader.ui.components.ControlledScreen;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the reader as Android does, with the singletons of an earlier test dropped.
 */
public final class ReaderTestSupport {
    private ReaderTestSupport() {
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Replaces one setting of a section for this test. */
    @SuppressWarnings("unchecked")
    public static void setConfig(String section, String key, Object value) throws Exception {
        Field field = Config.class.getDeclaredField("sections");
        field.setAccessible(true);
        HashMap<String, JSONObject> sections = (HashMap<String, JSONObject>) field.get(null);
        if (!sections.containsKey(section)) {
            sections.put(section, new JSONObject(new String(
                    Files.readAllBytes(Paths.get("src/main/assets", section + ".json")), "UTF-8")));
        }
        sections.get(section).put(key, value);
    }

    /** Serves the pages on this machine, each path to its body; other paths answer 404. */
    public static HttpServer serve(final Map<String, String> pages) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String page = pages.get(exchange.getRequestURI().getPath());
                byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
                exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Drops the state that an earlier test left in the singletons. */
    public static void reset() throws Exception {
        setStatic(Manager.class, "_manager", null);
        setStatic(History.class, "instance", null);
        Field sections = Config.class.getDeclaredField("sections");
        sections.setAccessible(true);
        ((HashMap<?, ?>) sections.get(null)).clear();
        ReaderEnvironment.variables.clear();
    }

    /** Starts the reader and runs it until the main screen shows a page. */
    public static ActivityController<Reader> start() throws Exception {
        ActivityController<Reader> controller = Robolectric.buildActivity(Reader.class).setup();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                ControlledScreen screen = Manager.getInstance().getViewManager().getControlledScreen();
                return screen.getParent() != null && screen.getChildCount() > 0;
            }
        });
        return controller;
    }

    /** Runs the main looper, and lets the threads of the reader run, until the condition holds. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** The first shown view of the type on the main screen. */
    public static <T extends View> T shown(Class<T> type) {
        ViewGroup screen = Manager.getInstance().getViewManager().getControlledScreen();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (type.isInstance(screen.getChildAt(i))) {
                return type.cast(screen.getChildAt(i));
            }
        }
        return null;
    }

    /** The HTML that the shown page holds. */
    public static String shownHtml() {
        return shadowOf(shown(WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps a link of the shown page and runs past the jump's slide. */
    public static void tapLink(String url) {
        WebView page = shown(WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        idle();
    }

    /** Lets the main looper run past the view animations. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts that the screen shows: the texts of its visible text views and its pages. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                texts.add(page.data);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
