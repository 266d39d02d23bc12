package com.ralnotor.reader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnotor.reader.ui.components.Manager;

public class Utils {
    /** True when the device has a connected network. */
    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Manager.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
