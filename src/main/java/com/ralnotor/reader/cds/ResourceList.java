/*
 * Updates the content in two steps. download runs first: it reads the server's resource list and
 * keeps the entries the connection reports as changed. If their total size fits, it writes each
 * one into tmp/ and then records its modification date in the settings database. On the next
 * start, Reader sees files in tmp/ and calls install, which moves them into update/ and backs up
 * the files they replace. Both methods are synchronized on the class, so a download and an install
 * never overlap.
 */
package com.ralnotor.reader.cds;

import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The content resources of the server: the list at "cds.url" maps each content file name to its
 * URL. Changed resources are downloaded into "tmp/" and installed into "update/" at the next
 * start.
 */
public class ResourceList {
    private static final String TAG = "ResourceList";

    /** Downloads each changed resource into tmp/; returns the number downloaded. */
    public static synchronized int download() {
        CDSSettingsOpenHelper settings = new CDSSettingsOpenHelper(Manager.getInstance().getApplicationContext());
        ConnectionManager connection = new ConnectionManager(settings, IOUtil.getJSON());
        String tmp = IOUtil.getDirPath("tmp/");
        try {
            JSONObject list = connection.getResourceJSON(Config.getString("reader", "cds.url"));
            ArrayList<String> names = new ArrayList<String>();
            long size = 0;
            // Builds the list of changed resources first and sums their sizes, so the space check
            // happens before any file is written.
            for (Iterator<?> keys = list.keys(); keys.hasNext();) {
                String name = (String) keys.next();
                String url = list.getString(name);
                if (connection.isUpdateAvailable(url)) {
                    names.add(name);
                    size += connection.getResourceSize(url);
                }
            }
            if (names.isEmpty()) {
                return 0;
            }
            // Nothing is downloaded when the summed size is larger than the number createDir
            // returns for tmp/.
            if (size > IOUtil.createDir("tmp/")) {
                RALNOTORLogger.d(TAG, "Not enough space for " + size + " bytes");
                return 0;
            }
            ArrayList<String> dates = new ArrayList<String>();
            for (String name : names) {
                String url = list.getString(name);
                // The file in tmp/ is named after the list key, not the URL.
                FileOutputStream out = new FileOutputStream(tmp + name);
                out.write(connection.get(url, tmp, null).getBytes());
                out.close();
                dates.add(connection.getModificationDate(url));
            }
            // Dates are recorded only after every file has been written, so a failure midway
            // records none of them.
            SQLiteDatabase db = settings.getWritableDatabase();
            for (int i = 0; i < names.size(); i++) {
                // The name column receives the resource URL. names and dates were filled in the
                // same order, so index i pairs each URL with its own date.
                db.execSQL("INSERT OR REPLACE INTO CDS_SETTINGS_TABLE (name, last_modified) VALUES (?, ?)",
                        new Object[] {list.getString(names.get(i)), dates.get(i)});
            }
            db.close();
            return names.size();
        } catch (Exception e) {
            RALNOTORLogger.e(TAG, "Update failed: " + connection.errorCode, e);
            // Any failure empties tmp/, so the next start finds nothing to install rather than a
            // partial set.
            IOUtil.cleanUpDir(tmp, null);
            return 0;
        }
    }

    /** Installs the downloaded files of tmp/ into update/, keeping the replaced ones in backup/. */
    public static synchronized void install() {
        String tmp = IOUtil.getDirPath("tmp/");
        String update = IOUtil.getDirPath("update/");
        String backup = IOUtil.getDirPath("backup/");
        IOUtil.createDir("update/");
        IOUtil.createDir("backup/");
        try {
            for (File file : new File(tmp).listFiles()) {
                File current = new File(update + file.getName());
                // An existing file is moved to backup/ before it is replaced; if that rename
                // fails, the whole install stops and goes to the rollback.
                if (current.exists() && !current.renameTo(new File(backup + file.getName()))) {
                    throw new Exception("Unable to back up " + current);
                }
                IOUtil.copyfile(file, current);
            }
        } catch (Exception e) {
            RALNOTORLogger.e(TAG, "Install failed", e);
            IOUtil.rollback(null);
        }
        // These run on success and on failure alike. Emptying tmp/ means the next start sees no
        // pending install.
        IOUtil.cleanUpDir(backup, null);
        IOUtil.cleanUpDir(tmp, null);
    }
}
