/*
 * Keeps a user playlist in the local SQLite store through one shared SqliteController, passes it
 * between components as a Parcelable and converts it to and from the server's JSON. Local ids come
 * from a static counter that is cached in playlistId and persisted in shared preferences. Ids
 * arriving from the server push the counter past themselves. In memory, songs and songIds are
 * index-aligned lists. They load lazily, and addSong, insertSong and deleteSong update both lists
 * together with the database and songsCount. The playlist named "My Favorites" also sets or clears
 * each song's favorite flag.
 */
package com.brirelix.suur.Models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Database.SqliteController;
import com.brirelix.suur.Managers.PlaylistsManager;
import com.brirelix.suur.Managers.SongDownloadManager;
import com.brirelix.suur.Managers.UserManager;
import com.brirelix.suur.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist implements Parcelable {

	/**
	 * Cached value of the last id handed out. Zero means not loaded yet, and getPlaylistId then
	 * reads shared preferences again.
	 */
	public static int playlistId;
	/**
	 * Parses timestamps with a literal T between date and time and a numeric zone offset such as
	 * +0100.
	 */
	private static SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public int id;
	public static final String PREFS_NAME = "MyPrefsFile";

    private String name;
	private boolean isPublic;
	private String createDate;
	private String updatedDate;
	private int songsCount;
	private ArrayList<Song> songs;
	private ArrayList<Integer> songIds;

    private static String TAG = Playlist.class.getSimpleName();
	/**
	 * Built once at class load with MainTabbedActivity.mainActivity as its context, so that
	 * activity must already be set before Playlist is first used.
	 */
	private static SqliteController controller = new SqliteController(MainTabbedActivity.mainActivity);

	public static ArrayList<Playlist> getAllPlaylists()
	{
		return controller.getAllPlaylists();
	}

	public static void removeAll()
	{
		controller.removeAll();
	}

	/**
	 * Reads in the order writeToParcel writes. A 0x01 byte precedes each list that is present.
	 * songsCount is not parcelled, so it stays 0 after unparcelling.
	 */
	protected Playlist(Parcel in)
	{
		id = in.readInt();
		name = in.readString();
		isPublic = in.readByte() != 0;
		updatedDate = in.readString();
		createDate = in.readString();
		if (in.readByte() == 0x01)
		{
			songs = new ArrayList<>();
			in.readList(songs, Song.class.getClassLoader());
		}
		else
			songs = null;

		if (in.readByte() == 0x01)
		{
			songIds = new ArrayList<>();
			in.readList(songIds, Integer.class.getClassLoader());
		}
		else
			songIds = null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeByte((byte) (isPublic ? 0x01 : 0x00));
		dest.writeString(updatedDate);
		dest.writeString(createDate);
		if (songs == null)
			dest.writeByte((byte) (0x00));
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(songs);
		}
		if (songIds == null)
			dest.writeByte((byte) (0x00));
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(songIds);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String newName)
	{
		this.name = newName;
	}

	public int getSongsCount()
	{
		return songsCount;
	}

	public void setSongsCount(int count)
	{
		songsCount = count;
	}

	/**
	 * On the first call the playlist's songs are loaded from the controller by id. Later calls
	 * return the same list object, so a caller that changes it changes this playlist's in-memory
	 * state.
	 */
	public ArrayList<Song> getSongs()
	{
		if(songs == null)
		{
			songs = new ArrayList<>();
			setSongs(controller.getAllSongsForPlaylist(id));
		}
		return songs;
	}

	/**
	 * Goes through getSongs, so it may load the songs first. It keeps only songs whose cached flag
	 * is set, in playlist order.
	 */
	public ArrayList<Song> getOfflineSongs()
	{
		ArrayList<Song> offlineSongs = new ArrayList<>();

		for(Song song : getSongs())
		{
			if(song.getCached())
				offlineSongs.add(song);
		}

		return offlineSongs;
	}

	/**
	 * Built once from getSongs in the same order, so index i of songIds names the song at index i
	 * of songs. songWithId and deleteSong depend on that alignment.
	 */
	public ArrayList<Integer> getSongIds()
	{
		if(songIds == null)
		{
			songIds = new ArrayList<>();
			ArrayList<Song> songsList = getSongs();
			for(int i = 0; i < songsList.size(); i++)
			{
				Song song = songsList.get(i);
				songIds.add(song.getID());
			}
		}
		return songIds;
	}

	public void setSongs(ArrayList<Song> songs)
	{
		this.songs = songs;
	}

	/**
	 * Takes the next local id by incrementing and persisting the counter before use: a counter at
	 * 7 gives this playlist 8 and stores 8. The constructor does not touch the database;
	 * getCurrentQueue calls createPlaylist afterwards.
	 */
	public Playlist(String name)
	{
		int id = getPlaylistId(MainTabbedActivity.mainActivity);
		id++;
		Playlist.setPlaylistId(MainTabbedActivity.mainActivity, id);

		this.name = name;
		isPublic = true;
		this.createDate = "";
		this.updatedDate = "";
		this.id = id;
		songs = new ArrayList<>();
	}

    public String getUpdatedDate()
    {
        return updatedDate;
    }

    public void setUpdatedDate(String date)
    {
        updatedDate = date;
    }

    /**
     * Returns null when updatedDate is empty or cannot be parsed; a parse failure is only logged.
     */
    public Date getLastUpdatedDate()
    {
        Date then = null;
        if(!updatedDate.isEmpty())
        {
            try
            {
                then = inFormat.parse(this.updatedDate);
            }
            catch (Exception e)
            {
                Log.d(TAG, "Json Exception");
            }
        }

        return then;
    }

    private Date getDate(String dateString)
    {
        Date then = null;
        try
        {
            then = inFormat.parse(dateString);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Json Exception" + e.getMessage());
        }

        return then;
    }

    /**
     * True when there is no local date. Otherwise true only when both dates parse and the remote
     * one is strictly later. Equal timestamps give false, and so does an unparseable remote date.
     */
    public boolean hasPlaylistUpdated(String date)
    {
        boolean update;
        if (StringUtil.isNullOrEmpty(getUpdatedDate()))
            update = true;
        else
        {
            Date localDate = getLastUpdatedDate();
            Date remoteDate = getDate(date);
            update = (localDate != null && remoteDate != null && remoteDate.after(localDate));
        }

        return update;
    }

	/**
	 * If the id from the server reaches the local counter, the counter is moved past it so the next
	 * locally created playlist does not reuse that id.
	 */
	public Playlist(JSONObject jsonObject)
	{
		int id = getPlaylistId(MainTabbedActivity.mainActivity);
		try
		{
			name = jsonObject.getString("name");
			isPublic = jsonObject.getBoolean("is_public");
			// Both dates come from "updated_at"; no other key is read for createDate.
			createDate = jsonObject.getString("updated_at");
			updatedDate = jsonObject.getString("updated_at");
			this.id = jsonObject.getInt("id");

			if(this.id >= id)
			{
				id = this.id + 1;
				Playlist.setPlaylistId(MainTabbedActivity.mainActivity, id);
			}
		}
		catch (Exception e)
		{
            // Fields read before a failing key keep their values, and id stays 0 if "id" was not
            // reached. songs is still set to a fresh empty list below.
            Log.d(TAG, "Json Exception");
		}

		songs = new ArrayList<>();
	}

	/**
	 * Applies server JSON to an existing playlist and writes it to the database. -1 marks an
	 * unchanged id. When the server id differs, the previous id is passed to playlistUpdated
	 * alongside this playlist.
	 */
	public void update(JSONObject jsonObject)
	{
		int id = getPlaylistId(MainTabbedActivity.mainActivity);
		int oldId = -1;
		try
		{
			name = jsonObject.getString("name");
			isPublic = jsonObject.getBoolean("is_public");
			createDate = jsonObject.getString("updated_at");
			updatedDate = jsonObject.getString("updated_at");
			if (this.id != jsonObject.getInt("id"))
			{
				oldId = this.id;
				this.id = jsonObject.getInt("id");
			}

			if(this.id >= id)
			{
				id = this.id + 1;
				Playlist.setPlaylistId(MainTabbedActivity.mainActivity, id);
			}

			if(oldId != -1)
			{
				controller.playlistUpdated(this, oldId);
			}
			else
			{
				controller.playlistUpdated(this);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Json Exception");
		}
	}

    /**
     * Unlike update, only "updated_at" (when present) and "id" are taken, and an id change is also
     * reported to PlaylistsManager. A missing "id" key throws, so the database write is skipped.
     */
    public void updateDateAndId(JSONObject jsonObject)
    {
        int id = getPlaylistId(MainTabbedActivity.mainActivity);
        int oldId = -1;
        try
        {
            if(!StringUtil.isNullOrEmpty(jsonObject, "updated_at"))
                updatedDate = jsonObject.getString("updated_at");

            if (this.id != jsonObject.getInt("id"))
            {
                oldId = this.id;
                this.id = jsonObject.getInt("id");
				PlaylistsManager.INSTANCE.updatePlaylistId(oldId, this.id);
            }

            if(this.id >= id)
            {
                id = this.id + 1;
                Playlist.setPlaylistId(MainTabbedActivity.mainActivity, id);
            }

            if(oldId != -1)
                controller.playlistUpdated(this, oldId);
            else
                controller.playlistUpdated(this);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Json Exception");
        }
    }

    public void savePlaylist()
	{
		controller.playlistUpdated(this);
	}

	/**
	 * Columns are read by position, in the order of the Playlist table: id, name, isPublic,
	 * updatedDate, createDate, songsCount.
	 */
	public Playlist(final Cursor cursor)
	{
		// songs and songIds stay null here, so the first getSongs call loads them from the
		// database.
		id = cursor.getInt(0);
		name = cursor.getString(1);
		isPublic = (cursor.getInt(2) == 1);
		updatedDate = cursor.getString(3);
		createDate = cursor.getString(4);
		songsCount = cursor.getInt(5);
	}

	/**
	 * Only isPublic is always written, as 1 or 0. Each other column is put only when
	 * StringUtil.isNullOrEmpty rejects it, so an empty name leaves the name column out of the
	 * values.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		if (!StringUtil.isNullOrEmpty(id))
			values.put("id", id);
		if (!StringUtil.isNullOrEmpty(name))
			values.put("name", name);

		values.put("isPublic", (isPublic ? 1 : 0));

		if (!StringUtil.isNullOrEmpty(createDate))
			values.put("createDate", createDate);
		if (!StringUtil.isNullOrEmpty(updatedDate))
			values.put("updatedDate", updatedDate);
		if (!StringUtil.isNullOrEmpty(songsCount))
			values.put("songsCount", songsCount);
		return values;
	}

	/**
	 * The preference is read only when the cache is 0 and a context is given. A missing key yields
	 * 0, which keeps the cache at 0, so preferences are read again on the next call.
	 */
	private static int getPlaylistId(Context context)
	{
		if (playlistId == 0 && context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			playlistId = settings.getInt("playlistId", 0);
		}
		return playlistId;
	}

	/**
	 * A zero id removes the stored value instead of writing 0.
	 */
	private static void setPlaylistId(Context context, int newPlaylistId)
	{
		if (newPlaylistId == 0)
			clearPlaylistId(context);
		else
		{
			playlistId = newPlaylistId;
			storePlaylistId(context, newPlaylistId);
		}
	}

	/**
	 * Writes the static playlistId, not the argument. setPlaylistId assigns the field first, so
	 * the two match there; a direct call with a different value stores the cached one.
	 */
	public static void storePlaylistId(Context context, int newPlaylistId)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (playlistId != 0)
		{
			editor.putInt("playlistId", playlistId);
			editor.commit();
		}
	}

	/**
	 * The key is removed only when the cache is nonzero, but the cache is reset to 0 either way.
	 */
	public static void clearPlaylistId(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (playlistId != 0)
		{
			editor.remove("playlistId");
			editor.commit();
		}
		playlistId = 0;
	}

	/**
	 * Looks the queue up by name. When it is absent, a new one is created and stored, which uses
	 * up a new local id.
	 */
	public static Playlist getCurrentQueue()
	{
		Playlist playlist = controller.getPlaylist("Current Queue");
		if (playlist == null)
		{
			playlist = new Playlist("Current Queue");
			controller.createPlaylist(playlist);
		}
		return playlist;
	}

	/**
	 * When the playlist is missing it is created and the main screen is told. It reaches the
	 * server with its first song, which CurrentQueueManager.addSongToFavorites sends.
	 */
	public static Playlist getFavorites()
	{
		Playlist playlist = controller.getPlaylist("My Favorites");
		if(playlist == null)
		{
			playlist = PlaylistsManager.INSTANCE.addPlaylist("My Favorites");
			MainTabbedActivity.mainActivity.playlistAdded();
		}
		return playlist;
	}

	public void createOnDb()
	{
		controller.createPlaylist(this);
	}

	public void deleteOnDb()
	{
		controller.deletePlaylist(this);
	}

	/**
	 * Returns the song's index in songIds. getSongIds runs first and loads songs, so the list is
	 * populated before the append. A song already on the playlist is only updated, and its
	 * existing index is returned.
	 */
	public int addSong(Song song)
	{
		int index = -1;

		if(!getSongIds().contains(song.getID()))
		{
			songs.add(song);

			// The song row is inserted only when the database does not have it yet, and the
			// playlist link is always added.
			if(controller.getSong(song.getID()) == null)
				controller.insertSong(song);

			// The position is the size after the append: with 3 songs already present, the new
			// link gets 4.
			controller.addSongToPlaylist(song.getID(), this, songs.size());
			songIds.add(song.getID());
			songsCount = songs.size();
			index = songIndex(song);

			if(this.name.equals("My Favorites"))
			{
				song.setFavorite(true);
				controller.songFavorited(song, true);
			}
		}
		else
		{
			controller.updateSong(song);
			index = songIndex(song);
		}
		return index;
	}

	/**
	 * Same steps as addSong, except the database link uses the caller's order instead of the list
	 * size.
	 */
	public int insertSong(Song song, int order)
	{
		int index = -1;

		if(!getSongIds().contains(song.getID()))
		{
			songs.add(song);

			if(controller.getSong(song.getID()) == null)
				controller.insertSong(song);

			controller.insertSongToPlaylist(song.getID(), this, order);
			songIds.add(song.getID());
			songsCount = songs.size();
			index = songIndex(song);

			if(this.name.equals("My Favorites"))
			{
				song.setFavorite(true);
				controller.songFavorited(song, true);
			}
		}
		else
		{
			controller.updateSong(song);
			index = songIndex(song);
		}

		return index;
	}

	/**
	 * Changes only the stored order; the in-memory lists are not reordered.
	 */
	public void updateSongOrder(Song song, Integer order)
	{
		controller.updateSongOrderInPlaylist(song.getID(), this, order);
	}

	/**
	 * Looks up the index in songIds and uses it on songs, relying on their alignment. Returns null
	 * when the id is absent.
	 */
	public Song songWithId(int id)
	{
		Song song = null;
		int index = getSongIds().indexOf(id);
		if (index != -1)
			song = getSongs().get(index);
		return song;
	}

	public int songIndex(Song song)
	{
		return getSongIds().indexOf(song.getID());
	}

	public void deleteSong(Song song)
	{
		if (getSongIds().contains(song.getID()))
		{
			// remove(int) drops the song at the position found in songIds.
			songs.remove(getSongIds().indexOf(song.getID()));
			controller.deleteSongFromPlaylist(song.getID(), this, songs.size());
			// Integer.valueOf selects remove(Object), so the id value is removed; a plain int
			// would remove by position and could drop the wrong entry or go out of range.
			songIds.remove(Integer.valueOf(song.getID()));
			songsCount = songs.size();

			if(this.name.equals("My Favorites"))
			{
				song.setFavorite(false);
				controller.songFavorited(song, false);
			}
		}
	}

	public void deleteAllSongs()
	{
		// Iterates over a copy because deleteSong removes from songs, and removing during
		// iteration over the same list would throw ConcurrentModificationException.
		ArrayList<Song> songs = (ArrayList<Song>)getSongs().clone();
		for(Song song : songs)
			deleteSong(song);
	}

	public static void songCached(Song song)
	{
		// Writes only when the flag is not already set, so repeated calls leave the database
		// alone.
		if(!song.getCached())
		{
			song.setCached(true);
			controller.songCached(song);
		}
	}

	public static void songUpdated(Song song)
	{
		controller.songUpdated(song);
	}

	public static void songUncached(Song song)
	{
		// Always clears the flag and updates the database, then asks SongDownloadManager to delete
		// the song, even when it was not marked cached.
		song.setCached(false);
		controller.songUncached(song);

		SongDownloadManager.INSTANCE.deleteSong(song);
	}

	/**
	 * Adding or removing here also sets the favorite flag only when this playlist is "My
	 * Favorites".
	 */
	public void songFavorited(Song song, boolean favorite)
	{
		if(favorite)
			addSong(song);
		else
			deleteSong(song);
	}

	/**
	 * Uses the first song's artwork and loads the songs if needed. Returns null for an empty
	 * playlist.
	 */
	public String imageUrl()
	{
		String artwork = null;
		ArrayList<Song> songsPreviews = getSongs();
		if(songsPreviews.size() > 0)
		{
			Song song = songsPreviews.get(0);
			artwork = song.getArtwork();
		}
		return artwork;
	}

	public boolean isSongOnPlaylist(Song song)
	{
        return getSongIds().contains(song.getID());
	}

	/**
	 * Full-list payload. It uses the songIds field as it stands without loading it, so a null
	 * field sends an empty array.
	 */
	public JSONObject getParamsToSave()
	{
		JSONObject getParams = new JSONObject();
		try
		{
			if(songIds != null)
			{
				JSONArray jsArray = new JSONArray(songIds);
				getParams.put("songIds", jsArray);
			}
			else
			{
				JSONArray jsArray = new JSONArray();
				getParams.put("songIds", jsArray);
			}

			if (!StringUtil.isNullOrEmpty(name))
				getParams.put("name", name);

			// The id is sent only when updatedDate is set. A playlist created locally with an
			// empty date is therefore sent without "playlistId".
			if (!StringUtil.isNullOrEmpty(updatedDate) && !StringUtil.isNullOrEmpty(id))
				getParams.put("playlistId", id);

			getParams.put("isPublic", isPublic);
		}
		catch (JSONException e)
		{

		}
		return  getParams;
	}

	/**
	 * Single-song payload in "addOnly" mode. It sends the id without the date check, and a null
	 * song leaves out the "songIds" key.
	 */
	public JSONObject getParamsToSave(Song song)
	{
		JSONObject getParams = new JSONObject();
		try
		{
			if(song != null)
			{
				JSONArray jsArray = new JSONArray();
				jsArray.put(song.getID());
				getParams.put("songIds", jsArray);
			}

			getParams.put("mode", "addOnly");

			if (!StringUtil.isNullOrEmpty(name))
				getParams.put("name", name);

			if (!StringUtil.isNullOrEmpty(id))
				getParams.put("playlistId", id);

			getParams.put("isPublic", isPublic);
		}
		catch (JSONException e)
		{

		}
		return  getParams;
	}

	/**
	 * Lets the platform rebuild playlists through the Parcel constructor.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>()
	{
		@Override
		public Playlist createFromParcel(Parcel in) {
			return new Playlist(in);
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
