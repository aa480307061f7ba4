/*
 * PlayerActivity fills the list through setItems, which replaces the whole list and redraws every
 * row. Each row is a single TextView whose listeners are set again on every bind, so they point at
 * the item now at that position. A tap calls the activity's download and a long press calls its
 * showTrackInfo.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks' titles: a tap downloads and plays a track, a long press shows its info.
 */
class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    private final PlayerActivity player;
    /**
     * Starts empty so that getItemCount is 0 before a playlist arrives; setItems keeps the
     * caller's list without copying it.
     */
    private List<AudioItem> items = new ArrayList<>();

    TrackAdapter(PlayerActivity player) {
        this.player = player;
    }

    void setItems(List<AudioItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The track layout's root must be a TextView, because it is cast to one directly.
        return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = items.get(position);
        holder.title.setText(item.title);
        holder.title.setOnClickListener(view -> player.download(item));
        holder.title.setOnLongClickListener(view -> {
            player.showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
