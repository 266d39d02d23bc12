/*
 * Tests page ads and the prestitial ad with SDK_INT forced to 13 and a local server answering
 * /ad.html with AD. Ad requests are read from the last "Debug" log line, and ad pages are checked
 * by waiting for the data their web view loads. The page's JavaScript prompt is answered by
 * calling the chrome client's onJsPrompt with the ad HTML, and an ad view stays GONE until that
 * answer comes. setUp must run before start: each test starts the reader itself, some after
 * changing the config. tearDown puts the real SDK level back and stops the server.
 */
package com.ralnotor.reader.mediators;

import static com.ralnotor.reader.ReaderTestSupport.address;
import static com.ralnotor.reader.ReaderTestSupport.idle;
import static com.ralnotor.reader.ReaderTestSupport.runUntil;
import static com.ralnotor.reader.ReaderTestSupport.shown;
import static com.ralnotor.reader.ReaderTestSupport.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.ads.GoogleAdView;
import com.ralnotor.reader.R;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.ReaderTestSupport;
import com.ralnotor.reader.ads.AdsActivity;
import com.ralnotor.reader.ads.AdsUtil;
import com.ralnotor.reader.messaging.PushMessage;
import com.ralnotor.reader.messaging.PushMessagingActivity;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;
import com.ralnotor.reader.views.AdsLayout;
import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Ads on pages and the prestitial ad, on an older device. */
@RunWith(RobolectricTestRunner.class)
public class AdsMediatorTest {
    /**
     * The single quotes, '#' and '%' in it mean the exact-match checks on loaded data would catch
     * any escaping of the page.
     */
    private static final String AD = "<html><body><a href='http://localhost/#top' style='color: #c00'>Real 100%</a></body></html>";
    private int sdk;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so the value set here stays for later tests unless tearDown
        // restores the saved one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        ReaderTestSupport.reset();
        // The server answers /ad.html with AD, and address gives its URL for the doubleclick
        // config.
        server = ReaderTestSupport.serve(Collections.singletonMap("/ad.html", AD));
        ReaderTestSupport.setConfig("reader", "doubleclick.url", address(server, "/ad.html"));
        ReaderTestSupport.setConfig("reader", "push_messaging.enabled", false);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        server.stop(0);
    }

    /**
     * The last "Debug" message is taken to be the newest ad request; it fails with an index error
     * if nothing was logged.
     */
    private static String lastAdRequest() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Debug");
        return logs.get(logs.size() - 1).msg;
    }

    /** Waits for the ad view to show the ad page. */
    private static WebView loadedAdPage(GoogleAdView adView) throws Exception {
        // Depends on the GoogleAdView layout: the ad's web view is the first child of its second
        // child.
        final WebView page = (WebView) ((FrameLayout) adView.getChildAt(1)).getChildAt(0);
        // The ad page loads asynchronously, so this waits until data has arrived.
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).getLastLoadDataWithBaseURL() != null;
            }
        });
        assertEquals(AD, shadowOf(page).getLastLoadDataWithBaseURL().data);
        return page;
    }

    /** Answers the ad page's prompt as the web view does, with the page's HTML; the page has no Java object. */
    private static void prompt(WebView page, String name) {
        // No Java object is registered under the name, so the ad HTML can only come back through
        // the prompt.
        assertNull(shadowOf(page).getJavascriptInterface(name));
        // The last URL loaded must be a javascript: call to prompt with this name as its first
        // argument.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:prompt('" + name + "', "));
        // The result receiver does nothing, because only the mediator's handling of the message is
        // under test.
        shadowOf(page).getWebChromeClient().onJsPrompt(page, null, name, AD, new JsPromptResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
            }
        }));
    }

    private static AdsMediator adsMediator() {
        // Relies on the ads mediator being the first registered mediator; the cast fails
        // otherwise.
        return (AdsMediator) Manager.getInstance().getMediators().get(0);
    }

    @Test
    public void aPageJumpRequestsAnAdForItsZoneAndShowsTheAdLayout() throws Exception {
        ReaderTestSupport.start();
        idle();
        tapLink("jump:5");
        String request = lastAdRequest();
        // Page 5 asks for the internal_html zone, size 300x50, label Dosage and uid 112.
        assertTrue(request, request.startsWith("Ad request: ralnotor.reader/internal_html;sz=300x50;mclktodial=true;lbl=Dosage;uid=112;"));
        final AdsLayout layout = shown(AdsLayout.class);
        // The ad layout sits at index 1 of the controlled screen.
        assertEquals(1, Manager.getInstance().getViewManager().getControlledScreen().indexOfChild(layout));
        WebView adPage = loadedAdPage(layout.adView);
        // The ad stays hidden until the prompt delivers its HTML.
        assertEquals(View.GONE, layout.adView.getVisibility());
        prompt(adPage, "ad_tester");
        idle();
        assertEquals(View.VISIBLE, layout.adView.getVisibility());
    }

    @Test
    public void aSavedPrestitialAdShowsAtTheNextStartUntilDone() throws Exception {
        ReaderTestSupport.start();
        GoogleAdView prefetched = new GoogleAdView(Manager.getInstance().getContext());
        // Prefetching into a stand-alone view; answering with the prestitial interface name saves
        // the ad for the next start.
        AdsUtil.prefetchPrestitialAds(prefetched);
        prompt(loadedAdPage(prefetched), AdsUtil.JSIntefrace.INTERFACE_NAME);
        ReaderTestSupport.reset();
        ReaderTestSupport.setConfig("reader", "push_messaging.enabled", false);
        Reader reader = ReaderTestSupport.start().get();
        // At the next start the reader launches AdsActivity for a result.
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(AdsActivity.class.getName(), intent.getComponent().getClassName());
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, intent).setup().get();
        assertTrue(AdsActivity.isShowing());
        loadedAdPage(((AdsLayout) ads.findViewById(R.id.adLayout)).adView);
        Button done = (Button) ads.findViewById(R.id.done);
        assertEquals("Done", done.getText().toString());
        // Back does not close the prestitial screen; only Done does.
        ads.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ads.isFinishing());
        done.performClick();
        assertTrue(ads.isFinishing());
        assertFalse(AdsActivity.isShowing());
        // Done consumes the saved ad, so nothing is left to read.
        assertNull(AdsUtil.JSIntefrace.readAd());
        ReaderTestSupport.setStatic(AdsActivity.class, "adsView", null);
        // With the static adsView cleared, a new AdsActivity finishes at once.
        assertTrue(Robolectric.buildActivity(AdsActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void aPrestitialMessageShowsTheAdItsPagePasses() throws Exception {
        ReaderTestSupport.start();
        PushMessagingSQLiteHelper.getInstance().addMessage(new PushMessage("m1", "New content", "<p>x</p>", true));
        Intent intent = new Intent().putExtra(PushMessagingActivity.UID_FOR_PUSH_MESSAGE, "m1");
        // A push message activity opened for message m1 carries its own ad layout.
        PushMessagingActivity message = Robolectric.buildActivity(PushMessagingActivity.class, intent).setup().get();
        GoogleAdView adView = ((AdsLayout) message.findViewById(R.id.adLayout)).adView;
        prompt(loadedAdPage(adView), "ad_tester");
        idle();
        assertEquals(View.VISIBLE, adView.getVisibility());
        message.findViewById(R.id.done).performClick();
    }

    @Test
    public void eachTableTypeAndSpecialLinkHasItsZone() throws Exception {
        ReaderTestSupport.start();
        Hashtable<String, Integer> links = new Hashtable<String, Integer>();
        // Custom ids: push links use -2 and index search -3.
        links.put("push", -2);
        links.put(AdsMediator.INDEX_SEARCH, -3);
        AdsMediator ads = new AdsMediator(Manager.getInstance(), CGDB.getInstance(), links);
        // Each pair is a content type and the zone fragment its ad request must contain.
        String[][] zones = {{"figure", "/figures;"}, {"table", "/grids;"}, {"questionnaire", "/questionnaires;"},
            {"index", "/index;"}, {"extended html", "/internal_html;"}};
        for (String[] zone : zones) {
            assertTrue(ads.lowLevelJump(new JumpLink(5, zone[0]), new JumpState()));
            assertTrue(zone[0], lastAdRequest().contains(zone[1]));
        }
        assertTrue(ads.lowLevelJump(new JumpLink(5, "chapter hierarchy"), new JumpState()));
        // Chapter hierarchy asks for the contents zone with one h= per trail item, spaces as
        // underscores, e.g. "Chapter 1" becomes Chapter_1.
        assertTrue(lastAdRequest().contains("/contents;") && lastAdRequest().contains("h=Contents;h=Chapter_1;h=Dosage;"));
        PushMessagingSQLiteHelper.getInstance().addMessage(new PushMessage("m1", "<b>New content</b>", "<p>x</p>", true));
        assertTrue(ads.lowLevelJump(new JumpLink(-2, "push", "messages", "m1"), new JumpState()));
        // The label is the message title with its tags dropped and spaces as underscores, e.g.
        // "<b>New content</b>" becomes New_content.
        assertTrue(lastAdRequest().contains("/message;sz=300x50;mid=m1;prm=0;mclktodial=true;lbl=New_content;"));
        // The push settings link is not handled, so lowLevelJump returns false.
        assertFalse(ads.lowLevelJump(new JumpLink(-2, "push", "settings"), new JumpState()));

        JumpState state = new JumpState();
        assertTrue(ads.lowLevelJump(new JumpLink(-3, "index_search", 5), state));
        assertTrue(lastAdRequest().contains("/index;") && lastAdRequest().contains("kw=Dosage;"));
        // An index search asks for the index zone keyed by the found title and marks the jump
        // state as exclusive.
        assertTrue(state.exclusive);
    }

    @Test
    public void userAttributesComeFromTheRegistrationInfo() throws Exception {
        ReaderTestSupport.start();
        // With no registration row the attributes are empty.
        assertEquals("", AdsMediator.getUserAtrributes());
        new RegistrationDBHelper(Manager.getInstance().getApplicationContext()).getWritableDatabase().execSQL(
                "INSERT INTO REGISTRATION_TABLE VALUES (?, ?)",
                new Object[] {42, "{\"response\": {\"user_attributes\": {\"prof\": \"md\"}}}"});
        // Each user attribute in the stored registration JSON becomes name=value;, e.g. prof=md;.
        assertEquals("prof=md;", AdsMediator.getUserAtrributes());
    }

    @Test
    public void noMatchAdsAreRefusedAndASavedAdIsReadOnce() throws Exception {
        ReaderTestSupport.start();
        idle();
        AdsMediator ads = adsMediator();
        tapLink("jump:5");
        GoogleAdView adView = shown(AdsLayout.class).adView;
        // A link to __no_matching_ad__ means no ad, so the view stays hidden.
        ads.testAd("<a href='http://__no_matching_ad__'>none</a>");
        idle();
        assertEquals(View.GONE, adView.getVisibility());

        // A page holding only the afmanotify iframe is not kept as an ad.
        new AdsUtil.JSIntefrace().save("<iframe id=\"afmanotify\"></iframe>");
        assertNull(AdsUtil.JSIntefrace.readAd());
        new AdsUtil.JSIntefrace().save(AD);
        assertEquals(AD, AdsUtil.JSIntefrace.readAd());
        // A saved ad can be read only once; the second read gives null.
        assertNull(AdsUtil.JSIntefrace.readAd());
    }

    @Test
    public void aFailedFetchHidesTheAdAndTheLayoutCentresIt() throws Exception {
        // Points ad fetches at a path the server was not given.
        ReaderTestSupport.setConfig("reader", "doubleclick.url", address(server, "/missing.html"));
        ReaderTestSupport.start();
        idle();
        final AdsLayout layout = shown(AdsLayout.class);
        // testAd shows the given HTML directly, without a fetch.
        adsMediator().testAd(AD);
        idle();
        assertEquals(View.VISIBLE, layout.adView.getVisibility());
        // Jumping again fetches from the missing path; the failure later hides the ad.
        Manager.getInstance().reJump(true);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return layout.adView.getVisibility() == View.GONE;
            }
        });

        layout.adView.setVisibility(View.VISIBLE);
        layout.adView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        int width = Manager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
        layout.layout(0, 0, width, 50);
        // The ad is centred: e.g. a 480-pixel screen and a 200-pixel ad give a left edge of 140.
        assertEquals((width - 200) / 2, layout.adView.getLeft());
    }
}
