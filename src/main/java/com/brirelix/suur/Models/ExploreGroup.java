/*
 * Builds one named, typed group of explore entries from a JSON object. It copies "type" and "name"
 * and turns each element of the "items" array into an ExploreItem. A key that
 * StringUtil.isNullOrEmpty reports as empty leaves its field null. A JSONException stops parsing
 * and is only printed, so fields already read keep their values.
 */
package com.brirelix.suur.Models;

import com.brirelix.suur.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreGroup
{
    public ArrayList<ExploreItem> exploreItems;
    public String exploreGroupName;
    public String exploreGroupType;

    public ExploreGroup(JSONObject json)
    {
        try
        {
            if(!StringUtil.isNullOrEmpty(json, "type"))
                exploreGroupType = json.getString("type");

            if(!StringUtil.isNullOrEmpty(json, "name"))
                exploreGroupName = json.getString("name");

            if(!StringUtil.isNullOrEmpty(json, "items"))
            {
                JSONArray exploreItemsJson = json.getJSONArray("items");
                // The list is created only when "items" is present, so a group without items has a
                // null list rather than an empty one.
                exploreItems = new ArrayList<>();
                for(int i = 0; i < exploreItemsJson.length(); i++)
                    exploreItems.add(new ExploreItem(exploreItemsJson.getJSONObject(i)));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
