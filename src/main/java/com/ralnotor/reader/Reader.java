/*
 * Runs the reader's startup. On creation it registers the mediators with the shared Manager, but
 * only when the Manager has none yet. It then shows a splash and starts a worker thread. That
 * thread installs any files waiting in tmp/, loads the content database, and posts the jump to the
 * default link back to the UI thread through handler. The static flags updated and initialized let
 * other code poll how far startup has got. The back key closes an open popup or else steps back in
 * History. onPause and onResume queue the exit and launch analytics events.
 */
package com.ralnotor.reader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.cds.ResourceList;
import com.ralnotor.reader.mediators.AdsMediator;
import com.ralnotor.reader.mediators.ExternalMediator;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.omnitures.AnalyticsQueue;
import com.ralnotor.reader.utils.omnitures.ReaderEnvironment;
import com.ralnotor.reader.views.SplashView;

import java.util.Hashtable;

/**
 * The launcher activity: it shows the splash while the content is installed and loaded, then the
 * main screen with the default page.
 */
public class Reader extends Activity {
    public static final String PACKAGE_NAME = "com.ralnotor.reader";
    /**
     * For each of these names, the id configured under "links.<name>" in the content section goes
     * into the table handed to AdsMediator and ExternalMediator.
     */
    private static final String[] LINK_NAMES = {"internal_url", "push", AdsMediator.INDEX_SEARCH};

    /**
     * Holds the most recently created instance; each onCreate overwrites it.
     */
    public static Reader activity;
    /**
     * volatile because the worker thread writes this flag and initialized while other threads read
     * them.
     */
    private static volatile boolean updated = false;
    private static volatile boolean initialized = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it from the worker
     * thread run on the UI thread.
     */
    public final Handler handler = new Handler();
    /**
     * Set by a pause that is not finishing, so the next resume is counted as a launch.
     */
    private boolean trackLaunchAndExitEvents = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Both flags are static and outlive an activity instance, so each new startup clears them.
        updated = false;
        initialized = false;
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Manager manager = Manager.getInstance();
        manager.setContext(this);
        // The Manager is a singleton whose mediators stay registered across activity instances;
        // without this check a recreated activity would subscribe a second copy of each.
        if (manager.getMediators().isEmpty()) {
            Hashtable<String, Integer> links = new Hashtable<String, Integer>();
            for (String name : LINK_NAMES) {
                links.put(name, Config.getInt("content", "links." + name));
            }
            // mediators run last to first, so the ads come after the page is set
            if (AdsMediator.isEnabled()) {
                manager.subscribeMediator(new AdsMediator(manager, CGDB.getInstance(), links));
            }
            manager.subscribeMediator(History.getInstance());
            manager.subscribeMediator(new HTMLMediator(manager));
            manager.subscribeMediator(new ExternalMediator(manager, links));
        }
        ReaderEnvironment.refresh(true, false);

        // Files in tmp/ are a download waiting to be installed; with none, the content counts as
        // up to date at once.
        final boolean install = IOUtil.getDirFileCount(IOUtil.getDirPath("tmp/")) > 0;
        updated = !install;
        setContentView(new SplashView(this));

        new Thread(new Runnable() {
            public void run() {
                if (install) {
                    // The install runs before CGDB.load on this same thread, so the content is
                    // loaded only after the install has finished.
                    ResourceList.install();
                    updated = true;
                }
                CGDB.getInstance().load();
                // manager.jump sets views, so it is posted to the UI thread rather than called
                // from this worker thread.
                handler.post(new Runnable() {
                    public void run() {
                        manager.jump(Config.getDefaultLink());
                    }
                });
                // Set right after posting, so it can be true before the posted jump has run.
                initialized = true;
            }
        }).start();
    }

    public static boolean isUpdated() {
        return updated;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Reloads the content and shows the current page again. */
    public void reset() {
        CGDB.getInstance().load();
        Manager.getInstance().reJump(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first closes a popup, then goes back one page in History; only when neither
        // applies does the activity handle the key itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Manager manager = Manager.getInstance();
            if (manager.isPopup()) {
                manager.hidePopup();
                return true;
            }
            JumpLink previous = History.getInstance().back();
            if (previous != null) {
                manager.enableAnimFromLeftOnce();
                manager.jump(previous, false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // if we're not finishing, assume it's the home button that got clicked
        if (!isFinishing()) {
            // Marks the pause so that onResume sends exactly one matching launch event.
            trackLaunchAndExitEvents = true;
            AnalyticsQueue.put("application.exit", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (trackLaunchAndExitEvents) {
            ReaderEnvironment.refresh(true, true);
            AnalyticsQueue.put("application.launch", null);
            // Cleared so that a later resume without a new pause sends no further launch event.
            trackLaunchAndExitEvents = false;
        }
    }
}
