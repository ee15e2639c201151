package com.brirelix.suur.Adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Models.ExploreGroup;
import com.brirelix.suur.R;

import java.util.ArrayList;

/**
 * Each row is a titled horizontal RecyclerView that shows the items of one explore group.
 */
public class ExploreAdapter extends BaseAdapter {
    //explore group list and layout
    private ArrayList<ExploreGroup> exploreGroups;
    private LayoutInflater songInf;
    public boolean currentQueue;

    public ExploreAdapter(Context c, ArrayList<ExploreGroup> exploreGroups){
        this.exploreGroups = exploreGroups;
        songInf = LayoutInflater.from(c);
    }

    /**
     * @return number of explore groups
     */
    @Override
    public int getCount() {
        return exploreGroups.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Gets the view of an explore group and initializes the item
     * @param position position in the list of explore groups
     * @param convertView reference to view
     * @param parent parent of items
     * @return view of an explore group and initializes the item
     */
    public View getView(int position, View convertView, ViewGroup parent){
        //map to explore group layout
        RelativeLayout exploreGroupLay = (RelativeLayout)songInf.inflate
                (R.layout.explore_group, parent, false);
        RecyclerView recyclerView = (RecyclerView)exploreGroupLay.findViewById(R.id.recycler);
        TextView textView = (TextView) exploreGroupLay.findViewById(R.id.title);
        //get the recycler view adapter
        CustomRecyclerAdapter mAdapter = (CustomRecyclerAdapter) recyclerView.getAdapter();
        // The group layout is inflated fresh on every call, so this branch runs every time and
        // each row gets its own adapter and layout manager.
        if(mAdapter == null) {
            //use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            //use a horizontal linear layout manager
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MainTabbedActivity.mainActivity, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new CustomRecyclerAdapter();
            recyclerView.setAdapter(mAdapter);
        }
        //get explore group using position
        ExploreGroup exploreGroup = exploreGroups.get(position);
        //update recycler view
        mAdapter.updateList(exploreGroup);
        //set title string
        textView.setText(exploreGroup.exploreGroupName);
        return exploreGroupLay;
    }

    public void updateExploreGroups(ArrayList<ExploreGroup> updatedExploreGroups) {
        // Replaces the list reference; exploreGroupsUpdated is for changes made in place to the
        // current list.
        exploreGroups = updatedExploreGroups;
        this.notifyDataSetChanged();
    }

    public void exploreGroupsUpdated() {
        notifyDataSetChanged();
    }
}
