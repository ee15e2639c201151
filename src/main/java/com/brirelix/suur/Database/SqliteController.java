/*
 * Stores songs, playlists and the ordered links between them in a local SQLite database, and maps
 * rows to and from the Song and Playlist models. Constructing the helper registers it with
 * DatabaseManager. Most methods then bracket their work with that manager's openDatabase and
 * closeDatabase calls, while getPlaylist, getAllPlaylists and getSong read through
 * getReadableDatabase directly. Playlist_Song rows carry a position that getAllSongsForPlaylist
 * sorts by. The songsCount column of Playlist is written from counts the caller passes in rather
 * than counted here.
 */
package com.brirelix.suur.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brirelix.suur.Managers.CurrentQueueManager;
import com.brirelix.suur.Managers.DatabaseManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;

import java.util.ArrayList;

public class SqliteController extends SQLiteOpenHelper {

	private static String TAG = SqliteController.class.getSimpleName(); // Tag
																		// just
																		// for
																		// the
																		// LogCat
																		// output
	public SqliteController(Context applicationcontext) {
		super(applicationcontext, "suur.db", null, 1);
		// Most methods below call DatabaseManager.getInstance(), so this registration must happen
		// before any of them runs, which means the helper has to be constructed first.
		DatabaseManager.initializeInstance(this);
	}

	// Creates Tables
	@Override
	public void onCreate(SQLiteDatabase database) {
		String query;
		// Playlist_Song is the join table: each row ties one song to one playlist at a position.
		// The schema declares no references between tables, so the delete methods clean up links
		// themselves.
		query = "CREATE TABLE Song ( id INTEGER PRIMARY KEY, title TEXT, movie TEXT, movieId INTEGER, singer TEXT, artwork TEXT, url TEXT, trackSourceId INTEGER, videoOnly INTEGER, year INTEGER, favorite INTEGER, playCount INTEGER, cached INTEGER, userFixed INTEGER)";
		database.execSQL(query);
		query = "CREATE TABLE Playlist ( id INTEGER PRIMARY KEY, name TEXT, isPublic INTEGER, updatedDate DATETIME, createDate DATETIME, songsCount INTEGER)";
		database.execSQL(query);
		query = "CREATE TABLE Playlist_Song ( id INTEGER PRIMARY KEY, playlist_id INTEGER, song_id INTEGER, position INTEGER)";
		database.execSQL(query);
		Log.d(TAG, "Song Tables Created");
	}


