/*
 * Shows channels in a grid and lets a remote or a touch screen open, favourite or drop them. Cells
 * are drawn from filteredChannels, which the text filter and updateChannels replace, while
 * channels stays the unfiltered source for searching and position lookup. Key events arrive
 * through a listener set on the RecyclerView in onAttachedToRecyclerView. Arrows move
 * selectedPosition by one cell or one grid row, and Enter either opens the channel through the
 * select listener or, after a long press, goes through removeAt to the remove listener. Clicks and
 * long clicks on a card take the same paths through the holder.
 */
package com.midalia.tv;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> implements Filterable {

    /**
     * selectedPosition is -1 while nothing is highlighted. pressCount counts Enter or centre
     * key-downs since the last key-up, so it grows past one when the key is held and repeats.
     */
    private int selectedPosition = -1, pressCount = 0;
    /**
     * Chooses between the full playlist, where removal only flips the favourite flag, and a
     * favourites-only list, where removal drops the item.
     */
    private boolean isAll;
    private Context context;
    private int logoSize;
    private Resources resources;
    private ArrayList<Channel> filteredChannels, channels;
    /**
     * Maps a channel name to the position reported to the select listener; it is read only when
     * isAll is set.
     */
    private HashMap<String, Integer> playlistPositions;
    private ChannelSelectListener selectListener;
    private ChannelRemoveListener removeListener;

    public ChannelAdapter(Context context, boolean isAll, ArrayList<Channel> channels, HashMap<String, Integer> playlistPositions) {
        this.context = context;
        this.isAll = isAll;
        this.playlistPositions = playlistPositions;
        resources = this.context.getResources();
        // Square size in pixels that each logo is resized to in bindHolder.
        logoSize = (int) resources.getDimension(R.dimen.width);

        // When isAll is false, only channels flagged favorite are kept, copied into a new
        // list sorted by name. When it is true, the caller's list is shared, so changes made here
        // are visible to the caller.
        if (!isAll) {
            this.channels = new ArrayList<>();
            for (int i = 0; i <= channels.size() - 1; i++) {
                if (channels.get(i).isFavorite()) this.channels.add(channels.get(i));
            }
            Collections.sort(this.channels);
            this.filteredChannels = this.channels;
        } else {
            this.channels = channels;
            this.filteredChannels = this.channels;
        }
    }

    /**
     * Returns the first channel in the unfiltered list whose name matches, ignoring case; a name
     * with no match yields 0.
     */
    private int findPosition(String channelName) {
        for (int i = 0; i <= channels.size() - 1; i++) {
            if (channels.get(i).getName().equalsIgnoreCase(channelName)) return i;
        }
        return 0;
    }

    /**
     * From no selection, any first move lands on item 0 whatever the direction. A step past the
     * end clamps to the last item, while a step before the start is refused and returns false, so
     * the key is not consumed. Example: with 10 items, 4 columns and item 8 selected, down gives
     * 12, which is clamped to 9; up from item 2 gives -2 and nothing moves. An empty list always
     * returns false.
     */
    private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int diff) {
        int count = getItemCount(), newPos;
        if (selectedPosition == -1) newPos = selectedPosition + 1;
        else newPos = selectedPosition + diff;
        if (newPos >= count) newPos = count - 1;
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
     * With isAll the item stays and only its favourite flag flips. Otherwise it leaves the
     * shown list. removePos is looked up before the removal, while indexes still match. channels
     * loses the item too only when it is a separate, longer list; when both fields hold the same
     * list, the first remove has already taken it out.
     */
    private void removeAt(int position) {
        Channel item = filteredChannels.get(position);
        if (isAll) {
            item.setFavorite(!item.isFavorite());
        } else {
            int removePos = findPosition(item.getName());
            filteredChannels.remove(position);
            if (channels.size() > getItemCount()) channels.remove(removePos);
            // The selection stays on its channel, or on the new last one when it was the last.
            if (selectedPosition > position || selectedPosition == getItemCount()) selectedPosition--;
        }
        // When a single item is left, it becomes the selection.
        if (getItemCount() == 1) selectedPosition = 0;
        // The name is reported in both modes, so removeListener must be set before any removal can
        // happen.
        removeListener.onRemove(item.getName());
    }

    @Override
    public int getItemCount() {
        return filteredChannels.size();
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // setOnKeyListener replaces any listener already on the RecyclerView, so the adapter
        // attached last drives its keys.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is acted on at key-up, not key-down, so the count of repeated key-downs is
                // known and a hold can be told apart from a tap.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
                            // A long press (repeated key-down events) removes the channel instead of opening it
                            if (pressCount > 1) {
                                if (selectedPosition < getItemCount()) removeAt(selectedPosition);
                            } else {
                                Channel channel = filteredChannels.get(selectedPosition);
                                // With isAll the position comes from playlistPositions by
                                // name; otherwise it is the channel's index in the unfiltered
                                // list.
                                selectListener.onSelect(isAll ? playlistPositions.get(channel.getName()) : findPosition(channel.getName()));
                            }
                        }
                        // Reset after every Enter release, even when nothing is selected, so the
                        // next press counts from zero.
                        pressCount = 0;
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // The layout manager must be a GridLayoutManager. Its span count is the number
                    // of columns, so up and down step one full row.
                    int column = ((GridLayoutManager) layoutManager).getSpanCount();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return moveSelection(layoutManager, column);
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                        return moveSelection(layoutManager, -column);
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                        return moveSelection(layoutManager, -1);
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                        return moveSelection(layoutManager, 1);
                    else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                        pressCount++;
                }
                // Enter key-downs are counted but not consumed, and other keys pass on to default
                // handling.
                return false;
            }
        });
    }

    public void setSelectListener(ChannelSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setRemoveListener(ChannelRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    /**
     * The logo is loaded through the shared Picasso instance with a loading placeholder, and the
     * favourite marker is shown only for favourites. The selected position gets the highlight
     * colours on card, name and separator. Other cells are reset to the plain colours, which
     * matters because holders are recycled.
     */
    public void bindHolder(ChannelHolder holder, int position) {
        Channel item = filteredChannels.get(position);

        ImageLoader.getInstance(context).load(item.getLogoUrl()).resize(logoSize, logoSize).placeholder(R.drawable.loading).into(holder.logo);
        holder.favorite.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
        holder.name.setText(item.getName());
        ((CardView) holder.itemView).setCardBackgroundColor(selectedPosition == position ? 0xFF3AB5E7 : 0xFFFFFFFF);
        holder.name.setTextColor(selectedPosition == position ? 0xFFFFFFFF : 0xFF000000);
        holder.separator.setBackgroundColor(selectedPosition == position ? 0xFFFFFFFF : 0xFFE6E6E6);
    }

    /**
     * The root of channels_item is cast to CardView in bindHolder, so it has to be one.
     */
    public ChannelHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_item, parent, false);
        return new ChannelHolder(view);
    }

    /**
     * channels is replaced outright. With isAll, the favourite flags on shown items are
     * refreshed from favoriteItems, or left as they are when it is empty. Otherwise the shown list
     * narrows to names present in favoriteItems, and an empty map clears it. No change is notified
     * here.
     */
    public void updateChannels(ArrayList<Channel> tvChannels, HashMap<String, String> favoriteItems) {
        channels = tvChannels;
        if (isAll) {
            if (favoriteItems.size() != 0) {
                for (Channel item : filteredChannels)
                    item.setFavorite(favoriteItems.containsKey(item.getName()));
            }
        } else {
            if (favoriteItems.size() == 0) {
                filteredChannels.clear();
            } else {
                ArrayList<Channel> list = new ArrayList<>();
                // Keeps the shown order and matches names exactly, case included, unlike
                // findPosition.
                for (Channel item : filteredChannels)
                    if (favoriteItems.containsKey(item.getName())) list.add(item);
                filteredChannels = list;
            }
        }
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // This runs off the main thread, so the shown list and the selection change only
                // in publishResults.
                String charString = charSequence.toString();
                ArrayList<Channel> filteredList;
                if (charString.isEmpty()) {
                    // An empty query shows channels itself rather than a new list, so the shown
                    // list and the source become one object again. A removal in favourites mode
                    // then takes the item out of both at once.
                    filteredList = channels;
                } else {
                    filteredList = new ArrayList<>();
                    for (Channel row : channels) {
                        // Substring match made case-insensitive by lower-casing both sides; for
                        // example "news" matches "World News 24".
                        if (row.getName().toLowerCase().contains(charString.toLowerCase()) || row.getName().contains(charSequence))
                            filteredList.add(row);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An old index would point at a different channel in the new list, so the
                // highlight is cleared.
                selectedPosition = -1;
                filteredChannels = (ArrayList<Channel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface ChannelRemoveListener {
        void onRemove(String name);
    }

    /**
     * Receives either a playlistPositions value or an index in the unfiltered list, depending on
     * isAll.
     */
    public interface ChannelSelectListener {
        void onSelect(int channelPos);
    }

    public class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView logo, favorite;
        public TextView name;
        public View separator;

        private ChannelHolder(View v) {
            super(v);
            logo = v.findViewById(R.id.logo);
            favorite = v.findViewById(R.id.favorite);
            name = v.findViewById(R.id.name);
            separator = v.findViewById(R.id.separator);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The previously selected cell is repainted, the selection moves to the tapped card,
            // the listener is told, and the new cell is repainted last.
            notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            Channel channel = filteredChannels.get(selectedPosition);
            selectListener.onSelect(isAll ? playlistPositions.get(channel.getName()) : findPosition(channel.getName()));
            notifyItemChanged(selectedPosition);
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press on a card takes the same path as a held Enter key.
            removeAt(getAdapterPosition());
            return true;
        }
    }
}
