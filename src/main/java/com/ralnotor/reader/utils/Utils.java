/*
 * Helpers that check for a connected network through the Manager's application context and read a
 * whole stream into UTF-8 text.
 */
package com.ralnotor.reader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnotor.reader.ui.components.Manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /** True when the device has a connected network. */
    public static boolean isInternetAvailable() {
        // The Manager must already hold an application context, since the connectivity service is
        // looked up from it.
        ConnectivityManager cm = (ConnectivityManager) Manager.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Only -1 ends the loop; a read of 0 bytes just loops again.
            while ((n = in.read(buf)) > -1) {
                out.write(buf, 0, n);
            }
            // Decoding once at the end keeps a multibyte character whole even when it is split
            // across two 8192-byte reads.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed whether reading succeeds or throws.
            in.close();
        }
    }
}
