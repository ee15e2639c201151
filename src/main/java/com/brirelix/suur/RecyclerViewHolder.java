/*
 * Each holder finds its item view's title, icon and play icon once in the constructor. It
 * registers itself as that view's click and long-click listener. Both events go to the single
 * ClickListener, with a flag telling them apart. setClickListener must be called before the first
 * click, because the handlers call the listener without a null check.
 */
package com.brirelix.suur;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one explore_item and reports its clicks and long clicks with its position.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public TextView title;
    public ImageView icon;
    public ImageView playIcon;
    private ClickListener clickListener;

    public interface ClickListener {
        void onClick(View v, int position, boolean isLongClick);
    }

    public RecyclerViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.name);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        playIcon = (ImageView) itemView.findViewById(R.id.playIcon);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time, so it stays current after items move. It can be
        // RecyclerView.NO_POSITION while the list is being updated.
        clickListener.onClick(v, getAdapterPosition(), false);
    }

    @Override
    public boolean onLongClick(View v) {
        clickListener.onClick(v, getAdapterPosition(), true);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
