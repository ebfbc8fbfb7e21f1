/*
 * Keeps a playlist of tracks and directory entries in one SQLite table, play_list_table, inside a
 * database named play_list at version 1. getInstance hands out one shared object. Its constructor
 * opens a writable connection through DbOpenHelper, which creates the table on first open and
 * drops and recreates it when the version changes. insertItem maps a Track's getters onto columns,
 * the load and find methods query and rebuild Track objects row by row, and updatePlayOrder and
 * deleteByColumn change rows in place. Every public instance method is synchronized on the object,
 * so calls through the shared instance run one at a time over the single connection held in
 * database.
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

/**
 * Database utilities.
 */
public class PlaylistDatabase {

	private static final String TAG = PlaylistDatabase.class.getSimpleName();
	private final DbOpenHelper openHelper;
	/**
	 * Shared object returned by getInstance; it stays null until the first call and is never
	 * replaced after that.
	 */
	private static PlaylistDatabase instance = null;
	/**
	 * Single writable connection used by every query, insert, update and delete; it is set once by
	 * ensureDatabase during construction.
	 */
	private SQLiteDatabase database;

	/**
	 * The constructor is public, so code that calls it directly gets a separate object with its
	 * own helper and connection rather than the shared instance.
	 */
	public PlaylistDatabase(Context context) {
		super();
		Logger.logInfo(TAG, "DB PlaylistDbHelper");
		// Opens the database file play_list at schema version 1 with the default cursor factory;
		// raising this number makes onUpgrade drop and rebuild the table.
		openHelper = new DbOpenHelper(context, "play_list", null, 1);
		this.ensureDatabase();
	}

	private void ensureDatabase() {
		Logger.logInfo(TAG, "DB establishDb");

		// Opens a connection only when none is held, so a repeated call does nothing. The first
		// getWritableDatabase creates the file and runs onCreate, and an open failure throws out
		// of the constructor.
		if (database == null) {
			Logger.logInfo(TAG, "DB getWritableDatabase");
			database = openHelper.getWritableDatabase();
		}

	}

	/**
	 * The class-level lock stops two threads from both seeing null and each building an instance.
	 * The helper keeps the context from the first call, and contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized PlaylistDatabase getInstance(Context context) {
		Logger.logInfo(TAG, "DB getInstance");
		if (instance == null) {
			Logger.logInfo(TAG, "DB getInstance > new scanInstance");
			instance = new PlaylistDatabase(context);
		}
		return instance;
	}

	/**
	 * Deletes every row whose column equals value, building the where clause as text rather than
	 * with a bound argument: single quotes in the column name are doubled and the long is written
	 * as digits. For example, deleteByColumn("_id", 7) deletes where "_id=7", which removes at
	 * most one row because _id is the primary key. The count of deleted rows is discarded.
	 */
	public synchronized void deleteByColumn(String columnName, long value) {
		columnName = columnName.replace("'", "''");
		database.delete("play_list_table", columnName + "=" + value, null);
	}

	/**
	 * Writes one row from a Track and returns its new row id, or -1 when the insert fails or
	 * throws; the failure is only logged. The load methods read these same columns back, so
	 * changing a getter-to-column pair here means changing the matching reads. _id is assigned by
	 * autoincrement, and columns not named here, such as thumb_size, take their defaults.
	 */
	public synchronized long insertItem(Track item) {
		ContentValues values = new ContentValues();

		values.put("name", item.getFileName());
		values.put("path", item.getFileFullPath());
		// size receives getAlbumId and album_id receives getTrackId; the loaders pass size back as
		// the constructor's fourth argument and album_id as its thirteenth.
		values.put("size", item.getAlbumId());
		values.put("thumb_path", item.getAlbumArtPath());
		values.put("play_time", item.getSubtitle());
		values.put("artist", item.getArtist());
		values.put("album", item.getAlbum());
		values.put("album_id", item.getTrackId());
		values.put("tag_no", item.getFavoriteTag());
		values.put("play_order", item.getPlayOrder());
		values.put("is_directory", item.getIsDir());
		values.put("file_count", item.getFileCount());
		values.put("parent_dir", item.getDirName());

		// Starting at -1 means an exception inside the try returns the same result as a failed
		// insert.
		long rowPosition = -1;
		try {
			rowPosition = database.insert("play_list_table", null, values);
			if (rowPosition < 0)
				Logger.logDebug(TAG, "Insert Fail...");
			else
				Logger.logInfo(TAG, "Insert Success - row ID : " + String.valueOf(rowPosition));
		} catch (Exception e) {
			Logger.logDebug(TAG, "DB Insert Exception : " + e.toString());
		}
		return rowPosition;
	}



