package sister;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a sister game's content provider content://<package>.PROVIDER (another app on the
 * device, not rebuilt). It holds the rows that game shares (id, allGamesData, lastUpdate,
 * crossGameProgress) and answers a query with the rows whose id is the first selection argument
 * (the game id the asker names); a sister that has shared nothing answers an empty cursor.
 */
public class SisterGameProvider extends ContentProvider {
    static final String[] COLUMNS = {"id", "allGamesData", "lastUpdate", "crossGameProgress"};
    private final List<Object[]> rows = new ArrayList<>();

    /** The data this sister game shares under its game id. */
    public void share(int gameId, String allGamesData, long lastUpdate, String crossGameProgress) {
        rows.add(new Object[] {gameId, allGamesData, lastUpdate, crossGameProgress});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            if (selectionArgs[0].equals(row[0].toString())) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
