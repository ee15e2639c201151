/*
 * Builds and sends the app's HTTP requests to the backend and reports every outcome through one
 * ResponseListener callback. Each public request method gets a URL from SuurApi, builds a JSON
 * body for POSTs, and hands off to makeApiCall. makeApiCall picks an object or an array callback,
 * attaches the build and platform headers, adds the user headers when an auth key is stored, and
 * then dispatches on the method string. Array responses are wrapped in an object under the key
 * "array", so listeners always receive a JSONObject. The class is a lazily created singleton with
 * no other state, and every request gets a fresh AQuery.
 */
package com.brirelix.suur.Managers;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.Constants;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Models.Playlist;
import com.brirelix.suur.Models.Song;
import com.brirelix.suur.utils.StringUtil;
import com.brirelix.suur.utils.Util;
import com.google.common.base.Charsets;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {
    /**
     * Created on the first getSharedManager call and kept for the life of the process.
     */
    private static ApiManager sharedManager;

    private static final String TAG = ApiManager.class.getSimpleName();

    /**
     * The one callback for all outcomes. success is true for parsed JSON without an error value,
     * or when an error body's ok field says so. error holds the server's message, the raw AQuery
     * error text, or a fixed fallback text. json may be null on failure.
     */
    public interface ResponseListener {
        public void responseReceived(Boolean success, String url, JSONObject json, String error);
    }

    public static ApiManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new ApiManager();
        }
        return sharedManager;
    }

    /**
     * Defaults to expecting a JSON object response rather than an array.
     */
    public AQuery makeApiCall(Context context, String url, JSONObject params, String method, ResponseListener responseListener) {
        return makeApiCall(context, url, params, method, responseListener, true);
    }

    /**
     * Returns null and sends nothing when context is null; otherwise it returns the AQuery the
     * request was queued on. method is compared with equals, so it must be non-null. Exactly
     * "POST" or "DELETE" selects those verbs, and any other value, "GET" included, sends a GET.
     * params is read only for POST.
     */
    public AQuery makeApiCall(Context context, String url, JSONObject params, String method, final ResponseListener responseListener, boolean isJsonObject) {
        AQuery aq;

        if (context == null) return null;

        aq = new AQuery(context);

        AjaxCallback<JSONObject> ajaxCallback = null;
        AjaxCallback<JSONArray> arrayAjaxCallback = null;

        if (isJsonObject) {
            ajaxCallback = new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {

                    // Success needs a parsed object whose error key is absent or JSON null, since
                    // isNull is true in both cases. A body like {"error":"x"} takes the failure
                    // path even if it parsed.
                    if (json != null && json.isNull("error")) {
                        // successful ajax call

                        if (responseListener != null) {
                            responseListener.responseReceived(true, url, json, null);
                        }
                    } else {
                        String message = null;
                        String responseError = null;

                        // The error text from AjaxStatus is parsed as a JSON object expected to
                        // hold ok and message. If it is not JSON, or a key is missing, the catch
                        // reports the raw text instead.
                        if (!StringUtil.isNullOrEmpty(status.getError())) {
                            responseError = status.getError();

                            try {
                                JSONObject jObject = new JSONObject(responseError);
                                // getBoolean and getString throw when their key is missing, which
                                // sends control to the catch below with the raw error text.
                                boolean ok = jObject.getBoolean("ok");
                                message = jObject.getString("message");

                                if (responseListener != null) {
                                    // ok is passed through as the success flag, so this branch can
                                    // report success true together with a null json.
                                    responseListener.responseReceived(ok, url, json, message);
                                }
                            } catch (Exception ex) {
                                if (responseListener != null) {
                                    responseListener.responseReceived(false, url, null, responseError);
                                }
                            }
                        } else {
                            // Reached when there is no error text at all, for example when a
                            // parsed object carried a non-null error key. The fixed message is
                            // sent, and json is passed as received, so it may be non-null here.
                            message = "Please try again or contact support@musicapp.example";

                            if (responseListener != null) {
                                responseListener.responseReceived(false, url, json, message);
                            }
                        }
                    }
                }
            };

            // Headers are set on the callback, which later carries the URL and type into aq.ajax.
            // The build header is the integer from Util.getAppVersion, written in decimal.
            ajaxCallback.header("sr-build", Integer.toString(Util.getAppVersion(context)));
            ajaxCallback.header("sr-platform", "android");

            // User headers are sent only when a non-empty auth key is stored. The user id header
            // also needs an id above zero, so a request can carry the auth key without the id.
            if (!StringUtil.isNullOrEmpty(UserManager.INSTANCE.getAuth_key(context))) {
                if (UserManager.INSTANCE.getUserId() > 0) {
                    ajaxCallback.header("sr-userid", Integer.toString(UserManager.INSTANCE.getUserId()));
                }

                ajaxCallback.header("sr-ak", UserManager.INSTANCE.getAuth_key(context));
            }
        } else {
            // Array responses have no error key to check, so any non-null parsed array counts as
            // success.
            arrayAjaxCallback = new AjaxCallback<JSONArray>() {
                public void callback(String url, JSONArray json, AjaxStatus status) {

                    if (json != null) {
                        // successful ajax call
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Wrapped under "array" so the listener signature stays JSONObject;
                            // listeners read the list back with json.getJSONArray("array").
                            jsonObject.put("array", json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (responseListener != null) {
                            responseListener.responseReceived(true, url, jsonObject, null);
                        }
                    } else {
                        String message = null;
                        String responseError = null;

                        if (!StringUtil.isNullOrEmpty(status.getError())) {
                            responseError = status.getError();

                            try {
                                JSONObject jObject = new JSONObject(responseError);
                                boolean ok = jObject.getBoolean("ok");
                                message = jObject.getString("message");

                                if (responseListener != null) {
                                    // Unlike the object path, every failure here passes a null
                                    // json to the listener.
                                    responseListener.responseReceived(ok, url, null, message);
                                }
                            } catch (Exception ex) {
                                if (responseListener != null) {
                                    responseListener.responseReceived(false, url, null, responseError);
                                }
                            }
                        } else {
                            message = "Please try again or contact support@musicapp.example";

                            if (responseListener != null) {
                                responseListener.responseReceived(false, url, null, message);
                            }
                        }
                    }
                }
            };

            // Same header rules as the object callback, applied to the array callback.
            arrayAjaxCallback.header("sr-build", Integer.toString(Util.getAppVersion(context)));
            arrayAjaxCallback.header("sr-platform", "android");

            if (!StringUtil.isNullOrEmpty(UserManager.INSTANCE.getAuth_key(context))) {
                if (UserManager.INSTANCE.getUserId() > 0) {
                    arrayAjaxCallback.header("sr-userid", Integer.toString(UserManager.INSTANCE.getUserId()));
                }

                arrayAjaxCallback.header("sr-ak", UserManager.INSTANCE.getAuth_key(context));
            }
        }

        if (isJsonObject) {
            // POST goes through post() because the JSON body must be sent as a raw entity with a
            // JSON content type.
            if (method.equals("POST")) {
                post(aq, url, params, JSONObject.class, ajaxCallback);
            } else if (method.equals("DELETE")) {
                // DELETE sends no body, so params is ignored for this verb.
                aq.delete(url, JSONObject.class, ajaxCallback);
            } else {
                // Fallback GET for any other method string; AQuery's ajax with a URL and type
                // performs a GET.
                aq.ajax(url, JSONObject.class, ajaxCallback);
            }
        } else {
            if (method.equals("POST")) {
                post(aq, url, params, JSONArray.class, arrayAjaxCallback);
            } else if (method.equals("DELETE")) {
                aq.delete(url, JSONArray.class, arrayAjaxCallback);
            } else {
                aq.ajax(url, JSONArray.class, arrayAjaxCallback);
            }
        }

        return aq;
    }

    /**
     * AQuery 0.25.9 has no post(url, JSONObject, type, callback): the JSON goes as the POST entity,
     * the way its put(url, contentHeader, entity, type, callback) sends one.
     */
    private static <K> void post(AQuery aq, String url, JSONObject params, Class<K> type, AjaxCallback<K> callback) {
        // A value stored under AQuery's POST_ENTITY key is sent as the request body as-is instead
        // of being form-encoded. params must be non-null, because toString is called on it.
        Map<String, Object> entity = new HashMap<String, Object>();
        // The bytes are encoded as UTF-8 explicitly, so non-ASCII text in names or titles is sent
        // in the encoding the JSON content type expects.
        entity.put(Constants.POST_ENTITY, new ByteArrayEntity(params.toString().getBytes(Charsets.UTF_8)));
        // url, type, method and Content-Type are chained onto the same callback that already holds
        // the auth headers, so the request goes out with all of them together.
        aq.ajax(callback.url(url).type(type).method(Constants.METHOD_POST).header("Content-Type", "application/json").params(entity));
    }

    public AQuery getAppInfo(Context context, final ResponseListener responseListener) {
        String url;
        JSONObject params = null;

        // App info is fetched with a GET and arrives as a JSON object.
        url = SuurApi.getAppInfoUrl(context);

        return makeApiCall(context, url, params, "GET", responseListener);
    }

    public AQuery getExploreData(Context context, final ResponseListener responseListener) {
        String url;
        JSONObject params = null;

        url = SuurApi.getExploreUrl(context);

        // The explore endpoint is read as an array, so listeners find its items under "array".
        return makeApiCall(context, url, params, "GET", responseListener, false);
    }

    public AQuery getSongWithId(Context context, long songId, final ResponseListener responseListener) {
        String url;
        JSONObject params = null;

        url = SuurApi.getSongUrl(context, songId);

        // Object response; songId goes into the URL built by SuurApi.
        return makeApiCall(context, url, params, "GET", responseListener);
    }

    public AQuery getRadioSong(Context context, long songId, final ResponseListener responseListener) {
        String url;
        JSONObject params = null;

        // Same pattern as getSongWithId, using the radio-song URL.
        url = SuurApi.getRadioSong(context, songId);

        return makeApiCall(context, url, params, "GET", responseListener);
    }

    public AQuery loginWithEmailPassword(Context context, String emailOrUser, String password, String facebookId, String facebookToken, final ResponseListener responseListener) {
        String url;
        JSONObject params = new JSONObject();

        try {
            // Null arguments are left out of the body, so either a username-or-email and password
            // pair or a Facebook id and token pair can be sent with the same call.
            if (emailOrUser != null) params.put("usernameOrEmail", emailOrUser);
            if (password != null) params.put("password", password);
            if (facebookId != null) params.put("facebookId", facebookId);
            if (facebookToken != null) params.put("facebookOAuthToken", facebookToken);
        } catch (JSONException ignored) {
        }

        // Login is a POST with an object response; the server's error message reaches the listener
        // through the error-body path in makeApiCall.
        url = SuurApi.getLoginUrl(context);

        return makeApiCall(context, url, params, "POST", responseListener);
    }

    public AQuery registerUser(Context context, String email, String password, String name, String facebookId, String facebookToken, final ResponseListener responseListener) {
        String url;
        JSONObject params = new JSONObject();

        try {
            // As with login, only non-null fields are added to the body, so either email and
            // password or Facebook credentials can be sent.
            if (email != null) params.put("email", email);
            if (password != null) params.put("password", password);
            if (name != null) params.put("name", name);
            if (facebookId != null) params.put("facebookId", facebookId);
            if (facebookToken != null) params.put("facebookOAuthToken", facebookToken);
        } catch (JSONException ignored) {
        }

        url = SuurApi.getRegisterUrl(context);

        return makeApiCall(context, url, params, "POST", responseListener);
    }


    public AQuery search(Context context, final ResponseListener responseListener, String term, String pageToken) {
        String url;
        JSONObject params = null;

        // pageToken is handed to SuurApi with the term for paging, and results come back as an
        // array under "array".
        url = SuurApi.getSearchResults(context, term, pageToken);

        return makeApiCall(context, url, params, "GET", responseListener, false);
    }

    public AQuery searchSuggestions(Context context, final ResponseListener responseListener, String term) {
        String url;
        JSONObject params = null;

        // Suggestions for a partial term are also read as an array.
        url = SuurApi.getSearchSuggestions(context, term);

        return makeApiCall(context, url, params, "GET", responseListener, false);
    }

    public AQuery getRelatedItems(Context context, long songID, final ResponseListener responseListener) {
        String url;
        JSONObject params = null;

        // Related songs come back as an array keyed by the song id.
        url = SuurApi.getRelatedSongUrl(context, songID);

        return makeApiCall(context, url, params, "GET", responseListener, false);
    }

    public AQuery getAlternativeSong(Context context, Song song, final ResponseListener responseListener) {
        String url;
        JSONObject params = null;

        AQuery getQuery = null;

        url = SuurApi.getAlternativeSongUrl(context, song);

        // When SuurApi gives no URL for this song, the listener is called at once on the calling
        // thread with a failure and a null url, and the method returns null instead of an AQuery.
        if (url == null) {
            if (responseListener != null) {
                responseListener.responseReceived(false, null, null, "Song information missing.");
            }
        } else {
            getQuery = makeApiCall(context, url, params, "GET", responseListener);
        }

        return getQuery;
    }

    public AQuery getUserPLaylists(Context context, final ResponseListener responseListener) {
        String url = null;
        JSONObject params = null;

        AQuery getQuery = null;

        url = SuurApi.getUserPlaylistsUrl(context);

        // The user's playlists are returned as an array.
        getQuery = makeApiCall(context, url, params, "GET", responseListener, false);

        return getQuery;
    }

    public AQuery getUserPLaylistSongs(Context context, int playlistId, final ResponseListener responseListener) {
        JSONObject params = null;
        AQuery getQuery;

        // The per-playlist URL serves reads here and also deletes and updates in the methods
        // below.
        String url = SuurApi.getUserPlaylistSongsUrl(context, playlistId);

        getQuery = makeApiCall(context, url, params, "GET", responseListener, false);

        return getQuery;
    }

    public AQuery getAttributions(Context context, ResponseListener responseListener) {
        AQuery getQuery;

        // Attributions come back as an array; no body is sent.
        String url = SuurApi.getAttributions(context);

        getQuery = makeApiCall(context, url, null, "GET", responseListener, false);

        return getQuery;
    }

    public AQuery deletePlaylist(Context context, int playlistId, final ResponseListener responseListener) {
        String url;
        JSONObject params = null;
        AQuery deleteQuery;

        // The whole playlist is deleted by sending DELETE to the same per-playlist URL used to
        // read its songs.
        url = SuurApi.getUserPlaylistSongsUrl(context, playlistId);

        deleteQuery = makeApiCall(context, url, params, "DELETE", responseListener, false);

        return deleteQuery;
    }

    /**
     * Object response, looked up by numeric id; the String overload below also passes a share
     * token.
     */
    public AQuery getUserPlaylistInfo(Context context, int userPlaylistId, final ResponseListener responseListener) {
        String url = null;
        JSONObject params = null;

        AQuery getQuery = null;

        url = SuurApi.getUserPlaylistInfoUrl(context, userPlaylistId);

        getQuery = makeApiCall(context, url, params, "GET", responseListener);

        return getQuery;
    }

    public AQuery getMovieInfo(Context context, String movieId, final ResponseListener responseListener) {
        String url = null;
        JSONObject params = null;

        AQuery getQuery = null;

        url = SuurApi.getMovieUrl(context, movieId);

        getQuery = makeApiCall(context, url, params, "GET", responseListener);

        return getQuery;
    }

    public AQuery getPlaylistInfo(Context context, String playlistId, final ResponseListener responseListener) {
        String url = null;
        JSONObject params = null;

        AQuery getQuery = null;

        url = SuurApi.getPlaylistUrl(context, playlistId);

        getQuery = makeApiCall(context, url, params, "GET", responseListener);

        return getQuery;
    }

    public AQuery getUserPlaylistInfo(Context context, String userPlaylistId, String shareToken, final ResponseListener responseListener) {
        String url = null;
        JSONObject params = null;

        AQuery getQuery = null;

        // The share token goes into the URL along with the id, so a shared playlist can be fetched
        // by its token.
        url = SuurApi.getUserPlaylistUrl(context, userPlaylistId, shareToken);

        getQuery = makeApiCall(context, url, params, "GET", responseListener);

        return getQuery;
    }

    public AQuery saveUserPlaylist(Context context, Playlist userPlaylist, final ResponseListener responseListener) {
        String url = null;
        JSONObject params = null;

        AQuery getQuery = null;
        // The body is whatever getParamsToSave builds from the playlist; it is POSTed to one of
        // two URLs chosen below.
        params = userPlaylist.getParamsToSave();

        // A playlist with an empty updated date is treated as new and POSTed to the collection
        // URL. One that has a date is POSTed to its own URL as an update.
        if (StringUtil.isNullOrEmpty(userPlaylist.getUpdatedDate())) {
            url = SuurApi.getUserPlaylistsUrl(context);
        } else {
            // update playlist
            url = SuurApi.getUserPlaylistSongsUrl(context, userPlaylist.id);
        }

        getQuery = makeApiCall(context, url, params, "POST", responseListener);
        return getQuery;
    }

    public AQuery saveSongToPlaylist(Context context, Song song, Playlist userPlaylist, final ResponseListener responseListener) {
        String url = null;
        JSONObject params = null;

        AQuery postQuery = null;
        // Only the given song's parameters are built and POSTed to the playlist's own URL.
        params = userPlaylist.getParamsToSave(song);

        url = SuurApi.getUserPlaylistSongsUrl(context, userPlaylist.id);

        postQuery = makeApiCall(context, url, params, "POST", responseListener);
        return postQuery;
    }

    public AQuery songPlayed(Context context, Song song, String state, boolean isVideo, ResponseListener responseListener) {
        AQuery postQuery;

        String url = SuurApi.getListenUrl(context, song.getID());
        JSONObject params = new JSONObject();

        try {
            // type is sent only for a non-empty state, while mediaType is always sent as "video"
            // or "audio" depending on isVideo.
            if (!StringUtil.isNullOrEmpty(state))
                params.put("type", state);
            params.put("mediaType", isVideo ? "video" : "audio");

        } catch (JSONException ignored) {
        }

        postQuery = makeApiCall(context, url, params, "POST", responseListener);
        return postQuery;
    }

    public AQuery deviceRegistration(Context context, String pushToken, ResponseListener responseListener) {
        AQuery postQuery;

        String url = SuurApi.getDeviceRegisterUrl(context);
        JSONObject params = new JSONObject();

        try {
            if (!StringUtil.isNullOrEmpty(pushToken))
                params.put("pushToken", pushToken);

            // deviceId is read through the static main activity, so
            // MainTabbedActivity.mainActivity must be set before this is called.
            params.put("deviceId", MainTabbedActivity.mainActivity.getDeviceId(context));
        } catch (JSONException ignored) {
        }

        postQuery = makeApiCall(context, url, params, "POST", responseListener);
        return postQuery;
    }

    public AQuery songNotFound(Context context, Song song, ResponseListener responseListener) {
        AQuery postQuery = null;

        // Nothing is sent and null is returned when the song or either of its ids is missing. The
        // listener is not called in that case.
        if ((song == null) || StringUtil.isNullOrEmpty(song.getID()) || StringUtil.isNullOrEmpty(song.getTrackSourceId())) {
            return postQuery;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("sourceId", song.getTrackSourceId());
        } catch (JSONException ignored) {
        }

        // The song id goes into the URL, and the track source id travels in the body as sourceId.
        String url = SuurApi.markSongNotFound(context, song.getID());
        postQuery = makeApiCall(context, url, params, "POST", responseListener);

        return postQuery;
    }

}
