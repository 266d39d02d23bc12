/*
 * Keeps the registration in one SQLite table of subscription id and registration info. Each static
 * getter opens a fresh helper on the Manager's application context, reads the first row of one
 * column, and closes the cursor and helper again. onCreate makes the table the first time the
 * database is opened; onUpgrade changes nothing.
 */
package com.ralnotor.reader.utils.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.ui.components.Manager;

/**
 * The stored registration: the subscription id and the registration info JSON that the
 * registration screen keeps.
 */
public class RegistrationDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "registration.db";
    public static final String TABLE = "REGISTRATION_TABLE";

    public RegistrationDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (subscription_id INTEGER, registration_info TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored subscription id, 0 when none is stored. */
    public static int getSubscriptionId() {
        String id = read("subscription_id");
        // An empty table or a null column gives 0; text that is not a number makes
        // Integer.parseInt throw.
        return id == null ? 0 : Integer.parseInt(id);
    }

    /** The stored registration info JSON, or null. */
    public static String getRegistrationInfo() {
        return read("registration_info");
    }

    /**
     * Synchronized, so two reads never open and close the database at once.
     */
    private static synchronized String read(String column) {
        RegistrationDBHelper helper = new RegistrationDBHelper(Manager.getInstance().getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(TABLE, new String[] {column}, null, null, null, null, null);
        try {
            // Only the first row counts; further rows are ignored.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Cursor and helper are closed even when the query result throws.
            c.close();
            helper.close();
        }
    }
}
