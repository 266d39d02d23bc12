/*
 * Downloads push messages on a background thread when push messaging is enabled. The thread reads
 * a JSON object from push_messaging.url, turns its "messages" array into PushMessage objects and
 * hands each one to the message store. Any failure along the way is reported to DebugMediator
 * together with the URL.
 */
package com.ralnotor.reader.messaging;

import com.ralnotor.reader.mediators.DebugMediator;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Utils;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the push messages from the server into the message store.
 */
public class PushMessageConnection {
    private static PushMessageConnection instance;

    public static synchronized PushMessageConnection getInstance() {
        if (instance == null) {
            instance = new PushMessageConnection();
        }
        return instance;
    }

    /** When push messages are enabled, reads the messages off the UI thread and stores the new ones. */
    public void startDownload() {
        if (!PushMessagingMediator.isEnabled()) {
            return;
        }
        final String url = Config.getString("reader", "push_messaging.url");
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The expected shape is an object whose "messages" array holds objects with
                    // "uid", "title", "body" and an optional "prestitial" value.
                    JSONArray messages = new JSONObject(Utils.readText(new URL(url).openStream())).getJSONArray("messages");
                    PushMessage[] parsed = new PushMessage[messages.length()];
                    // Every entry is parsed before any is stored, so one malformed entry means
                    // none of the batch is stored.
                    for (int i = 0; i < parsed.length; i++) {
                        JSONObject m = messages.getJSONObject(i);
                        parsed[i] = new PushMessage(m.getString("uid"), m.getString("title"), m.getString("body"),
                                m.optBoolean("prestitial"));
                    }
                    for (PushMessage message : parsed) {
                        // A uid that is already stored is skipped, so downloading again neither
                        // duplicates a message nor clears its shown flag.
                        PushMessagingSQLiteHelper.getInstance().addMessage(message);
                    }
                } catch (Exception e) {
                    DebugMediator.getInstance().addWSError(url, e.toString());
                }
            }
        }).start();
    }
}
