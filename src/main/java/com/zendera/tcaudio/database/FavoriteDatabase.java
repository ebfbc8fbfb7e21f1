/*
 * Keeps a list of favorite tracks in a local SQLite table where the path column is unique.
 * getInstance hands out one shared object, whose constructor opens a writable database through the
 * nested helper; the helper creates the table on first use and drops and recreates it when the
 * version number changes. Every instance method that touches the table is synchronized and uses
 * the one cached database handle. insert turns a Track into column values, the two select methods
 * rebuild Track objects from rows, and removeByPath and updateTagNo find rows by their path.
 * Failures are logged and become default results: -1, an empty or partial list, or no change.
 */
package com.zendera.tcaudio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.util.Logger;

import java.util.ArrayList;

public class FavoriteDatabase {
    /**
     * Shared by the outer class and the nested helper, so every log line from either one carries
     * the same tag.
     */
    private static final String TAG = FavoriteDatabase.class.getSimpleName();

    /**
     * Set once in the constructor. It decides whether the table must be created or rebuilt when
     * the database is first opened.
     */
    private final FavoriteDbHelper             dbHelper;
    /**
     * Created lazily and guarded by the class lock in getInstance.
     */
    private static FavoriteDatabase     instance = null;

    /**
     * One writable handle, cached by openDatabase and used by every query, insert, update and
     * delete here.
     */
    private SQLiteDatabase              database;

    private static class FavoriteDbHelper extends SQLiteOpenHelper {

        public FavoriteDbHelper(final Context context, final String name,
                               final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
            Logger.logInfo(TAG, "DB DBOpenHelper 생성자 > " + name);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // DB생성시 테이블 스키마 설정.
            try {
                // Because path is declared unique, a second insert with the same path breaks the
                // constraint, and SQLiteDatabase.insert then returns -1 instead of throwing.
                db.execSQL("CREATE TABLE " + "favorite_list_table ( _id integer primary key autoincrement, name text not null,"
                        + "path text not null unique,size long default 0,add_date Date,mod_date Date,thumb_path text,thumb_size long default 0,"
                        + "play_time text,artist text,album text,genre text,album_id long default 0,tag_no long default 0);");
                Logger.logInfo(TAG, "DB 테이블 생성  " + "CREATE TABLE " + "favorite_list_table" + " ( _id integer primary key autoincrement, name text not null,"
                        + "path text not null unique,size long default 0,add_date Date,mod_date Date,thumb_path text,thumb_size long default 0,"
                        + "play_time text,artist text,album text,genre text,album_id long default 0,tag_no long default 0);");
            } catch (SQLException e) {
                Logger.logDebug(TAG, "DB 테이블 생성 에러 : " + e.toString());
            }
        }

        /**
         * Runs only when the version passed to the helper is higher than the stored one. Dropping
         * the table first means every saved favorite is lost on such a change.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // 기존 테이블을 삭제하고 새로운 테이블을 생성한다.
            db.execSQL("DROP TABLE IF EXISTS " + "favorite_list_table");
            // 새로운 테이블 생성
            onCreate(db);
        }

    }

    /**
     * DB에 접근하기 위하여 DB의 정보를 설정한다.
     *
     */
    public FavoriteDatabase(final Context context) {
        // The database file name and version 1 are fixed here. Raising the version sends existing
        // installs through onUpgrade.
        dbHelper = new FavoriteDbHelper(context, "favorite_list.db", null, 1);
        // Opens the database straight away, so building the object can hit the disk and create the
        // table on first launch.
        openDatabase();
    }

    private void openDatabase() {
        // The guard means getWritableDatabase is called at most once for each object.
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Only the first call builds the object, so the context given then is the one the helper
     * keeps. Contexts passed to later calls are ignored.
     */
    public static synchronized FavoriteDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteDatabase(context);
        }
        return instance;
    }

    /**
     * path를 조건으로 DB에서 해당 데이터의 Row를 삭제한다.
     *
     * @param delete_song to DELETE
     */
    public synchronized void removeByPath(final Track delete_song) {
        // A path with no matching row deletes nothing. Any exception, including one from a null
        // path, is logged and the method returns normally.
        try {
            // The path column holds the value insert stores from getFileFullPath(), so rows are matched
            // on that. Single quotes are doubled so that a value like O'Neil stays one SQL
            // literal: 'O''Neil'.
            String path = delete_song.getFileFullPath().replace("'", "''");
            database.delete("favorite_list_table", "path='" + path + "'", null);

            Logger.logInfo(TAG, "Delete Success.");
        }
        catch (Exception e) {
            Logger.logDebug(TAG, "Delete Fail : " + e.toString());
        }
    }

    /**
     * DB에서 모든 Row를 삭제한다.
     *
     */
    public synchronized void removeAll() {
        try {
            // A null where clause removes every row. With AUTOINCREMENT, new _id values keep
            // counting up from the highest one used before and do not restart at 1.
            database.delete("favorite_list_table", null, null);
            Logger.logInfo(TAG, "Delete Success.");
        }
        catch (Exception e) {
            Logger.logDebug(TAG, "Delete Fail : " + e.toString());
        }
    }


