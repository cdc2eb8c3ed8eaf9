/*
 * STAND-IN for the phone's SMS store: Android's telephony provider (authority "sms"), which is
 * part of the phone, not of this app, and which Robolectric lacks. The tests register it where
 * the app starts (BridgeTest) and put their messages in through insert. It keeps them in an
 * in-memory SQLite table with the columns that SylazoTelephonyPlugin reads, and answers
 * content://sms (every box), content://sms/inbox (type 1) and content://sms/sent (type 2).
 */
package com.sylazo.mobile.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Arrays;

public class SmsStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
            + " body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0)");
        return true;
    }

    /** The message type that the box in the uri holds, or null for every box. */
    private static Integer type(Uri uri) {
        String box = uri.getLastPathSegment();
        if (box == null) return null;
        if (box.equals("inbox")) return Telephony.Sms.MESSAGE_TYPE_INBOX;
        if (box.equals("sent")) return Telephony.Sms.MESSAGE_TYPE_SENT;
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Integer type = type(uri);
        if (type != null) {
            selection = selection == null ? "type = ?" : "(" + selection + ") AND type = ?";
            selectionArgs = selectionArgs == null ? new String[1]
                : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
            selectionArgs[selectionArgs.length - 1] = String.valueOf(type);
        }
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        Integer type = type(uri);
        if (type != null) row.put("type", type);
        return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in only reads and inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in only reads and inserts");
    }
}
