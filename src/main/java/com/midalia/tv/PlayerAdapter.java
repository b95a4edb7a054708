/*
 * Shows channel logos in one row for the player screen, driven by left and right keys, clicks and
 * long presses. selectedPosition is shared by the key handler, the click handler and bindHolder,
 * which highlights the matching card. Each arrow press first calls the refresh listener. Enter or
 * a click reports a position to the select listener, while a held Enter or a long click goes
 * through removeAt, which flips the favourite flag or drops the item and reports to the state
 * listener. The list passed in is used directly, so removals change the caller's list too.
 */
package com.midalia.tv;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerHolder> {

    /**
     * -1 means no card is highlighted; pressCount counts Enter key-downs since the last key-up.
     */
    private int selectedPosition = -1, pressCount = 0;
    private boolean isAll;
    private float cornerRadius;
    private Context context;
    private LayoutInflater inflater;
    private int logoSize;
    private Resources resources;
    private ArrayList<Channel> playerItems;
    private HashMap<String, Integer> playlistPositions;
    private PlayerSelectListener selectListener;
    private PlayerStateListener stateListener;
    private PlayerRefreshListener refreshListener;

    public PlayerAdapter(Context context, boolean isAll, ArrayList<Channel> playerItems, HashMap<String, Integer> playlistPositions, int selectedPosition) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.isAll = isAll;
        this.playerItems = playerItems;
        this.playlistPositions = playlistPositions;
        // Lets the row open with the caller's channel already highlighted.
        this.selectedPosition = selectedPosition;
        resources = this.context.getResources();
        // Logos are resized to this square pixel size, and their corners are rounded with
        // cornerRadius.
        logoSize = (int) resources.getDimension(R.dimen.navimg);
        cornerRadius = resources.getDimension(R.dimen.radius);

    }

    /**
     * Moves are not clamped: a step past either end returns false and leaves the selection as it
     * is. From -1, the first move selects item 0. Example: with 5 items and item 4 selected, right
     * gives 5 and nothing moves.
     */
    private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int diff) {
        // Runs on every arrow press before the bounds check, even when nothing moves, so
        // refreshListener must be set.
        refreshListener.onRefresh();
        int count = getItemCount(), newPos;
        if (selectedPosition == -1) newPos = selectedPosition + 1;
        else newPos = selectedPosition + diff;
        if (newPos >= 0 && newPos < count) {
            notifyItemChanged(selectedPosition);
            selectedPosition = newPos;
            notifyItemChanged(selectedPosition);
            layoutManager.scrollToPosition(selectedPosition);
            return true;
        }
        return false;
    }

    /**
     * With isAll the item stays and only its favourite flag flips; otherwise it is
     * removed. The listener gets the item's playlistPositions entry, or the index it was removed
     * from.
     */
    private void removeAt(int position) {
        Channel item = playerItems.get(position);
        if (isAll) item.setFavorite(!item.isFavorite());
        else {
            playerItems.remove(position);
            // The selection stays on its channel, or on the new last one when it was the last.
            if (selectedPosition > position || selectedPosition == getItemCount()) selectedPosition--;
        }
        // When a single item is left, it becomes the selection.
        if (getItemCount() == 1) selectedPosition = 0;
        stateListener.onUpdate(item.getName(), isAll ? playlistPositions.get(item.getName()) : position);
    }

    @Override
    public int getItemCount() {
        return playerItems.size();
    }

    /**
     * Returns the first item whose name matches, ignoring case; a name with no match yields 0.
     */
    public int findPosition(String channelName) {
        for (int i = 0; i <= playerItems.size() - 1; i++) {
            if (playerItems.get(i).getName().equalsIgnoreCase(channelName)) return i;
        }
        return 0;
    }

    @Override
    public PlayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PlayerHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
                            // A long press (repeated key-down events) removes the channel instead of opening it
                            if (pressCount > 1) {
                                if (selectedPosition < getItemCount()) removeAt(selectedPosition);
                            } else {
                                Channel channel = playerItems.get(selectedPosition);
                                // In favourites mode the lookup searches this same list, so the
                                // reported index is the first item bearing that name.
                                selectListener.onSelect(isAll ? playlistPositions.get(channel.getName()) : findPosition(channel.getName()));
                            }
                        }
                        // Reset after every Enter release, so the next press counts from zero.
                        pressCount = 0;
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // Only left and right are handled; up and down fall through to default
                    // handling.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                        return moveSelection(layoutManager, -1);
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                        return moveSelection(layoutManager, 1);
                    else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        pressCount++;
                }
                return false;
            }
        });
    }

    public void setSelectListener(PlayerSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setStateListener(PlayerStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setRefreshListener(PlayerRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void bindHolder(PlayerHolder holder, int position) {
        Channel item = playerItems.get(position);

        // Each logo is resized, then rounded by RoundedCornersTransform, and shows the loading
        // drawable until it is ready.
        ImageLoader.getInstance(context).load(item.getLogoUrl()).resize(logoSize, logoSize).transform(new RoundedCornersTransform(cornerRadius)).placeholder(R.drawable.loading).into(holder.logo);
        holder.favorite.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
        CardView cardView = (CardView) holder.itemView;
        if (selectedPosition == position) {
            cardView.setCardBackgroundColor(0xFF3AB5E7);
            // The selected logo also gets a translucent tint. Other cards clear the filter,
            // because holders are recycled.
            holder.logo.setColorFilter(0x823AB5E7);
        } else {
            cardView.setCardBackgroundColor(0xFFFFFFFF);
            holder.logo.clearColorFilter();
        }
    }

    public PlayerHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.player_item, parent, false);
        return new PlayerHolder(view);
    }

    /**
     * Sets the highlight without notifying, so the caller must request a redraw for it to show.
     */
    public void setSelected(int position) {
        selectedPosition = position;
    }

    public interface PlayerRefreshListener {
        void onRefresh();
    }

    /**
     * After a removal or favourite flip, receives the name and either a playlistPositions value or
     * the index the item was removed from.
     */
    public interface PlayerStateListener {
        void onUpdate(String name, int position);
    }

    public interface PlayerSelectListener {
        void onSelect(int channelPos);
    }

    public class PlayerHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView logo;
        public ImageView favorite;

        private PlayerHolder(View v) {
            super(v);
            logo = v.findViewById(R.id.logo);
            favorite = v.findViewById(R.id.favorite);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The old card is repainted, the selection moves to the tapped card, the listener is
            // told, and the new card is repainted.
            notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            Channel channel = playerItems.get(selectedPosition);
            // With isAll the playlistPositions entry is sent; otherwise the index found by
            // name.
            selectListener.onSelect(isAll ? playlistPositions.get(channel.getName()) : findPosition(channel.getName()));
            notifyItemChanged(selectedPosition);
        }

        @Override
        public boolean onLongClick(View v) {
            // A long click takes the same path as a held Enter key.
            removeAt(getAdapterPosition());
            return true;
        }
    }
}
