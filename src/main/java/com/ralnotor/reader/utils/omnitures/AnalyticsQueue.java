package com.ralnotor.reader.utils.omnitures;

import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Records the usage events with the environment variables at that moment. No analytics server is
 * part of this program: each event is logged.
 */
public class AnalyticsQueue {
    private static final String TAG = "Analytics";

    public static void put(String name, Map<String, String> params) {
        HashMap<String, Object> event = new HashMap<String, Object>(ReaderEnvironment.variables);
        if (params != null) {
            event.putAll(params);
        }
        RALNOTORLogger.i(TAG, name + " " + new JSONObject(event));
    }
}