    /**
     * DB에 데이터를 추가하고 추가된 데이터의 Row 아이디를 반환한다.
     *
     * @param insert_item to INSERT
     * @return long inserted item id
     */
    public synchronized long insert(final Track insert_item) {
        // This stays -1 if insert throws, the same value SQLiteDatabase.insert returns on its own
        // failure, so callers see one failure value.
        long id = -1;

        // Columns left out here take their schema defaults: thumb_size becomes 0, while add_date,
        // mod_date and genre stay null.
        ContentValues values = new ContentValues();
        values.put("name", insert_item.getFileName());
        values.put("path", insert_item.getFileFullPath());
        values.put("size", insert_item.getAlbumId());
        values.put("thumb_path", insert_item.getAlbumArtPath());
        values.put("play_time", insert_item.getSubtitle());
        values.put("artist", insert_item.getArtist());
        values.put("album", insert_item.getAlbum());
        values.put("album_id", insert_item.getTrackId());
        values.put("tag_no", insert_item.getFavoriteTag());

        try {
            id = database.insert("favorite_list_table", null, values);

            if (id < 0) {
                Logger.logDebug(TAG, "Insert Fail...");
            }
            else {
                Logger.logInfo(TAG, "Insert Success - row ID : " + id);
            }

        }
        catch (Exception e) {
            Logger.logDebug(TAG, "DB Insert Exception : " + e.toString());
        }

        return id;
    }

    /**
     * 데이터베이스의 모든 데이터를 검색한다.
     *
     * @return ArrayList<Track>
     */
    public synchronized ArrayList<Track> selectAll() {
        ArrayList<Track> results = new ArrayList<Track>();
        Cursor cursor = null;

        try {
            // No sort order is given, so rows come back in whatever order SQLite produces.
            cursor = database.query("favorite_list_table", null, null, null, null, null, null);

            int recordCount = cursor.getCount();
            // On an empty table recordCount is 0, so the loop never reads from a cursor that has
            // no current row.
            cursor.moveToFirst();

            for (int i = 0; i < recordCount; i++) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                String thumb_path = cursor.getString(cursor.getColumnIndex("thumb_path"));
                long thumb_size = cursor.getLong(cursor.getColumnIndex("thumb_size"));
                String playTime = cursor.getString(cursor.getColumnIndex("play_time"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));
                String album = cursor.getString(cursor.getColumnIndex("album"));
                long album_id = cursor.getLong(cursor.getColumnIndex("album_id"));
                long tag_no = cursor.getLong(cursor.getColumnIndex("tag_no"));

                // The inner try means a row whose Track cannot be built is only skipped. The loop
                // still reaches moveToNext and goes on to the next row.
                try {
                    // 데이터 추출.
                    results.add(new Track(name, path, "", size, "", "", thumb_path, thumb_size, playTime,
                            artist, album, "", album_id, tag_no));

                }
                catch (Exception e) {
                    Logger.logDebug(TAG, e.toString());
                }
                cursor.moveToNext();
            }
        }
        catch (SQLException e) {
            // Only SQLException is caught here. Rows added before it was thrown are still
            // returned.
            Log.v(TAG, TAG + " " + e);

        }
        finally {
            // Runs on every path, so the cursor is closed even after an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * 데이터베이스의 특정 데이터를 검색한다.
     *
     * @param columnName 데이터 컬럼 명
     * @param value 컬럼 값
     * @return ArrayList<Track>
     */
    public synchronized ArrayList<Track> selectByColumn(String columnName, String value) {
        // columnName goes into the clause unquoted, so it must be a column name of
        // favorite_list_table.
        columnName = columnName.replace("'", "''");
        // For example, value Rock'n becomes Rock''n, so the where clause reads artist='Rock''n'
        // when columnName is artist.
        value = value.replace("'", "''");

        ArrayList<Track> results = new ArrayList<Track>();
        Cursor cursor = null;

        try {
            // The selection is built as text and the selectionArgs are null. A call like ("album",
            // "Blue") matches only rows whose album is exactly Blue.
            cursor = database.query("favorite_list_table", null, columnName + "='" + value + "'", null,
                    null, null, null);

            // With no matching rows the count is 0 and an empty list is returned.
            int recordCount = cursor.getCount();

            cursor.moveToFirst();

            for (int i = 0; i < recordCount; i++) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                String thumb_path = cursor.getString(cursor.getColumnIndex("thumb_path"));
                long thumb_size = cursor.getLong(cursor.getColumnIndex("thumb_size"));
                String playTime = cursor.getString(cursor.getColumnIndex("play_time"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));
                String album = cursor.getString(cursor.getColumnIndex("album"));
                long album_id = cursor.getLong(cursor.getColumnIndex("album_id"));
                long tag_no = cursor.getLong(cursor.getColumnIndex("tag_no"));
                try {
                    // 데이터 추출.
                    results.add(new Track(name, path, "", size, "", "", thumb_path, thumb_size, playTime,
                            artist, album, "", album_id, tag_no));
                }
                catch (Exception e) {
                    Logger.logDebug(TAG, e.toString());
                }
                cursor.moveToNext();
            }
        }
        catch (SQLException e) {
            Log.v(TAG, TAG + " " + e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return results;

    }

    /**
     * Row의 tag 넘버 변경
     *
     * @param action_item Track
     * @return num_row 업데이트된 Row 갯수
     */
    public synchronized int updateTagNo(final Track action_item) {
        // This stays -1 only if update throws. A normal call returns how many rows had this path,
        // which is 0 or 1 because path is unique.
        int num_row = -1;

        ContentValues values = new ContentValues();
        // getFavoriteTag goes into tag_no, the same mapping insert uses.
        values.put("tag_no", action_item.getFavoriteTag());
        String path = action_item.getFileFullPath().replace("'", "''");

        try {
            // This uses the same getFileFullPath() path key and quote doubling as removeByPath.
            num_row = database.update("favorite_list_table", values, "path='" + path + "'", null);

            // When this line is reached num_row is never -1, so "No Updated Row" means no stored
            // row had this path.
            if (num_row < 1) {
                Logger.logDebug(TAG, "No Updated Row.");
            }
            else {
                Logger.logInfo(TAG, "Updated Row : " + num_row);
            }
        }
        catch (Exception e) {
            Logger.logDebug(TAG, "DB Update Exception : " + e.toString());
        }

        return num_row;
    }

}
