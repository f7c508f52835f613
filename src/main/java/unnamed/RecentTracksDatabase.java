package unnamed;

import android.content.Context;
import android.database.Cursor;

/**
 * SQLite store of played tracks, in the same table form as the downloads.
 */
public class RecentTracksDatabase extends DownloadDatabase {

    public RecentTracksDatabase(Context context) {
        // A separate database file, with the same table and schema made by DownloadDatabase's
        // helper.
        super(context, "recent_tracks.db");
    }

    /** The played track with this id, or null where there is none. */
    public Track findTrack(long id) {
        try (Cursor cursor = database.query(TABLE, new String[]{"title", "url", "path"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The id comes from the argument; columns 0 to 2 follow the projection's order: title,
            // url, path.
            Track track = new Track(id, cursor.getString(0), cursor.getString(1));
            track.setPath(cursor.getString(2));
            return track;
        }
    }
}
