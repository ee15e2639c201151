package com.brirelix.suur.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.Models.ExploreGroup;
import com.brirelix.suur.R;
import com.brirelix.suur.RecyclerViewHolder;

//This is the subclass of our RecyclerView.Adapter
public class CustomRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private ExploreGroup exploreGroup;

    public void updateList(ExploreGroup exploreGroup){
        this.exploreGroup = exploreGroup;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // exploreGroup stays null until updateList is called, so the count must not be asked for
        // before that.
        return(exploreGroup.exploreItems.size());
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.explore_item, viewGroup, false);
        return new RecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder viewHolder, final int position) {

        //Setting playlist name for the selected item
        viewHolder.title.setText(exploreGroup.exploreItems.get(position).playlistName);

        //Asynchronously load image; AQuery tags the view with the url, so a recycled row cannot
        // receive an image meant for an earlier item (ajaxCancel would stop every request of the app)
        AQuery aq = new AQuery(MainTabbedActivity.mainActivity);
        aq.id(viewHolder.icon).image(exploreGroup.exploreItems.get(position).imageUrl());

        // Radio groups get a dimmed icon with a play overlay; both branches set alpha and
        // visibility because holders are reused.
        if(exploreGroup.exploreGroupType.equals("radio")) {
            // Alpha is on a 0 to 255 scale, so 175 leaves the icon about 69 percent opaque.
            viewHolder.icon.setAlpha(175);
            viewHolder.playIcon.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.icon.setAlpha(255);
            viewHolder.playIcon.setVisibility(View.INVISIBLE);
        }
        viewHolder.setClickListener(new RecyclerViewHolder.ClickListener() {
               @Override
                public void onClick(View v, int pos, boolean isLongClick) {

                   // Long clicks are ignored; the click uses the captured position, not pos.
                   if(!isLongClick)
                       MainTabbedActivity.mainActivity.exploreItemClicked(exploreGroup.exploreItems.get(position), exploreGroup.exploreGroupType);
                }
        });
    }
}
