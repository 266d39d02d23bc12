/*
 * Lazily creates a single instance that writes ad requests at info level and web service errors at
 * error level through RALNOTORLogger; nothing is held in memory. PushMessageConnection reports its
 * download failures here from a worker thread.
 */
package com.ralnotor.reader.mediators;

import com.ralnotor.reader.utils.RALNOTORLogger;

/**
 * Keeps a log of the ad requests and the web service errors.
 */
public class DebugMediator {
    private static final String TAG = "Debug";
    private static DebugMediator instance;

    /**
     * synchronized so that callers on different threads all get the same instance.
     */
    public static synchronized DebugMediator getInstance() {
        if (instance == null) {
            instance = new DebugMediator();
        }
        return instance;
    }

    public void addAdRequests(String request) {
        RALNOTORLogger.i(TAG, "Ad request: " + request);
    }

    public void addWSError(String url, String error) {
        RALNOTORLogger.e(TAG, "Web service error " + error + " at " + url);
    }
}
