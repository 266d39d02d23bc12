package com.ralnotor.reader.mediators;

import com.ralnotor.reader.utils.Config;

/**
 * Push messages of the reader.
 */
public class PushMessagingMediator {
    public static boolean isEnabled() {
        return Config.getBoolean("reader", "push_messaging.enabled");
    }
}
