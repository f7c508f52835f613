package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of downloaded tracks: id, title, remote URL and local path.
 */
public class DownloadDatabase {
    static final String TABLE = "tracks";
    private final SQLiteOpenHelper helper;
    /**
     * Package-private so that RecentTracksDatabase queries the same table; null until open().
     */
    SQLiteDatabase database;

    public DownloadDatabase(Context context) {
        this(context, "downloads.db");
    }

    DownloadDatabase(Context context, String name) {
        // Version 1, and onUpgrade does nothing, so a changed CREATE statement reaches only newly
        // made database files.
        helper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No key or unique constraint: adding a track twice gives two rows, and getPath
                // returns the first row the query yields.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER, title TEXT, url TEXT, path TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    /**
     * open() may be called again after this to reopen the file.
     */
    public void close() {
        helper.close();
    }

    public void addTrack(Track track) {
        ContentValues values = new ContentValues();
        values.put("id", track.getId());
        values.put("title", track.getTitle());
        values.put("url", track.getUrl());
        values.put("path", track.getPath());
        database.insert(TABLE, null, values);
    }

    public boolean containsTrack(long id) {
        return DatabaseUtils.queryNumEntries(database, TABLE, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** The local path of the track with this id, or null where there is none. */
    public String getPath(long id) {
        return getPath("id", String.valueOf(id));
    }

    /** The local path of the track with this remote URL, or null where there is none. */
    public String getPath(String url) {
        return getPath("url", url);
    }

    private String getPath(String column, String value) {
        try (Cursor cursor = database.query(TABLE, new String[]{"path"}, column + " = ?",
                new String[]{value}, null, null, null)) {
            // Only the first matching row counts; no match gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
