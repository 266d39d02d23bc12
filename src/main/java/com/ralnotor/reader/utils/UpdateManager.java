package com.ralnotor.reader.utils;

import com.ralnotor.reader.cds.ResourceList;

/**
 * Checks the content server for updates.
 */
public class UpdateManager {
    /** Downloads the changed content off the UI thread; the next start installs it. */
    public static void checkUpdates() {
        new Thread(new Runnable() {
            public void run() {
                ResourceList.download();
            }
        }).start();
    }
}
