/*
 * Holds one song's metadata and converts it between four forms: a database row read from a Cursor,
 * a JSON object from the server, ContentValues for writing a row, and an Android Parcel. The
 * Cursor constructor reads columns by fixed position 0 to 13, so the query that feeds it must
 * select them in that order, while getContentValues writes them by column name. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Among the setters,
 * only setTrackSourceId also passes the song to Playlist.songUpdated.
 */
package com.brirelix.suur.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Parcelable {
    private int id;
    private String title;
    private String movie;
    private int movieId;
    private String singer;
    private String artwork;
    private String url;
    private int trackSourceId;
    private boolean videoOnly;
    private int year;
    private boolean favorite;
    private int playCount;
    private boolean cached;
    private boolean userFixed;

    /**
     * The third argument is stored in movie, which is the value getArtist returns; the singer,
     * url, year and flag fields keep their defaults.
     */
    public Song(int songID, String songTitle, String songArtist, String artwork) {
        this.id = songID;
        this.title = songTitle;
        this.movie = songArtist;
        this.artwork = artwork;
    }

    /**
     * Column positions are fixed, so adding or reordering a selected column shifts every field
     * after it.
     */
    public Song(Cursor cursor) {
        this.id = cursor.getInt(0);
        this.title = cursor.getString(1);
        this.movie = cursor.getString(2);
        this.movieId = cursor.getInt(3);
        this.singer = cursor.getString(4);
        this.artwork = cursor.getString(5);
        this.url = cursor.getString(6);
        this.trackSourceId = cursor.getInt(7);
        // Flags are stored as integers, and only the value 1 reads as true; any other value,
        // including 2, reads as false.
        this.videoOnly = cursor.getInt(8) == 1;
        this.year = cursor.getInt(9);
        this.favorite = cursor.getInt(10) == 1;
        this.playCount = cursor.getInt(11);
        this.cached = cursor.getInt(12) == 1;
        this.userFixed = cursor.getInt(13) == 1;
    }

    /**
     * Keys are applied in order and later ones overwrite earlier ones, so when "title", "song" and
     * "name" are all present, "name" wins. A JSONException from a value of the wrong type is
     * caught and only printed. Parsing then stops at that key, which leaves the fields set so far
     * and the defaults for the rest.
     */
    public Song(JSONObject object) {
        try {
            if (!StringUtil.isNullOrEmpty(object, "title")) {
                this.title = object.getString("title");
            }

            if (!StringUtil.isNullOrEmpty(object, "song")) {
                this.title = object.getString("song");
            }

            if (!StringUtil.isNullOrEmpty(object, "name")) {
                this.title = object.getString("name");
            }

            if (!StringUtil.isNullOrEmpty(object, "url")) {
                this.url = object.getString("url");
            }

            if (!StringUtil.isNullOrEmpty(object, "movie")) {
                // "movie" may be a plain name string or a nested object; any other type leaves
                // movie unset.
                Object movieObject = object.get("movie");
                if (movieObject instanceof String) {
                    this.movie = (String) movieObject;
                }
                else if (movieObject instanceof JSONObject) {
                    JSONObject movieJsonObject = (JSONObject) movieObject;

                    if (!StringUtil.isNullOrEmpty(movieJsonObject, "name")) {
                        this.movie = movieJsonObject.getString("name");
                    }

                    if (!StringUtil.isNullOrEmpty(movieJsonObject, "artworks")) {
                        // Only the first artwork is kept.
                        this.artwork = movieJsonObject.getJSONArray("artworks").getString(0);
                    }

                    if (!StringUtil.isNullOrEmpty(movieJsonObject, "singers")) {
                        // For example, singers ["A","B"] are stored as the string produced by
                        // JSONArray.join(","), where each string element stays quoted.
                        this.singer = movieJsonObject.getJSONArray("singers").join(",");
                    }

                    if (!StringUtil.isNullOrEmpty(movieJsonObject, "year")) {
                        this.year = movieJsonObject.getInt("year");
                    }

                    if (!StringUtil.isNullOrEmpty(movieJsonObject, "id")) {
                        this.movieId = movieJsonObject.getInt("id");
                    }
                }
            }

            // A numeric top-level "id" read below overrides "songId".
            if (!StringUtil.isNullOrEmpty(object, "songId")) {
                this.id = object.getInt("songId");
            }

            if (!StringUtil.isNullOrEmpty(object, "id")) {
                // A string id, such as "42", is skipped, so songId or 0 remains.
                if (object.get("id") instanceof Long || object.get("id") instanceof Integer) {
                    this.id = object.getInt("id");
                }
            }

            // A url is only derived when the object had no usable "url" of its own.
            // links.details.href is tried first. Otherwise a positive id builds one, for example
            // id 42 gives the API base followed by "songs/42". With id 0 the url stays null.
            if (StringUtil.isNullOrEmpty(url)) {
                if (!StringUtil.isNullOrEmpty(object, "links") && !StringUtil.isNullOrEmpty(object.getJSONObject("links"), "details") &&
                        !StringUtil.isNullOrEmpty(object.getJSONObject("links").getJSONObject("details"), "href")) {
                    this.url = object.getJSONObject("links").getJSONObject("details").getString("href");
                }
                else if (id > 0) {
                    this.url = SuurApi.getBase(null) + "songs/" + id;
                }
            }

            // These top-level keys override the values taken from the nested movie object;
            // "singer" is applied after "singers" and so overrides it.
            if (!StringUtil.isNullOrEmpty(object, "singers")) {
                this.singer = object.getJSONArray("singers").join(",");
            }

            if (!StringUtil.isNullOrEmpty(object, "singer")) {
                this.singer = object.getString("singer");
            }

            if (!StringUtil.isNullOrEmpty(object, "artwork")) {
                this.artwork = object.getString("artwork");
            }

            if (!StringUtil.isNullOrEmpty(object, "year")) {
                this.year = object.getInt("year");
            }

            // A true value marks the song as having no SoundCloud source; it is stored as
            // videoOnly.
            if (!StringUtil.isNullOrEmpty(object, "has_no_soundcloud_source")) {
                this.videoOnly = object.getBoolean("has_no_soundcloud_source");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getID() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getArtist() {
        return this.movie;
    }

    public String getArtwork() {
        return this.artwork;
    }

    public boolean getCached() {
        return this.cached;
    }

    public boolean getFavorite() {
        return this.favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getTrackSourceId() {
        return this.trackSourceId;
    }

    public void setTrackSourceId(int trackSourceId) {
        this.trackSourceId = trackSourceId;

        // Playlist is told only after the new value is stored, so it sees the updated id.
        Playlist.songUpdated(this);
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Keys match the column names, but the Cursor constructor reads by position, not by these
     * names.
     */
    public ContentValues getContentValues() {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Whether a field is included is decided by StringUtil.isNullOrEmpty for both the int and
        // String overloads. Fields it reports as empty are left out of the map.
        if (!StringUtil.isNullOrEmpty(this.id)) {
            values.put("id", this.id);
        }

        if (!StringUtil.isNullOrEmpty(this.title)) {
            values.put("title", this.title);
        }

        if (!StringUtil.isNullOrEmpty(this.movie)) {
            values.put("movie", this.movie);
        }

        if (!StringUtil.isNullOrEmpty(this.movieId)) {
            values.put("movieId", this.movieId);
        }

        if (!StringUtil.isNullOrEmpty(this.singer)) {
            values.put("singer", this.singer);
        }

        if (!StringUtil.isNullOrEmpty(this.artwork)) {
            values.put("artwork", this.artwork);
        }

        if (!StringUtil.isNullOrEmpty(this.url)) {
            values.put("url", this.url);
        }

        if (!StringUtil.isNullOrEmpty(this.trackSourceId)) {
            values.put("trackSourceId", this.trackSourceId);
        }

        // Boolean flags are always written as 1 or 0, matching the "== 1" checks in the Cursor
        // constructor.
        values.put("videoOnly", this.videoOnly ? 1 : 0);

        if (!StringUtil.isNullOrEmpty(this.year)) {
            values.put("year", this.year);
        }

        values.put("favorite", this.favorite ? 1 : 0);
        if (!StringUtil.isNullOrEmpty(this.playCount)) {
            values.put("playCount", this.playCount);
        }

        values.put("cached", this.cached ? 1 : 0);
        values.put("userFixed", this.userFixed ? 1 : 0);

        return values;
    }

    /* Parcelable interface */

    protected Song(Parcel in) {
        // The read order mirrors writeToParcel field for field; a mismatch would silently shift
        // every later value.
        id = in.readInt();
        title = in.readString();
        movie = in.readString();
        movieId = in.readInt();
        singer = in.readString();
        artwork = in.readString();
        url = in.readString();
        trackSourceId = in.readInt();
        // Booleans travel as single bytes, and any nonzero byte reads as true.
        videoOnly = in.readByte() != 0;
        year = in.readInt();
        favorite = in.readByte() != 0;
        playCount = in.readInt();
        cached = in.readByte() != 0;
        userFixed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(movie);
        dest.writeInt(movieId);
        dest.writeString(singer);
        dest.writeString(artwork);
        dest.writeString(url);
        dest.writeInt(trackSourceId);
        dest.writeByte((byte) (videoOnly ? 1 : 0));
        dest.writeInt(year);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeInt(playCount);
        dest.writeByte((byte) (cached ? 1 : 0));
        dest.writeByte((byte) (userFixed ? 1 : 0));
    }

    /**
     * Parcelable requires this static field so that Android can rebuild Song objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
