/*
 * Checks the models built from server JSON. It covers which keys a Song takes when several are
 * given, how its URL is derived, and that all its columns survive a database round trip and a
 * Parcel round trip. It also covers how ExploreItem and ExploreGroup treat full and partial JSON,
 * and Playlist's date comparison, save parameters and parcelling. Songs are compared through
 * getContentValues, the column map they write to the database, so one equality check covers every
 * column. The JSON is written with single quotes, which org.json's parser accepts.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.brirelix.suur.Database.SqliteController;
import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.Models.ExploreGroup;
import com.brirelix.suur.Models.ExploreItem;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ModelsTest extends SuurTestCase {

    /**
     * Writes the value into a fresh Parcel and reads a copy back through the type's CREATOR, much
     * as Android does when the value is sent in an Intent.
     */
    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without rewinding to 0, the creator would start reading at the end of the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Builds a Song from JSON and returns its column values, so tests can assert on what would be
     * stored.
     */
    private static ContentValues song(String json) throws Exception {
        return new Song(new JSONObject(json)).getContentValues();
    }

    /**
     * When keys overlap, "name" beats "song", which beats "title". A numeric "id" beats "songId".
     * Top-level singer, artwork and year beat those of the nested movie, and the no-source flag
     * becomes videoOnly 1.
     */
    @Test
    public void songFromJsonTakesTheLaterKeys() throws Exception {
        String movie = "'movie': {'id': 3, 'name': 'M', 'year': 2001, 'artworks': ['movieArt', 'other'], 'singers': ['x', 'y']}";
        // Worked case: title, song and name are T, S and N, and the title column gets N. The id is
        // 7, not the songId 5.
        ContentValues all = song("{'title': 'T', 'song': 'S', 'name': 'N', 'songId': 5, 'id': 7, " + movie
                + ", 'singers': ['p', 'q'], 'singer': 'solo', 'artwork': 'top', 'year': 2005, 'has_no_soundcloud_source': true}");
        assertEquals("N", all.getAsString("title"));
        assertEquals(7, (int) all.getAsInteger("id"));
        assertEquals("M", all.getAsString("movie"));
        assertEquals(3, (int) all.getAsInteger("movieId"));
        assertEquals("solo", all.getAsString("singer"));
        assertEquals("top", all.getAsString("artwork"));
        assertEquals(2005, (int) all.getAsInteger("year"));
        assertEquals(1, (int) all.getAsInteger("videoOnly"));

        // With no "name", "song" (S) wins over "title". The "id" here is the text "seven", not a
        // number, so the songId 5 is used. Singer, artwork and year then come from the movie.
        ContentValues fromMovie = song("{'song': 'S', 'title': 'T', 'songId': 5, 'id': 'seven', " + movie + "}");
        assertEquals("S", fromMovie.getAsString("title"));
        assertEquals(5, (int) fromMovie.getAsInteger("id"));
        assertEquals("\"x\",\"y\"", fromMovie.getAsString("singer"));   // JSONArray.join quotes each name
        assertEquals("movieArt", fromMovie.getAsString("artwork"));
        assertEquals(2001, (int) fromMovie.getAsInteger("year"));
        // A top-level singers array still wins over the movie's own singers.
        assertEquals("\"p\",\"q\"", song("{'singers': ['p', 'q'], " + movie + "}").getAsString("singer"));
    }

    /**
     * The url column takes an explicit "url" first, then links.details.href, then the API base
     * plus "songs/" and the id. With no id at all it stays null, and a "movie" given as plain text
     * is kept as the movie name.
     */
    @Test
    public void songUrlFallsBackToItsDetailsLinkThenToItsId() throws Exception {
        assertEquals("u", song("{'id': 1, 'url': 'u', 'links': {'details': {'href': 'h'}}}").getAsString("url"));
        assertEquals("h", song("{'id': 1, 'links': {'details': {'href': 'h'}}}").getAsString("url"));
        assertEquals(SuurApi.getBase(null) + "songs/42", song("{'id': 42, 'links': {'details': {}}}").getAsString("url"));
        assertNull(song("{'title': 'no id'}").getAsString("url"));
        assertEquals("plain", song("{'movie': 'plain'}").getAsString("movie"));
    }

    /**
     * Checks that every column of a song, favourite and cached flags included, comes back equal
     * from the SQLite table and from a Parcel. The app must be started first so the controller has
     * its database.
     */
    @Test
    public void songKeepsEveryFieldThroughTheDatabaseAndAParcel() throws Exception {
        startApp();
        Song song = new Song(new JSONObject("{'id': 9, 'name': 'N', 'movie': {'id': 3, 'name': 'M', 'artworks': ['a']},"
                + " 'singers': ['s'], 'year': 1999, 'has_no_soundcloud_source': true}"));
        song.setFavorite(true);
        song.setCached(true);
        SqliteController controller = new SqliteController(RuntimeEnvironment.getApplication());
        controller.insertSong(song);
        assertEquals(song.getContentValues(), controller.getSong(9).getContentValues());
        assertEquals(song.getContentValues(), parcelled(song, Song.CREATOR).getContentValues());
        // An id of 0 leaves the id key out of the column map altogether.
        assertFalse(new Song(0, "t", "m", "a").getContentValues().containsKey("id"));
    }

    /**
     * An ExploreItem's image is its first artwork, and its detail URL is links.songs.href. All
     * fields survive a parcel. Missing parts give null or 0 rather than failing, and a group with
     * no items keeps a null list, not an empty one.
     */
    @Test
    public void exploreItemsAndGroupsTakeWhatTheJsonHas() throws Exception {
        ExploreItem full = new ExploreItem(new JSONObject("{'id': 2, 'type': 'movie', 'name': 'M', 'artworks': ['a', 'b'],"
                + " 'trailer_youtube_link': 't', 'links': {'songs': {'href': 'h'}}, 'has_multiple_albums': true}"));
        assertEquals("a", full.imageUrl());
        assertEquals("h", full.detailURLString);
        ExploreItem copy = parcelled(full, ExploreItem.CREATOR);
        assertEquals(2, copy.playlistID);
        assertEquals("movie", copy.playlistType);
        assertEquals("M", copy.playlistName);
        assertEquals("b", copy.playlistImageURLs.getString(1));
        assertEquals("t", copy.trailerLink);
        assertEquals("h", copy.detailURLString);
        assertTrue(copy.hasMultipleAlbums);

        // An empty artworks array gives a null image, and after a parcel a null image list. A
        // songs link without an href gives a null detail URL, and a missing id reads as 0.
        ExploreItem partial = new ExploreItem(new JSONObject("{'name': 'P', 'links': {'songs': {}}, 'artworks': []}"));
        assertNull(partial.detailURLString);
        assertNull(partial.imageUrl());
        assertEquals(0, partial.playlistID);
        assertNull(parcelled(partial, ExploreItem.CREATOR).playlistImageURLs);

        ExploreGroup group = new ExploreGroup(new JSONObject("{'type': 'radio', 'name': 'R', 'items': [{'id': 1}, {'id': 2}]}"));
        assertEquals("radio", group.exploreGroupType);
        assertEquals(2, group.exploreItems.get(1).playlistID);
        ExploreGroup empty = new ExploreGroup(new JSONObject("{'type': 'playlist', 'items': []}"));
        assertNull(empty.exploreItems);
        assertNull(empty.exploreGroupName);
    }

    /**
     * hasPlaylistUpdated is true only for a strictly later timestamp in the same form.
     * getParamsToSave sends the whole playlist with no argument, one song in "addOnly" mode when
     * given a song, and no songIds when given null.
     */
    @Test
    public void playlistDatesSaveParametersAndParcel() throws Exception {
        startApp();
        Playlist playlist = new Playlist(new JSONObject("{'id': 77, 'name': 'P', 'is_public': false,"
                + " 'updated_at': '2026-12-01T10:00:00+0000'}"));
        // One second later is reported as an update, and the same instant is not.
        assertTrue(playlist.hasPlaylistUpdated("2026-12-01T10:00:01+0000"));
        assertFalse(playlist.hasPlaylistUpdated("2026-12-01T10:00:00+0000"));
        // A timestamp without the T and the zone offset is reported as not updated, even though it
        // is a second later.
        assertFalse(playlist.hasPlaylistUpdated("2026-12-01 10:00:01"));
        // A playlist built from a name alone has no server date, so any date counts as an update.
        assertTrue(new Playlist("Local").hasPlaylistUpdated("anything"));

        JSONObject whole = playlist.getParamsToSave();
        assertEquals("[]", whole.getJSONArray("songIds").toString());   // its songs were never loaded
        assertEquals("P", whole.getString("name"));
        assertFalse(whole.getBoolean("isPublic"));
        assertEquals(77, whole.getInt("playlistId"));
        playlist.addSong(new Song(201, "A", "M", "art"));
        assertEquals("[201]", playlist.getParamsToSave().getJSONArray("songIds").toString());
        // The single-song form ignores the playlist's own songs and sends only the given id, 202,
        // together with the playlist id.
        JSONObject one = playlist.getParamsToSave(new Song(202, "B", "M", "art"));
        assertEquals("addOnly", one.getString("mode"));
        assertEquals("[202]", one.getJSONArray("songIds").toString());
        assertEquals(77, one.getInt("playlistId"));
        assertFalse(playlist.getParamsToSave(null).has("songIds"));

        // The copy keeps the song added above, both as a Song and in its id list.
        Playlist copy = parcelled(playlist, Playlist.CREATOR);
        assertEquals(77, copy.id);
        assertEquals("P", copy.getName());
        assertEquals("2026-12-01T10:00:00+0000", copy.getUpdatedDate());
        assertEquals(201, copy.getSongs().get(0).getID());
        assertEquals(Integer.valueOf(201), copy.getSongIds().get(0));
    }
}
