/*
 * Opens cds_settings.db at version 1 with one table whose name column is the primary key.
 * ResourceList.download writes rows with INSERT OR REPLACE, so each name keeps only its latest
 * last_modified.
 */
package com.ralnotor.reader.cds;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The settings of the content updates: the modification time of each downloaded resource.
 */
public class CDSSettingsOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cds_settings.db";

    public CDSSettingsOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CDS_SETTINGS_TABLE (name TEXT PRIMARY KEY, last_modified TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
