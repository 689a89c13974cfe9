/*
 * Keeps shared game data in one SQLite table meant to hold a single row with id 22, storing an
 * all-games text blob, a daily quest text blob and a last-update number. insertContact writes that
 * row, inserting when the table is empty and updating otherwise, while updateContact only updates.
 * getData and deleteContact address rows by a caller-given id.
 */
package in.mellavo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "PSShareData.db";
  public static final String CONTACTS_TABLE_NAME = "sharedData";
  public static final String CONTACTS_COLUMN_ID = "id";
  public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
  public static final String CONTACTS_COLUMN_DAILY_QUEST_DATA = "dqData";
  public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
  private HashMap hp;

  public DBHelper(Context context) {
    // Schema version 1; raising it triggers onUpgrade, which drops the table and discards all
    // stored data.
    super(context, DATABASE_NAME, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // id has no primary key or unique constraint, so there is a single id 22 row only because
    // insertContact inserts into an empty table alone.
    db.execSQL(
        "create table "
            + CONTACTS_TABLE_NAME
            + " (id int"
            + ", "
            + CONTACTS_COLUMN_ALL_GAMES_DATA
            + " text"
            + ","
            + CONTACTS_COLUMN_DAILY_QUEST_DATA
            + " text"
            + ","
            + CONTACTS_COLUMN_LAST_UPDATE
            + " int8"
            + ")");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
    onCreate(db);
  }

  public boolean insertContact(
      String allGamesData, String dailyQuestData, long setLastUpdate) {

    Log.i("wordsearch", "this is sql insert");
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", 22);
    contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
    contentValues.put(CONTACTS_COLUMN_DAILY_QUEST_DATA, dailyQuestData);
    contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, setLastUpdate);

    // Chooses by row count: an empty table gets an insert, otherwise the row with id 22 is
    // updated; if rows exist but none has id 22, nothing changes and true is still returned.
    if (numberOfRows() == 0) {
      db.insert(CONTACTS_TABLE_NAME, null, contentValues);
    } else {
      db.update(
          CONTACTS_TABLE_NAME,
          contentValues,
          "id = ? ",
          new String[] {Integer.toString(22)});
    }

    return true;
  }

  /**
   * The caller owns the returned cursor and must close it; it is empty when no row has that id.
   */
  public Cursor getData(int id) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor res =
        db.rawQuery(
            "select * from " + CONTACTS_TABLE_NAME + " where id=" + Integer.toString(id) + "",
            null);

    return res;
  }

  public int numberOfRows() {
    SQLiteDatabase db = this.getReadableDatabase();
    // Counts every row regardless of id; insertContact relies on it to choose between insert and
    // update.
    int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
    return numRows;
  }

  public boolean updateContact(
      String allGamesData, String dailyQuestData, long setLastUpdate) {

    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", 22);
    contentValues.put(CONTACTS_COLUMN_ALL_GAMES_DATA, allGamesData);
    contentValues.put(CONTACTS_COLUMN_DAILY_QUEST_DATA, dailyQuestData);
    contentValues.put(CONTACTS_COLUMN_LAST_UPDATE, setLastUpdate);
    // Affects only the id 22 row; on an empty table it writes nothing yet still returns true.
    db.update(
        CONTACTS_TABLE_NAME,
        contentValues,
        "id = ? ",
        new String[] {Integer.toString(22)});
    return true;
  }

  public Integer deleteContact(Integer id) {

    SQLiteDatabase db = this.getWritableDatabase();
    // Returns the number of rows deleted, 0 when none matched.
    return db.delete(CONTACTS_TABLE_NAME, "id = ? ", new String[] {Integer.toString(id)});
  }
}
