/*
 * Keeps the explore groups in a list that outlives the fragment's view and hands it to
 * ExploreAdapter. A refresh clears and refills that list in place and then calls
 * exploreGroupsUpdated. The first view made while the list is empty triggers the load. Later views
 * show the groups already held without a new request. didEnterForeground is public, so other code
 * can reload the groups too.
 */
package com.brirelix.suur.Fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Adapters.ExploreAdapter;
import com.brirelix.suur.Managers.ApiManager;
import com.brirelix.suur.Models.ExploreGroup;
import com.brirelix.suur.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Explore tab: one row per explore group from the API, each with its items.
 */
public class ExploreFragment extends Fragment {
    private static String TAG = ExploreFragment.class.getSimpleName();

    private ArrayList<ExploreGroup> exploreGroups = new ArrayList<ExploreGroup>();
    private ExploreAdapter exploreAdt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_explore, container, false);
        exploreAdt = new ExploreAdapter(getActivity(), exploreGroups);
        listView.setAdapter(exploreAdt);

        // An empty list means nothing was loaded yet, or the last response held no groups, so it
        // asks again. Otherwise the held groups show at once.
        if (exploreGroups.isEmpty()) {
            didEnterForeground();
        }
        return listView;
    }

    /**
     * Reloads the groups; the view, if it already exists, shows them when they arrive.
     */
    public void didEnterForeground() {
        ApiManager.getSharedManager().getExploreData(MainTabbedActivity.mainActivity, new ApiManager.ResponseListener() {
            @Override
            public void responseReceived(Boolean success, String url, JSONObject json, String error) {
                // Anything other than a successful JSON object with an "array" key leaves the
                // current groups untouched.
                if (success && json != null && json.has("array")) {
                    try {
                        JSONArray groups = json.getJSONArray("array");
                        // The clear happens before parsing. A JSONException on a later group
                        // therefore leaves the list partly refilled and skips the adapter notice.
                        exploreGroups.clear();
                        for (int i = 0; i < groups.length(); i++) {
                            exploreGroups.add(new ExploreGroup(groups.getJSONObject(i)));
                        }
                        // exploreAdt is null when the response arrives before any view was made;
                        // the groups then show when onCreateView builds the adapter.
                        if (exploreAdt != null) {
                            exploreAdt.exploreGroupsUpdated();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Couldn't parse explore response", e);
                    }
                }
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