	/**
	 * Empties all three tables but keeps their schema, running three separate statements on the
	 * managed connection.
	 */
	public void removeAll() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String deleteQuery;
		deleteQuery = "DELETE FROM Playlist_Song";
		db.execSQL(deleteQuery);
		deleteQuery = "DELETE FROM Song";
		db.execSQL(deleteQuery);
		deleteQuery = "DELETE FROM Playlist";
		db.execSQL(deleteQuery);
		DatabaseManager.getInstance().closeDatabase();
	}

	// Upgrading database, this will drop tables and recreate.
	@Override
	public void onUpgrade(SQLiteDatabase database, int version_old,
						  int current_version) {
		// Any version change discards every stored song and playlist, since the tables are dropped
		// and then rebuilt empty by onCreate.
		String query;
		query = "DROP TABLE IF EXISTS Song";
		database.execSQL(query);
		query = "DROP TABLE IF EXISTS Playlist";
		database.execSQL(query);
		query = "DROP TABLE IF EXISTS Playlist_Song";
		database.execSQL(query);
		onCreate(database);
	}

	/**
	 * Storing Playlist details in database
	 * */
	public long createPlaylist(Playlist playlist) {
		// Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = playlist.getContentValues();
		long rowId = db.insert("Playlist", null, values);
		DatabaseManager.getInstance().closeDatabase();
		return rowId;
	}

	/**
	 * Get a single Playlist with its Songs from database
	 * */
	public Playlist getPlaylist(long id) {

		Playlist playlist = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// The id is a long, so only a number is concatenated into the SQL. Returns null when no
		// row matches. Otherwise songs are loaded in position order through
		// getAllSongsForPlaylist, which opens the managed connection in addition to the readable
		// one used here.
		String selectQuery = "SELECT  * FROM Playlist WHERE id = " + id;

		Cursor c = db.rawQuery(selectQuery, null);

		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
			} else {
				c.moveToFirst();
				playlist = new Playlist(c);
				playlist.setSongs(this.getAllSongsForPlaylist(id));
				c.close();
			}
		}
		return playlist;
	}

	public Playlist getPlaylist(String name) {

		Playlist playlist = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM Playlist WHERE name = ?";

		// Only the first row is used if several playlists share the name, and the songs are then
		// looked up by that row's id.
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });

		if (c != null) {
			if (c.getCount() == 0) {
				c.close();
			} else {
				c.moveToFirst();
				playlist = new Playlist(c);
				playlist.setSongs(this.getAllSongsForPlaylist(playlist.id));
				c.close();
			}
		}
		return playlist;
	}

	/**
	 * Get list of Playlists from database
	 * */
	public ArrayList<Playlist> getAllPlaylists() {
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		String selectQuery = "SELECT * FROM Playlist";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			// The "Current Queue" row is skipped, and the "My Favorites" row is swapped for the
			// playlist object held by CurrentQueueManager, so callers get that shared instance.
			// Other entries are built from the row alone, and setSongs is never called on them.
			do {
				Playlist playlist = new Playlist(c);
				if (!playlist.getName().equals("Current Queue")) {
					if(playlist.getName().equals("My Favorites")) {
						playlists.add(CurrentQueueManager.INSTANCE.getFavoritePlaylist());
					}else {
						playlists.add(playlist);
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		return playlists;
	}

	/**
	 * Updating single playlist
	 * */
	public int playlistUpdated(Playlist playlist) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = playlist.getContentValues();
		// updating row
		int rowsUpdated = db.update("Playlist", values, "id = " + playlist.id,
				null);
		DatabaseManager.getInstance().closeDatabase();
		return rowsUpdated;
	}

	/**
	 * Updates the row still stored under oldId, so a playlist whose id changed can be rewritten,
	 * id included, in one call; its Playlist_Song rows move to the new id.
	 */
	public int playlistUpdated(Playlist playlist, int oldId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = playlist.getContentValues();
		// updating row
		int rowsUpdated = db.update("Playlist", values, "id = " + oldId, null);
		// Runs after the Playlist row is rewritten; for example, with oldId 5 and playlist.id 9,
		// links pointing at 5 end up pointing at 9.
		db.execSQL("UPDATE Playlist_Song SET playlist_id = ? WHERE playlist_id = ?", new Object[] { playlist.id, oldId });
		DatabaseManager.getInstance().closeDatabase();
		return rowsUpdated;
	}

	public void addSongToPlaylist(int songId, Playlist playlist, int count) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		ContentValues values = new ContentValues();
		values.put("playlist_id", playlist.id);
		values.put("song_id", songId);
		// count is the playlist's size including the new song, so the song goes at the zero-based
		// end. For example, count 3 stores it at position 2 and sets songsCount to 3.
		values.put("position", count - 1);
		database.insert("Playlist_Song", null, values);

		values = playlist.getContentValues();
		values.put("songsCount", count);
		database.update("Playlist", values, "id = " + playlist.id, null);

		DatabaseManager.getInstance().closeDatabase();
	}

	public void insertSongToPlaylist(int songId, Playlist playlist, int order) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		ContentValues values = new ContentValues();
		values.put("playlist_id", playlist.id);
		values.put("song_id", songId);
		// Unlike addSongToPlaylist, existing positions are not shifted and songsCount is left
		// unchanged, so the caller must keep both consistent.
		values.put("position", order);
		database.insert("Playlist_Song", null, values);

		DatabaseManager.getInstance().closeDatabase();
	}

	public void updateSongOrderInPlaylist(int songId, Playlist playlist, int order) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		ContentValues values = new ContentValues();
		values.put("playlist_id", playlist.id);
		values.put("song_id", songId);
		values.put("position", order);

		// Matches every link of this song in this playlist, so if the song appears twice, both
		// rows get the same position.
		database.update("Playlist_Song", values,
				"song_id = " + songId + " AND " +
						"playlist_id = " + playlist.id, null);

		DatabaseManager.getInstance().closeDatabase();
	}


	public void insertSong(Song song) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

		ContentValues values = song.getContentValues();

		// Inserting Row
		database.insert("Song", null, values);
		DatabaseManager.getInstance().closeDatabase();
	}

	public int updateSong(Song song) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = song.getContentValues();
		// updating row
		int rowsUpdated = db.update("Song", values, "id = " + song.getID(), null);
		DatabaseManager.getInstance().closeDatabase();
		return rowsUpdated;
	}


	/**
	 * Deleting single Playlist
	 * */
	public void deletePlaylist(Playlist playlist) {

		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		// The Playlist row and its Playlist_Song rows are removed; the songs stay in their table.
		String deleteQuery = "DELETE FROM Playlist where id = " + playlist.id;

		database.execSQL(deleteQuery);
		database.execSQL("DELETE FROM Playlist_Song where playlist_id = ?", new Object[] { playlist.id });
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Removing a Song from a Playlist; the Song itself is deleted
	 * once no playlist refers to it anymore
	 * */
	public void deleteSongFromPlaylist(int songId, Playlist playlist, int songsCount) {

		SQLiteDatabase database = DatabaseManager.getInstance()
				.openDatabase();
		// Removes every link of this song in this playlist, duplicates included. Positions of the
		// remaining songs are not renumbered, so gaps can remain, but ordering by position still
		// works.
		String deleteQuery = "DELETE FROM Playlist_Song where playlist_id = " + playlist.id
				+ " AND song_id = " + songId;
		Log.d("query", deleteQuery);
		database.execSQL(deleteQuery);

		// Counts links from any playlist, and only when none are left is the Song row itself
		// deleted. That happens through deleteSong, which opens and closes the managed connection
		// again inside this method's own open call.
		String selectQuery = "SELECT * FROM Playlist_Song where song_id = " + songId;
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor.getCount() == 0) {
			deleteSong(songId);
		}
		cursor.close();

		ContentValues values = playlist.getContentValues();
		// songsCount is taken from the caller, not counted from Playlist_Song.
		values.put("songsCount", songsCount);
		database.update("Playlist", values, "id = " + playlist.id, null);

		DatabaseManager.getInstance().closeDatabase();
	}

	public void deleteSong(int id) {

		SQLiteDatabase db = DatabaseManager.getInstance()
				.openDatabase();
		// Only the Song row is removed; Playlist_Song links to this id stay unless the caller
		// removes them first, as deleteSongFromPlaylist does. The id is then passed to
		// SongDownloadManager.deleteSongWithId.
		String deleteQuery = "DELETE FROM Song where id = " + id;
		Log.d("query", deleteQuery);
		db.execSQL(deleteQuery);
		SongDownloadManager.INSTANCE.deleteSongWithId(id);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Get list of Songs from database
	 * */
	public ArrayList<Song> getAllSongs() {
		// Returns an empty list when the table has no rows.
		ArrayList<Song> songList = new ArrayList<>();
		String selectQuery = "SELECT * FROM Song";

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Song song = new Song(cursor);
				songList.add(song);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return songList;
	}

	/**
	 * Get list of Songs of a Playlist from database
	 * */
	public ArrayList<Song> getAllSongsForPlaylist(long playlistId) {
		ArrayList<Song> songList = new ArrayList<Song>();
		// The join returns the columns of both tables, and Song(cursor) reads each row of that
		// combined result. Rows are sorted by position, so positions 0, 2 and 5 come back in that
		// order despite the gaps.
		String selectQuery = "SELECT  * FROM Song song, Playlist_Song ps WHERE ps.playlist_id = "
				+ playlistId
				+ " AND ps.song_id = song.id"
				+ " ORDER BY ps.position";

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				Song song = new Song(cursor);
				songList.add(song);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return songList;
	}

	public Song getSong(int id){
		SQLiteDatabase database = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM Song where id=" + id;
		Song song =null;
		Cursor cursor = database.rawQuery(selectQuery, null);
		// id is the primary key, so at most one row matches. The loop keeps the last row read, and
		// song stays null when none exists.
		if (cursor.moveToFirst()) {
			do {
				song = new Song(cursor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return song;
	}

	/**
	 * Updating single song
	 * */
	public int songCached(Song song) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = song.getContentValues();
		// The cached flag is forced to 1 whatever the model holds, while every other column is
		// rewritten from the model; songUncached does the same with 0.
		values.put("cached", 1);
		// updating row
		int rowsUpdated = db.update("Song", values, "id = " + song.getID(), null);
		DatabaseManager.getInstance().closeDatabase();
		return rowsUpdated;
	}

	/**
	 * Updating single song
	 * */
	public int songUpdated(Song song) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Performs the same write as updateSong and likewise returns 0 when the id is not found.
		ContentValues values = song.getContentValues();
		// updating row
		int rowsUpdated = db.update("Song", values, "id = " + song.getID(), null);
		DatabaseManager.getInstance().closeDatabase();
		return rowsUpdated;
	}

	/**
	 * Updating single song
	 * */
	public int songUncached(Song song) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = song.getContentValues();
		values.put("cached", 0);
		// updating row
		int rowsUpdated = db.update("Song", values, "id = " + song.getID(), null);
		DatabaseManager.getInstance().closeDatabase();
		return rowsUpdated;
	}

	/**
	 * Updating single song
	 * */
	public int songFavorited(Song song, boolean favorite) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = song.getContentValues();
		// The boolean is stored as 1 or 0, overriding the model's own favorite value for this
		// write.
		values.put("favorite", favorite ? 1 : 0);

		// updating row
		int rowsUpdated = db.update("Song", values, "id = " + song.getID(), null);
		DatabaseManager.getInstance().closeDatabase();
		return rowsUpdated;
	}
}
