/*
 * SQLite helper for a single sharedData table holding serialized cross-game data. saveData always
 * writes the row whose id is fixed at 22, inserting when the table is empty and updating
 * otherwise. queryById returns a raw cursor that the caller must close.
 */
package app.platform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ShareDataDatabase extends SQLiteOpenHelper {
    public ShareDataDatabase(Context context) {
        // Raising this version number runs onUpgrade, which drops the table and discards stored
        // data.
        super(context, "PSShareData.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table sharedData (id int, allGamesData text, lastUpdate int8, crossGameProgress text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS sharedData");
        onCreate(db);
    }

    public Cursor queryById(int gameId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // gameId is an int, so the concatenated SQL contains only digits.
        return db.rawQuery("select * from sharedData where id=" + Integer.toString(gameId), null);
    }

    public boolean saveData(String allGameData, long lastUpdate, String crossGameProgress) {
        Log.i("wordsearch", "this is sql insert");
        SQLiteDatabase db = this.getWritableDatabase();
        final int wordSearchGameId = 22;
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", wordSearchGameId);
        contentValues.put("allGamesData", allGameData);
        contentValues.put("lastUpdate", lastUpdate);
        contentValues.put("crossGameProgress", crossGameProgress);
        // Insert versus update depends on the total row count. Once any row exists, only rows with
        // id 22 are updated. The method returns true regardless of the insert or update result.
        if (count() == 0) {
            db.insert("sharedData", null, contentValues);
        } else {
            db.update("sharedData", contentValues, "id = ? ", new String[] { Integer.toString(wordSearchGameId) });
        }
        return true;
    }

    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        int cnt = (int) DatabaseUtils.queryNumEntries(db, "sharedData");
        return cnt;
    }
}
