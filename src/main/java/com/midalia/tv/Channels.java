/*
 * Shows the channel grid that the splash screen opens, using the full list, name-to-position map
 * and favourites it passes in as extras. showList builds a new ChannelAdapter for the full list or
 * the favourites, and every edit of the search field filters whichever adapter is current. A card
 * sends its position to onSelect, which starts Player for a result. onActivityResult takes back
 * the lists Player changed. A long press calls onRemove, which flips the favourite, saves the
 * favourites map and redraws the grid.
 */
package com.midalia.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The channel grid that the splash screens open: every channel, or only the favourites, filtered
 * by the search field. A card opens Player on its channel, and a long press toggles a favourite
 * (or removes it from the favourites view).
 */
public class Channels extends Activity implements ChannelAdapter.ChannelSelectListener, ChannelAdapter.ChannelRemoveListener {

    /**
     * The full channel list; playlistPositions indexes into it by name. It is replaced by Player's
     * copy whenever Player returns data.
     */
    private ArrayList<Channel> playlists;
    private HashMap<String, Integer> playlistPositions;
    /**
     * Used as a set of favourite names with empty values; it is stored in the settings preferences
     * through HexSerializer.
     */
    private HashMap<String, String> favorite;
    private ChannelAdapter channelAdapter;
    private RecyclerView channelList;
    private EditText search;
    private Button switchList;
    /**
     * True while the grid shows every channel and false in the favourites view; onSelect, onRemove
     * and onActivityResult all branch on it.
     */
    private boolean isAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channels);
        Bundle extras = getIntent().getExtras();
        // Unchecked casts: the extras must hold exactly these collection types, or the activity
        // fails here.
        playlists = (ArrayList<Channel>) extras.getSerializable("playlists");
        playlistPositions = (HashMap<String, Integer>) extras.getSerializable("playlistPositions");
        favorite = (HashMap<String, String>) extras.getSerializable("favorite");
        // The store page opens over the grid only when the extras carry both flags, that is a
        // newer version that is meant to come through the store.
        if (extras.getBoolean("update") && extras.getBoolean("market"))
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));

        channelList = (RecyclerView) findViewById(R.id.channels);
        // Four columns, so d-pad down moves four positions, for example from 0 to 4.
        channelList.setLayoutManager(new GridLayoutManager(this, 4));
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // channelAdapter is still null when the watcher is added. The first call comes
                // from showList's setText(""), which runs after the adapter is assigned.
                channelAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        switchList = (Button) findViewById(R.id.switchList);
        switchList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(!isAll);
            }
        });
        showList(true);
    }

    /**
     * The favourites adapter is built anew each time, so that it holds the latest favourites.
     */
    private void showList(boolean all) {
        isAll = all;
        switchList.setText(all ? R.string.favorites : R.string.all);
        channelAdapter = new ChannelAdapter(this, all, playlists, playlistPositions);
        // Clearing the search after the new adapter is assigned runs the empty filter on that
        // adapter, so it starts unfiltered; a query typed in the other view does not carry over.
        search.setText("");
        channelAdapter.setSelectListener(this);
        channelAdapter.setRemoveListener(this);
        channelList.setAdapter(channelAdapter);
        channelList.requestFocus();
    }

    @Override
    public void onSelect(int channelPos) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("fullPlaylists", playlists);
        // In the favourites view Player gets only the adapter's channels, so "id" is a position in
        // that shorter list, while "fullPlaylists" is always the whole list.
        bundle.putSerializable("playlists", isAll ? playlists : channelAdapter.getChannels());
        bundle.putSerializable("playlistPositions", playlistPositions);
        bundle.putSerializable("favorite", favorite);
        bundle.putInt("id", channelPos);
        bundle.putBoolean("isAll", isAll);
        bundle.putString("userAgent", Util.getUserAgent(this, getString(R.string.app_name)));
        // Request code 1; onActivityResult takes back any result that has data, whatever its
        // request code.
        startActivityForResult(new Intent(this, Player.class).putExtras(bundle), 1);
    }

    /**
     * Keeps the favourites map in step with the channel's flag and saves it as Player does. In
     * the favourites view the channel has left the list, so its flag in the full list is cleared.
     */
    @Override
    public void onRemove(String name) {
        Channel channel = playlists.get(playlistPositions.get(name));
        // In the full view this toggles: a name missing from the map becomes a favourite. In the
        // favourites view it is always false, so the long press only removes.
        channel.setFavorite(isAll && !favorite.containsKey(name));
        if (channel.isFavorite()) favorite.put(name, "");
        else favorite.remove(name);
        // commit() writes synchronously, so the favourites are on disk before the grid redraws.
        getSharedPreferences(PlaylistManager.prefsName, MODE_PRIVATE).edit().putString("favorite", new HexSerializer().serialize(favorite)).commit();
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There is no data when Player finishes without setting a result intent; the lists are
        // then left as they were.
        if (data == null) return;
        playlists = (ArrayList<Channel>) data.getSerializableExtra("fullPlaylists");
        favorite = (HashMap<String, String>) data.getSerializableExtra("favorite");
        // playlistPositions is not replaced, so the returned full list must keep its order for the
        // name lookups in onRemove to stay right.
        channelAdapter.updateChannels(isAll ? playlists : (ArrayList<Channel>) data.getSerializableExtra("playlists"), favorite);
        channelAdapter.notifyDataSetChanged();
    }
}
