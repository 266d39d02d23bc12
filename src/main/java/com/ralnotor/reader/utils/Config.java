package com.ralnotor.reader.utils;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings of the reader. Each section is the asset "section.json", a flat JSON object keyed by
 * dotted names. A missing key gives null, false or 0.
 */
public class Config {
    private static final String TAG = "Config";
    private static final HashMap<String, JSONObject> sections = new HashMap<String, JSONObject>();

    private static synchronized JSONObject getSection(String section) {
        JSONObject json = sections.get(section);
        if (json == null) {
            try {
                json = new JSONObject(Utils.readText(
                        Manager.getInstance().getApplicationContext().getAssets().open(section + ".json")));
            } catch (Exception e) {
                RALNOTORLogger.e(TAG, "Unable to read settings " + section, e);
                json = new JSONObject();
            }
            sections.put(section, json);
        }
        return json;
    }

    public static String getString(String section, String key) {
        return getSection(section).optString(key, null);
    }

    public static boolean getBoolean(String section, String key) {
        return getSection(section).optBoolean(key);
    }

    public static int getInt(String section, String key) {
        return getSection(section).optInt(key);
    }

    public static JSONArray getArray(String section, String key) {
        return getSection(section).optJSONArray(key);
    }

    /** The link of the page that the reader opens with. */
    public static JumpLink getDefaultLink() {
        return new JumpLink(getInt("content", "default_link"));
    }
}
