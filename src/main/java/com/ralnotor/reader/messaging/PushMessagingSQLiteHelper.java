/*
 * Stores pushed messages in a table keyed by uid, with a shown flag that defaults to 0. The single
 * instance is bound to the Manager's application context. PushMessageConnection adds messages to
 * it. getPrestitialMessageId finds an unshown prestitial message, and readPrestitialMessage marks
 * it shown and returns it. Every access method is synchronized on the instance.
 */
package com.ralnotor.reader.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.reader.ui.components.Manager;

/**
 * The store of the push messages.
 */
public class PushMessagingSQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "push_messages.db";
    private static final String TABLE = "MESSAGES";
    /**
     * getMessage reads the columns by index in this order; shown is not among them.
     */
    private static final String[] COLUMNS = {"uid", "title", "body", "prestitial"};

    private static PushMessagingSQLiteHelper instance;
    private final Context context;

    private PushMessagingSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    public static synchronized PushMessagingSQLiteHelper getInstance() {
        Context context = Manager.getInstance().getApplicationContext();
        // The instance is rebuilt when the application context differs from the one it was built
        // with.
        if (instance == null || instance.context != context) {
            instance = new PushMessagingSQLiteHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT PRIMARY KEY, title TEXT, body TEXT, "
                + "prestitial INTEGER, shown INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a message that is not stored yet. */
    public synchronized void addMessage(PushMessage message) {
        ContentValues values = new ContentValues();
        values.put("uid", message.uid);
        values.put("title", message.title);
        values.put("body", message.body);
        values.put("prestitial", message.prestitial ? 1 : 0);
        // With CONFLICT_IGNORE an existing row stays untouched. For example, a message "a" already
        // shown keeps shown = 1 when it arrives again.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized PushMessage getMessage(String uid) {
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "uid = ?", new String[] {uid}, null, null, null);
        try {
            // Returns null when no row has this uid; prestitial is stored as 1 or 0 and read back
            // as a boolean.
            return c.moveToFirst() ? new PushMessage(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1) : null;
        } finally {
            c.close();
        }
    }

    /** The uid of a prestitial message not shown yet, or null. */
    public synchronized String getPrestitialMessageId() {
        // The query has no ORDER BY, so when several prestitial messages are unshown, SQLite
        // decides which one comes first.
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "prestitial = 1 AND shown = 0", null, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Gives the message and marks it shown. */
    public synchronized PushMessage readPrestitialMessage(String uid) {
        ContentValues values = new ContentValues();
        values.put("shown", 1);
        // The message is marked shown before it is read. An unknown uid updates no row and returns
        // null.
        getWritableDatabase().update(TABLE, values, "uid = ?", new String[] {uid});
        return getMessage(uid);
    }
}
