/*
 * Feeds a suggestion list from a JSON array of objects, showing a header row above the suggestions
 * whenever there are any. Typing drives textUpdated, which cancels the pending request and either
 * empties the list or asks ApiManager for suggestions; the callback swaps in the returned "array"
 * and refreshes. Row 0 is the header and row i shows suggestions[i-1]; objectAtIndex takes that
 * same zero-based suggestion index, which is what each suggestion row carries as its tag.
 */
package com.brirelix.suur.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.R;
import com.brirelix.suur.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {
    private static String TAG = SearchAdapter.class.getSimpleName();

    //suggestion list and layout
    private JSONArray suggestions = new JSONArray();
    private LayoutInflater songInf;
    private Filter filter;
    private AQuery searchQuery;

    public SearchAdapter(Context c){
        songInf=LayoutInflater.from(c);
    }

    //suggestions plus a header row, or nothing when there are no suggestions
    public int getCount(){
        // With 3 suggestions this returns 4 rows (header plus three); with none it returns 0, so
        // no lone header appears.
        return suggestions.length()==0?0:suggestions.length()+1;
    }
    public Object getItem(int arg0) {return null;}
    public long getItemId(int arg0) {return 0;}

    //map to header or search item layout
    public View getView(int i, View view, ViewGroup viewGroup){
        RelativeLayout songLay;
        if (i == 0) { //header
            songLay = (RelativeLayout)songInf.inflate
                    (R.layout.suggestions_header, viewGroup, false);
        }
        else { //suggestion
            songLay = (RelativeLayout) songInf.inflate
                    (R.layout.search_item, viewGroup, false);
            TextView songView = (TextView) songLay.findViewById(R.id.search_name);
            //get suggestion using position
            if (suggestions.length() > i-1) {
                try {
                    // Suggestion rows start at 1 below the header, so row 1 reads suggestion 0.
                    JSONObject currObject = suggestions.getJSONObject(i - 1);

                    //set name string
                    songView.setText(currObject.getString("name"));
                }
                catch (JSONException e){
                    // A non-object entry or a missing "name" leaves the row text as the layout
                    // sets it instead of failing the whole row.
                    Log.d(TAG, "Json exception");
                }
            }
            //set position as tag
            songLay.setTag(i-1);
        }
        return songLay;
    }

    public void updateSongsList(JSONArray jsonArray) {
        suggestions = jsonArray;
        this.notifyDataSetChanged();
    }

    public void songAdded() {
        notifyDataSetChanged();
    }

    public void textUpdated(String text) {
        // Drops the previous request before starting another, so only the newest query is tracked
        // in searchQuery.
        if (searchQuery != null) {
            searchQuery.ajaxCancel();
            searchQuery = null;
        }
        if (StringUtil.isNullOrEmpty(text)) {
            textCleared();
        }
        else {
            searchQuery = ApiManager.getSharedManager().searchSuggestions(MainTabbedActivity.mainActivity, new ApiManager.ResponseListener() {
                @Override
                public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                    // A null json leaves the suggestions currently shown unchanged.
                    if (json != null) {
                        try {
                            updateSongsList(json.getJSONArray("array"));
                        }
                        catch(JSONException jsonException) {
                            Log.e(TAG, "Couldn't parse meeting response", jsonException);
                        }
                    }
                }
            }, text);
        }
    }

    public void textCleared() {
        suggestions = new JSONArray();
        notifyDataSetChanged();
    }

    public JSONObject objectAtIndex(int index) {
        JSONObject song = null;
        // Indices at or past the end, or entries that are not objects, yield null, so callers must
        // check the result.
        if (index < suggestions.length()) {
            try {
                song = suggestions.getJSONObject(index);
            }
            catch (JSONException e) {
                Log.d(TAG, "Json exception");
            }
        }
        return song;
    }
}
