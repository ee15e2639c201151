/*
 * Holds one explore entry: its id, type, name, artwork URL array, trailer link, songs link and
 * multiple-albums flag. It is filled from JSON and carried between Android components as a
 * Parcelable. The JSON constructor reads each key only when present, leaving defaults otherwise.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them. The
 * artwork array travels as its JSON text behind a presence byte, and CREATOR lets the platform
 * rebuild instances from a Parcel.
 */
package com.brirelix.suur.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brirelix.suur.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreItem implements Parcelable
{
    public long playlistID;
    public String playlistType;
    public boolean hasMultipleAlbums;
    public JSONArray playlistImageURLs;
    public String playlistName;
    public String trailerLink;
    public String detailURLString;

    public ExploreItem()
    {

    }

    public ExploreItem(JSONObject json)
    {
        try
        {
            if(!StringUtil.isNullOrEmpty(json, "id"))
                playlistID = json.getLong("id");
            if(!StringUtil.isNullOrEmpty(json, "artworks"))
                playlistImageURLs = json.getJSONArray("artworks");
            if(!StringUtil.isNullOrEmpty(json, "type"))
                playlistType = json.getString("type");
            if(!StringUtil.isNullOrEmpty(json, "name"))
                playlistName = json.getString("name");
            if(!StringUtil.isNullOrEmpty(json, "trailer_youtube_link"))
                trailerLink = json.getString("trailer_youtube_link");
            // The checks run left to right and stop at the first absent level, so each nested
            // getJSONObject call runs only after the outer key passed. The field is set only when
            // links.songs.href exists.
            if(!StringUtil.isNullOrEmpty(json, "links") && !StringUtil.isNullOrEmpty(json.getJSONObject("links"), "songs") && !StringUtil.isNullOrEmpty(json.getJSONObject("links").getJSONObject("songs"), "href"))
                detailURLString = json.getJSONObject("links").getJSONObject("songs").getString("href");
            // When the key is absent the flag keeps the default false.
            if(!StringUtil.isNullOrEmpty(json, "has_multiple_albums"))
                hasMultipleAlbums = json.getBoolean("has_multiple_albums");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first artwork URL. Gives null when there is no artwork array, or when index 0
     * cannot be read as a string, as with an empty array, where the JSONException is printed.
     */
    public String imageUrl()
    {
        String artwork = null;
        if(playlistImageURLs != null)
            try {
                artwork = playlistImageURLs.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return artwork;
    }

    protected ExploreItem(Parcel in)
    {
        playlistID = in.readLong();
        hasMultipleAlbums = in.readByte() != 0;
        playlistName = in.readString();
        playlistType = in.readString();
        try
        {
            // A zero byte means no array. Otherwise the next string is the array's JSON text, as
            // written by writeToParcel. readString runs before parsing, so a parse failure still
            // consumes the string and the later reads stay aligned.
            playlistImageURLs = in.readByte() == 0 ? null : new JSONArray(in.readString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        trailerLink = in.readString();
        detailURLString = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(playlistID);
        dest.writeByte((byte) (hasMultipleAlbums ? 1 : 0));
        dest.writeString(playlistName);
        dest.writeString(playlistType);
        // The presence byte lets the reader tell a null array apart from array text without
        // reading a string that was never written.
        if (playlistImageURLs == null)
            dest.writeByte((byte) (0));
         else
        {
            dest.writeByte((byte) (1));
            dest.writeString(playlistImageURLs.toString());
        }
        dest.writeString(trailerLink);
        dest.writeString(detailURLString);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ExploreItem> CREATOR = new Parcelable.Creator<ExploreItem>()
    {
        @Override
        public ExploreItem createFromParcel(Parcel in) {
            return new ExploreItem(in);
        }

        @Override
        public ExploreItem[] newArray(int size) {
            return new ExploreItem[size];
        }
    };
}
