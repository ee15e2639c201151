package com.brirelix.suur.Managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.StringUtil;
import com.brirelix.suur.utils.UrlUtil;

/**
 * 
 * Describes all the url used by the Suur Api and ways to fix them with runtime
 * information.
 * 
 * 
 */
public class SuurApi {
	/**
	 * The file were to save user specific shared preferences
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	/*
	 * Urls for server
	 */
	private static String TAG = SuurApi.class.getSimpleName();

	private static String SUUR_BASE_PROD = "https://www.musicservice.example/";

	private static String SUUR_WEB_BASE_PROD = "http://www.musicservice.example/";

	private static String BASE = System.getProperty("suur.api.base", SUUR_BASE_PROD);

	private static String WEB_BASE = SUUR_WEB_BASE_PROD;

	private static String ATTRIBUTIONS_URL = "corp/attributions";

	private static String SUGGESTIONS_URL = "search/suggestion/term";

	private static String SEARCH_URL = "search/term/page";

	private static String RADIO_SONG_URL = "radio-station/stationId/song";

	private static String RELATED_URL = "related/songs/";

	private static String SONG_URL = "songs/";

	private static String ALTERNATIVE_SONG_URL = "soundcloud/version/songId/sourceTrackId";

	private static String NOT_FOUND_SONG_URL = "soundcloud/mark_not_found/";

	private static String UPVOTE_SONG_URL = "soundcloud/upvote/songId";

	private static String EXPLORE_BASE = "page/explore";

	private static String APP_INFO_URL = "app/info/";

	private static String RELATED_SONG_URL = "related/songs/songId";

	private static String MOVIE_SONGS_URL = "search/query?movieId=";

	private static String USER_PLAYLIST_URL = "user/playlist/shared/info/userPlaylistId?share_token=shareToken";

	private static String VIDEO_NOT_FOUND_URL = "youtube/mark_not_found/songId";

	private static String MOVIE_INFO_URL = "movies/movieId";

	private static String DEVICE_REG_URL = "user-device/register";

	private static String PLAYLIST_INFO_URL = "playlist/featured/info/playlistId";

	private static String LISTEN_URL = "event/listen/";

	private static String LOGIN = "user/login";

	private static String REGISTER = "user/register";

	private static String USER_PLAYLIST = "user/playlist/";

	private static String USER_PLAYLIST_INFO = "user/playlist/info/";

	private static String RESET_PASSWORD = "s/oauth/email/forgotPassword";

	public static String soundCloudKey; 

	/**
	 * Make a url pointing to the private api going to the specified URI
	 * END POINT
	 * @param context
	 * @param base
	 * @param url
	 * @return
	 */
	private static String makePrivate(Context context, String base, String url) {
		return base + url;
	}

	/**
	 * Get the base url of the api
	 * @param context
	 * @return
	 */
	public static String getBase(Context context) {

		return BASE;
	}

	public static String getWebBase(Context context) {
		return WEB_BASE;
	}

	/**
	 * Make a url pointing to the private api going to the specified URI
	 * 
	 * @param context A reference to the calling activity
	 * @param url The URI that we want to reference
	 * @return The full url
	 */
	private static String make(Context context, String url) {
		return makePrivate(context, getBase(context), url);
	}

	/**
	 * Make a url pointing to the website going to the specified URI
	 * 
	 * @param context A reference to the calling activity
	 * @param url The URI that we want to reference
	 * @return The full url
	 */
	private static String makeWeb(Context context, String url) {
		return getWebBase(context) + url;
	}

	/**
	 * Get the URL of the app info end point
	 * @param context
	 * @return
	 */
	public static String getAppInfoUrl(Context context) {
		return make(context, APP_INFO_URL);
	}

	private static String encode(String code) {

		return UrlUtil.encode(code);
	}

	private static String encodeParameter(String code) {

		return UrlUtil.encodeParameter(code);
	}

	public static String getSearchSuggestions(Context context, String searchTerm) {
		String url = make(context, SUGGESTIONS_URL);
		return url.replaceAll("term", encode(searchTerm));
	}

	public static String getSearchResults(Context context, String searchTerm, String page) {
		String url = make(context, SEARCH_URL);
		return url.replaceAll("page", page).replaceAll("term",
				encode(searchTerm));
	}

	public static String getSongUrl(Context context, long songId) {
		return make(context, SONG_URL) + songId;
	}

	public static String markSongNotFound(Context context, long songId) {
		return make(context, NOT_FOUND_SONG_URL) + songId;
	}

	public static String getRelatedSongUrl(Context context, long songId) {
		return make(context, RELATED_URL) + songId;
	}

	public static String getRadioSong(Context context, long radioId) {
		String url = make(context, RADIO_SONG_URL);
		return url.replaceAll("stationId", Long.toString(radioId));
	}

	public static String getResetPasswordUrl(Context context, String email,
			Integer page) {
		String resetPasswordUrl = make(context, RESET_PASSWORD) + "?email="
				+ encode(email);

		return resetPasswordUrl;

	}

	public static String getLoginUrl(Context context) {

		return make(context, LOGIN);
	}

	public static String getRegisterUrl(Context context) {

		return make(context, REGISTER);
	}

	public static String getDeviceRegisterUrl(Context context) {

		return make(context, DEVICE_REG_URL);
	}
	

	public static String getUserPlaylistsUrl(Context context) {
		return make(context, USER_PLAYLIST);
	}

	public static String getUserPlaylistSongsUrl(Context context, int id) {

		return make(context, USER_PLAYLIST) + id;
	}

	public static String getUserPlaylistInfoUrl(Context context, int id) {

		return make(context, USER_PLAYLIST_INFO) + id;
	}
	public static String getAlternativeSongUrl(Context context, Song song) {
		String url = make(context, ALTERNATIVE_SONG_URL);
		if (!StringUtil.isNullOrEmpty(song.getID()) 
				&& !StringUtil.isNullOrEmpty(song.getTrackSourceId())) {
			url = url.replaceAll("sourceTrackId", Integer.toString(song.getTrackSourceId()));
			url = url.replaceAll("songId", Integer.toString(song.getID()));
		}else{
			url = null;
		}
		return url;
	}

	/**
	 * Return the URL for a Movie End Point
	 * @param context
	 * @param movieId The movie id string
	 * @return the URL of the API 
	 */
	public static String getMovieUrl(Context context, String movieId) {

		return make(context, MOVIE_INFO_URL).replaceAll("movieId", movieId);
	}


	/**
	 * Return the URL for a Playlist End Point
	 * 
	 * @param context
	 * @param playlistId
	 *            The playlist id string
	 * @return the URL of the API
	 */
	public static String getPlaylistUrl(Context context, String playlistId) {

		return make(context, PLAYLIST_INFO_URL).replaceAll("playlistId",
				playlistId);
	}
	
	public static String getUserPlaylistUrl(Context context,
			String userPlaylistId, String shareToken) {

		String playlistUrl = make(context, USER_PLAYLIST_URL).replaceAll("userPlaylistId",
				userPlaylistId).replaceAll("shareToken",
				shareToken);

		return playlistUrl;
	}
	
	public static String getListenUrl(Context context, int songId) {
		String url = make(context, LISTEN_URL);
		return url + songId;
	}

	public static String getExploreUrl(Context context) {
		return make(context, EXPLORE_BASE);
	}

	public static String getAttributions(Context context) {
		return make(context, ATTRIBUTIONS_URL);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

		return isConnected;
	}
}
