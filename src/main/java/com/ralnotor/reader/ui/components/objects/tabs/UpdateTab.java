package com.ralnotor.reader.ui.components.objects.tabs;

import com.ralnotor.reader.ui.components.Manager;

/**
 * Where the content updates go.
 */
public class UpdateTab {
    /** The app's files folder, with a trailing separator. */
    public static String getUpdatePath() {
        return Manager.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
    }
}
