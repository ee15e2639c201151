/*
 * Tests ApiManager.makeApiCall against a local HttpServer that serves fixed status codes and
 * bodies, and checks SuurApi's url builders against expected strings. call blocks through
 * Host.waitFor until the listener has run, so each request finishes before its assertions. The
 * cases spell out the rules. A body with an error field fails even with status 200. A 409 body's
 * message becomes the error, and its ok field of true makes the call a success. Plain text becomes
 * the error. A top-level array is wrapped under "array". An unreachable server fails with the
 * fixed fallback text.
 */
package com.brirelix.suur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Managers.SuurApi;
import com.brirelix.suur.Models.Song;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApiRulesTest extends SuurTestCase {
    /**
     * The fallback error text expected when the server gives no usable message.
     */
    private static final String NO_TEXT = "Please try again or contact support@musicapp.example";

    /** What ApiManager's listener got: success, the JSON and the error text. */
    private static Object[] call(String url, boolean object) {
        // answer[0] stays null until the listener stores success, which is what the wait below
        // checks.
        Object[] answer = new Object[3];
        ApiManager.getSharedManager().makeApiCall(RuntimeEnvironment.getApplication(), url, null, "GET",
                (success, u, json, error) -> {
                    answer[0] = success;
                    answer[1] = json;
                    answer[2] = error;
                }, object);
        Host.waitFor(() -> answer[0] != null);
        return answer;
    }

    @Test
    public void answersBecomeSuccessOrTheServersMessage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[][] answers = {{"/error-field", "200", "{\"error\": \"bad\", \"x\": 1}"}, {"/refused", "409", "{\"ok\": false, \"message\": \"Taken\"}"},
                {"/ok-refusal", "409", "{\"ok\": true, \"message\": \"Done\"}"}, {"/text", "500", "oops"}, {"/empty", "200", "[]"}};
        for (String[] answer : answers) {
            // Each path answers with its own status and body. The length sent is the UTF-8 byte
            // count of the body.
            http.createContext(answer[0], exchange -> {
                byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(answer[1]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            Object[] errorField = call(base + "/error-field", true);
            assertEquals(false, errorField[0]);
            assertEquals(1, ((JSONObject) errorField[1]).getInt("x"));
            // The body's own error text is not passed on; the fallback text is, while the JSON
            // itself is still delivered.
            assertEquals(NO_TEXT, errorField[2]);

            Object[] refused = call(base + "/refused", true);
            assertEquals(false, refused[0]);
            assertEquals("Taken", refused[2]);
            Object[] okRefusal = call(base + "/ok-refusal", false);
            assertEquals(true, okRefusal[0]);   // the body's own "ok" decides
            assertEquals("Done", okRefusal[2]);
            Object[] text = call(base + "/text", true);
            assertEquals(false, text[0]);
            assertEquals("oops", text[2]);

            Object[] empty = call(base + "/empty", false);
            assertEquals(true, empty[0]);
            // The empty array body arrives wrapped in an object under the key "array".
            assertEquals(0, ((JSONObject) empty[1]).getJSONArray("array").length());
        } finally {
            http.stop(0);
        }
        // After stop nothing listens on that port, so this call exercises a failed connection.
        Object[] unreachable = call(base + "/gone", true);
        assertEquals(false, unreachable[0]);
        assertEquals(NO_TEXT, unreachable[2]);
    }

    @Test
    public void urlsEncodeTermsAndNeedBothIdsForAnotherVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = SuurApi.getBase(context);
        // Terms are form-encoded, so a space becomes + and & becomes %26. That keeps "a b&c" as
        // one path segment.
        assertEquals(base + "search/a+b%26c/2", SuurApi.getSearchResults(context, "a b&c", "2"));
        assertEquals(base + "search/turn+the+page/1", SuurApi.getSearchResults(context, "turn the page", "1"));
        // Non-ASCII letters are percent-encoded as their UTF-8 bytes.
        assertEquals(base + "search/suggestion/%C3%A9t%C3%A9", SuurApi.getSearchSuggestions(context, "été"));
        assertEquals(base + "user/playlist/shared/info/5?share_token=t0k", SuurApi.getUserPlaylistUrl(context, "5", "t0k"));
        assertEquals(base + "s/oauth/email/forgotPassword?email=me%40musicapp.example",
                SuurApi.getResetPasswordUrl(context, "me@musicapp.example", null));

        Song song = new Song(new JSONObject("{'id': 7}"));
        // A song built only from an id gets no alternative url. Both ids are needed: 7 and 9007
        // give .../version/7/9007.
        assertNull(SuurApi.getAlternativeSongUrl(context, song));
        song.setTrackSourceId(9007);
        assertEquals(base + "soundcloud/version/7/9007", SuurApi.getAlternativeSongUrl(context, song));
        // A song built from zero and empty values also gets no alternative url.
        assertNull(SuurApi.getAlternativeSongUrl(context, new Song(0, "", "", "")));
    }
}