	/**
	 * Returns every directory row as a Track with row id, play order, directory flag and file
	 * count set.
	 */
	public synchronized ArrayList<Track> loadDirectoryList() {
		Logger.logInfo(TAG, "DB loadMyDirList");
		ArrayList<Track> listItems = new ArrayList<Track>();
		Cursor cursor = null;
		try {
			// Directory rows have is_directory = 1. insertItem writes getIsDir() into that
			// column, so a track inserted with isDir 1 is listed here.
			cursor = database.query("play_list_table", null, "is_directory=?", new String[] { String.valueOf(1) }, null, null, null);
			int recordCount = cursor.getCount();
			// The loop runs to getCount instead of testing moveToNext; on an empty cursor
			// moveToFirst simply returns false and the loop body never runs, so the result is an
			// empty list.
			cursor.moveToFirst();
			for (int i = 0; i < recordCount; i++) {
				long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("name"));
				String path = cursor.getString(cursor.getColumnIndex("path"));
				long fileSize = cursor.getLong(cursor.getColumnIndex("size"));
				String coverPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
				// insertItem never writes thumb_size, so rows it inserted read back the column's
				// declared default of 0.
				long thumbSize = cursor.getLong(cursor.getColumnIndex("thumb_size"));
				// Each row's _id is stored as the track's rowId, and updatePlayOrder
				// matches on that value against _id. Only tracks read here or by loadPlaylist
				// carry the row id.
				String displayName = cursor.getString(cursor.getColumnIndex("play_time"));
				String artist = cursor.getString(cursor.getColumnIndex("artist"));
				String albumName = cursor.getString(cursor.getColumnIndex("album"));
				long trackId = cursor.getLong(cursor.getColumnIndex("album_id"));
				long playCount = cursor.getLong(cursor.getColumnIndex("tag_no"));
				long lastPlayed = cursor.getLong(cursor.getColumnIndex("play_order"));
				long bookmark = cursor.getLong(cursor.getColumnIndex("is_directory"));
				long resumePosition = cursor.getLong(cursor.getColumnIndex("file_count"));
				String album = cursor.getString(cursor.getColumnIndex("parent_dir"));

				try {

					// The third constructor argument is empty for directory rows; play_time goes
					// in as the ninth argument, and album_id and tag_no go in as the last two.
					Track item = new Track(title, path, "", fileSize, "", "", coverPath, thumbSize, displayName, artist, albumName, "", trackId, playCount);
					item.setPlayOrder(lastPlayed);
					item.setIsDir(bookmark);
					item.setFileCount(resumePosition);
					item.setRowId(rowId);


					listItems.add(item);

				} catch (Exception e) {
					Logger.logDebug(TAG, e.toString());
				} finally {
					// Advancing in finally means a row whose Track construction throws is logged
					// and skipped, not read again on the next pass.
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
			// Only SQLException is caught; it is logged and the rows collected before it are still
			// returned.
			Log.v(TAG, TAG + " " + e);
		} finally {
			// Closes the cursor on every exit path, including after an exception.
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return listItems;
	}

	/**
	 * Returns non-directory rows whose parent_dir equals parentDir, passing that directory as the
	 * constructor's third argument; an empty match yields an empty list.
	 */
	public synchronized ArrayList<Track> loadItemsByParentDir(String parentDir) {

		Logger.logInfo(TAG, "DB loadMyItemListBy");
		ArrayList<Track> listItems = new ArrayList<Track>();
		Cursor cursor = null;
		try {
			// Both values are bound arguments, so a directory name containing quotes needs no
			// escaping, and the comparison is SQLite's default case-sensitive string equality.
			cursor = database.query("play_list_table", null, "is_directory=? AND parent_dir=?", new String[] { String.valueOf(0), parentDir }, null, null, null);

			int recordCount = cursor.getCount();

			cursor.moveToFirst();
			for (int i = 0; i < recordCount; i++) {
				String title = cursor.getString(cursor.getColumnIndex("name"));
				String path = cursor.getString(cursor.getColumnIndex("path"));
				long fileSize = cursor.getLong(cursor.getColumnIndex("size"));
				String coverPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
				long thumbSize = cursor.getLong(cursor.getColumnIndex("thumb_size"));
				String displayName = cursor.getString(cursor.getColumnIndex("play_time"));
				String artist = cursor.getString(cursor.getColumnIndex("artist"));
				String albumName = cursor.getString(cursor.getColumnIndex("album"));
				long trackId = cursor.getLong(cursor.getColumnIndex("album_id"));
				long playCount = cursor.getLong(cursor.getColumnIndex("tag_no"));
				long lastPlayed = cursor.getLong(cursor.getColumnIndex("play_order"));
				long bookmark = cursor.getLong(cursor.getColumnIndex("is_directory"));
				long resumePosition = cursor.getLong(cursor.getColumnIndex("file_count"));
				// Overwrites the parameter with the row's own value, which equals the queried
				// value because the query matched on it.
				parentDir = cursor.getString(cursor.getColumnIndex("parent_dir"));
				try {
					Logger.logInfo(TAG, "playOrder: " + lastPlayed + ", fileName: " + title + ", parentDir: " + parentDir);
					Track item = new Track(title, path, parentDir, fileSize, "", "", coverPath, thumbSize, displayName, artist, albumName, "", trackId, playCount);
					item.setPlayOrder(lastPlayed);
					item.setIsDir(bookmark);
					item.setFileCount(resumePosition);

					listItems.add(item);

				} catch (Exception e) {
					Logger.logDebug(TAG, e.toString());
				} finally {
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
			Log.v(TAG, TAG + " " + e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		return listItems;
	}

	/**
	 * Returns every row, directories and tracks alike. With no ORDER BY the list comes in whatever
	 * order SQLite yields, not sorted by play_order.
	 */
	public synchronized ArrayList<Track> loadPlaylist() {
		Logger.logInfo(TAG, "DB loadPlaylist");
		ArrayList<Track> listItems = new ArrayList<Track>();
		Cursor cursor = null;
		try {
			cursor = database.query("play_list_table", null, null, null, null, null, null);

			int recordCount = cursor.getCount();

			cursor.moveToFirst();
			for (int i = 0; i < recordCount; i++) {
				long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("name"));
				String path = cursor.getString(cursor.getColumnIndex("path"));
				long fileSize = cursor.getLong(cursor.getColumnIndex("size"));
				String coverPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
				long thumbSize = cursor.getLong(cursor.getColumnIndex("thumb_size"));
				String displayName = cursor.getString(cursor.getColumnIndex("play_time"));
				String artist = cursor.getString(cursor.getColumnIndex("artist"));
				String albumName = cursor.getString(cursor.getColumnIndex("album"));
				String album = "";
				long trackId = cursor.getLong(cursor.getColumnIndex("album_id"));
				long playCount = cursor.getLong(cursor.getColumnIndex("tag_no"));
				long lastPlayed = cursor.getLong(cursor.getColumnIndex("play_order"));
				long bookmark = cursor.getLong(cursor.getColumnIndex("is_directory"));
				long resumePosition = cursor.getLong(cursor.getColumnIndex("file_count"));
				// Unlike loadDirectoryList, parent_dir is copied into the track through setDirName
				// below, so these tracks keep their parent directory.
				album = cursor.getString(cursor.getColumnIndex("parent_dir"));

				try {
					Track item = new Track(title, path, "", fileSize, "", "", coverPath, thumbSize, displayName, artist, albumName, "", trackId, playCount);
					item.setPlayOrder(lastPlayed);
					item.setIsDir(bookmark);
					item.setFileCount(resumePosition);
					item.setDirName(album);
					item.setRowId(rowId);

					listItems.add(item);
				} catch (Exception e) {
					Logger.logDebug(TAG, e.toString());
				} finally {
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
			Log.v(TAG, TAG + " " + e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();

		}
		return listItems;
	}

	/**
	 * Finds rows of the same kind and with the same name as the given track, regardless of path or
	 * parent directory, so two files sharing a name in different folders both match.
	 */
	public synchronized ArrayList<Track> findItemsByName(Track track) {
		ArrayList<Track> listItems = new ArrayList<Track>();
		Cursor cursor = null;
		try {
			// getIsDir is bound as text; because is_directory has integer affinity, SQLite
			// converts the bound "1" to 1 before comparing.
			cursor = database.query(
				"play_list_table", null, "is_directory=? AND name=?",
				new String[] { String.valueOf(track.getIsDir()), track.getFileName() }, null, null,
				null);

			int recordCount = cursor.getCount();

			cursor.moveToFirst();
			for (int i = 0; i < recordCount; i++) {
				String title = cursor.getString(cursor.getColumnIndex("name"));
				String path = cursor.getString(cursor.getColumnIndex("path"));
				long fileSize = cursor.getLong(cursor.getColumnIndex("size"));
				String coverPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
				long thumbSize = cursor.getLong(cursor.getColumnIndex("thumb_size"));
				String displayName = cursor.getString(cursor.getColumnIndex("play_time"));
				String artist = cursor.getString(cursor.getColumnIndex("artist"));
				String albumName = cursor.getString(cursor.getColumnIndex("album"));
				long playCount = cursor.getLong(cursor.getColumnIndex("tag_no"));

				try {

					// The media id is passed as 0 here, and playOrder, isDir, fileCount
					// and rowId are left unset.
					Track item = new Track(title, path, "", fileSize, "", "", coverPath, thumbSize, displayName, artist, albumName, "", 0L, playCount);

					listItems.add(item);
				} catch (Exception e) {
					Logger.logDebug(TAG, e.toString());
				} finally {
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
			Log.v(TAG, TAG + " " + e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();

		}
		return listItems;
	}

	/**
	 * Sets play_order on the single row identified by the track's directory flag, name and _id. It
	 * returns the number of rows changed: 1 on a match, 0 when nothing matches, and -1 if the
	 * update throws. For example, a track loaded with row id 12 changes only row 12, and it
	 * matches nothing if that row's name no longer equals the track's file name.
	 */
	public synchronized int updatePlayOrder(Track track, long order) {
		int numberOfUpdatedRows = -1;
		ContentValues values = new ContentValues();
		values.put("play_order", order);
		Logger.logInfo(TAG, "MylistFragment: getIsDir >" + track.getIsDir());
		Logger.logInfo(TAG, "MylistFragment: getFileName >" + track.getFileName());
		Logger.logInfo(TAG, "MylistFragment: getRowId >" + track.getRowId());

		try {
			numberOfUpdatedRows = database.update("play_list_table", values,
				"is_directory=? AND name=? AND _id=?", new String[] { String.valueOf(track.getIsDir()), track.getFileName(), String.valueOf(track.getRowId()) });

			// A zero count is only logged, so callers see a stale or unmatched track only through
			// the return value.
			if (numberOfUpdatedRows < 1) Logger.logDebug(TAG, "No Updated Row.");
			else Logger.logInfo(TAG, "Updated Row : " + String.valueOf(numberOfUpdatedRows));
		} catch (Exception e) {
			Logger.logDebug(TAG, "DB Update Exception : " + e.toString());
		}
		return numberOfUpdatedRows;
	}

	/**
	 * Creates and versions the table. The schema declares many more columns than this class reads
	 * or writes; the class uses only _id, thumb_size and the columns named in insertItem.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper {
		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			
			super(context, name, factory, version);
			Logger.logInfo(TAG, "DB DBOpenHelper 생성자 > " + name);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				Logger.logInfo(TAG, "DB 테이블 생성 시도 CREATE TABLE play_list_table ( _id integer primary key autoincrement, play_order integer,is_directory integer,file_count integer,display_name text,parent_dir text,content_path text,play_url text,type text,name text,ext_name text,title text,album_name text,artist_name text,thumb_nail text,album_art text,lyrics text,total_size integer,duration_time integer,played_time text,played_count integer,last_played_date text,path text,size long default 0,add_date Date,mod_date Date,thumb_path text,thumb_size long default 0,play_time text,artist text,album text,genre text,album_id long default 0,tag_no long default 0);");
				// onCreate runs only when the database has no schema yet, during the first
				// getWritableDatabase. A SQLException here is logged and swallowed, so the
				// database opens without the table.
				db.execSQL("CREATE TABLE play_list_table ( _id integer primary key autoincrement, play_order integer,is_directory integer,file_count integer,display_name text,parent_dir text,content_path text,play_url text,type text,name text,ext_name text,title text,album_name text,artist_name text,thumb_nail text,album_art text,lyrics text,total_size integer,duration_time integer,played_time text,played_count integer,last_played_date text,path text,size long default 0,add_date Date,mod_date Date,thumb_path text,thumb_size long default 0,play_time text,artist text,album text,genre text,album_id long default 0,tag_no long default 0);");
				Logger.logInfo(TAG, "DB 테이블 생성  CREATE TABLE play_list_table ( _id integer primary key autoincrement, play_order integer,is_directory integer,file_count integer,display_name text,parent_dir text,content_path text,play_url text,type text,name text,ext_name text,title text,album_name text,artist_name text,thumb_nail text,album_art text,lyrics text,total_size integer,duration_time integer,played_time text,played_count integer,last_played_date text,path text,size long default 0,add_date Date,mod_date Date,thumb_path text,thumb_size long default 0,play_time text,artist text,album text,genre text,album_id long default 0,tag_no long default 0);");
			} catch (SQLException e) {
				Logger.logDebug(TAG, "DB 테이블 생성 에러 : " + e.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.logInfo(TAG, "DB 테이블 삭제 play_list_table");
			// Dropping the table discards every stored row before it is recreated, so any version
			// change empties the playlist.
			db.execSQL("DROP TABLE IF EXISTS play_list_table");
			onCreate(db);
		}
	}
}
