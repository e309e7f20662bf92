/*
 * Backs the notes URI with one SQLite table whose columns are _id, title and note. Only query and
 * insert are supported; update and delete throw, and getType returns no MIME type. Every query
 * runs on the whole table whatever URI is asked for, and insert always answers with a row URI
 * under CONTENT_URI.
 */
package mb.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 保存设备记录的ContentProvider (SQLite)
 */
public class NotePadProvider extends ContentProvider {
    public static Cursor cur;// 当前设备的记录
    private static final String TABLE = "notes";
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The database file is opened, and the table created through onCreate, only on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "note_pad.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + NotePad.Notes._ID
                        + " INTEGER PRIMARY KEY," + NotePad.Notes.TITLE + " TEXT,"
                        + NotePad.Notes.NOTE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to the caller's URI, so a change notified on that URI tells the cursor's
        // observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be written, so a failed insert
        // yields a URI ending in /-1 rather than null.
        return ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, rowId);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
