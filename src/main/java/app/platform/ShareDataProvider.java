package app.platform;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * content://in.mellavo.wordsearch.PROVIDER: the sister games read this game's shared data here,
 * asking as XPromoUtil asks them (no projection or selection, the game id as the only selection
 * argument).
 */
public class ShareDataProvider extends ContentProvider {
    private ShareDataDatabase database;

    @Override
    public boolean onCreate() {
        // The database is opened on creation, before any query arrives.
        database = new ShareDataDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only selectionArgs[0] is read, as an int id; projection, selection and sort order are
        // ignored. Missing arguments or a non-numeric id throw.
        return database.queryById(Integer.parseInt(selectionArgs[0]));
    }

    @Override
    public String getType(Uri uri) {
        // The provider is read-only: writes change nothing and report null or 0.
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
