/*
 * Robolectric tests of the channel grid. They use StandIn's launch, press, runUntil and
 * preferences. launch gives four channels in this order: Midalia One, Bars, Dash Test, Off Air.
 * The private channels helper starts the activity on any names. The tests drive the grid with key
 * events, clicks and long presses, then check the adapter, the card views, the saved favourites
 * and the intents Channels starts. Cards are fetched through card, which waits for the
 * RecyclerView to lay out the position; PlayerTest reuses it.
 */
package com.midalia.tv;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends StandIn {

    private static RecyclerView grid(Channels channels) {
        return (RecyclerView) channels.findViewById(R.id.channels);
    }

    static ChannelAdapter.ChannelHolder card(Channels channels, int position) throws Exception {
        // A view holder exists only after a layout pass, so this waits up to a second rather than
        // reading it at once.
        runUntil(() -> grid(channels).findViewHolderForAdapterPosition(position) != null, 1000);
        return (ChannelAdapter.ChannelHolder) grid(channels).findViewHolderForAdapterPosition(position);
    }

    /**
     * Enter as the d-pad sends it, once or held (repeated key-downs); returns what Channels
     * started.
     */
    private static Intent enter(Channels channels, int downs) {
        // Several key-downs before one key-up are a held key, which the grid treats as a long
        // press; a single down and up is a click.
        for (int i = 0; i < downs; i++) press(grid(channels), KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN);
        grid(channels).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // getNextStartedActivity consumes the intent, so each call sees only what this Enter
        // started, or null.
        return shadowOf(channels).getNextStartedActivity();
    }

    /**
     * Channels started with the extras as Splash puts them, on the channels named.
     */
    private static Channels channels(String... names) {
        ArrayList<Channel> list = new ArrayList<>();
        HashMap<String, Integer> positions = new HashMap<>();
        for (String name : names) {
            positions.put(name, list.size());
            // Every URL points at port 1 on localhost, so no logo or stream loads. The favourite
            // flags start false and the map below starts empty.
            list.add(new Channel(-1, "http://localhost:1/none.png", name, "http://localhost:1/none.m3u8", 3, false));
        }
        // No "update" or "market" extras, so onCreate opens no store page.
        Intent intent = new Intent().putExtra("playlists", list).putExtra("playlistPositions", positions).putExtra("favorite", new HashMap<String, String>());
        return Robolectric.buildActivity(Channels.class, intent).setup().get();
    }

    @Test
    public void gridShowsEveryChannelAsACard() throws Exception {
        Channels channels = launch();
        assertEquals(4, grid(channels).getAdapter().getItemCount());
        assertEquals("Bars", card(channels, 1).name.getText().toString());
        assertEquals(View.GONE, card(channels, 1).favorite.getVisibility());
        // The logo replaces the placeholder once loaded from the server.
        assertEquals(R.drawable.loading, shadowOf(card(channels, 3).logo.getDrawable()).getCreatedFromResId());
        runUntil(() -> shadowOf(card(channels, 3).logo.getDrawable()).getCreatedFromResId() != R.drawable.loading, 5000);
    }

    @Test
    public void dpadMovesARowOrOneAndClampsAtTheEnd() throws Exception {
        Channels channels = channels("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        RecyclerView grid = grid(channels);
        // The first press is consumed by the grid and leaves the first card selected, as the Enter
        // that follows returns 0.
        assertTrue(press(grid, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN));
        assertEquals(0, enter(channels, 1).getIntExtra("id", -1));
        // On the first card, up and left are not consumed: the edges do not wrap.
        assertFalse(press(grid, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN));
        assertFalse(press(grid, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN));
        press(grid, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
        press(grid, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
        // Ten cards in four columns form rows 0–3, 4–7 and 8–9; two downs from 0 reach 8.
        assertEquals(8, enter(channels, 1).getIntExtra("id", -1));
        assertTrue(press(grid, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN));
        // There is no card below 8, so down is still consumed and clamps to the last card, 9.
        assertEquals(9, enter(channels, 1).getIntExtra("id", -1));
        press(grid, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
        press(grid, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
        // Up from 9 reaches 5 and left reaches 4.
        assertEquals(4, enter(channels, 1).getIntExtra("id", -1));
        // The selected card's name turns white; other cards, such as 9, stay black.
        runUntil(() -> card(channels, 4).name.getCurrentTextColor() == 0xFFFFFFFF, 1000);
        assertEquals(0xFF000000, card(channels, 9).name.getCurrentTextColor());
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        Channels channels = launch();
        EditText search = (EditText) channels.findViewById(R.id.search);
        search.setText("BAR");
        // The filter may finish after setText, so the test waits for the count to drop to the one
        // match, "Bars".
        runUntil(() -> grid(channels).getAdapter().getItemCount() == 1, 2000);
        assertEquals("Bars", card(channels, 0).name.getText().toString());
        // The position handed on is the channel's place in the full list, not in the filtered one.
        card(channels, 0).itemView.performClick();
        assertEquals(1, shadowOf(channels).getNextStartedActivityForResult().intent.getIntExtra("id", -1));
        search.setText("");
        runUntil(() -> grid(channels).getAdapter().getItemCount() == 4, 2000);
    }

    @Test
    public void longPressTogglesAFavouriteKeptAcrossRestarts() throws Exception {
        Channels channels = launch();
        card(channels, 2).itemView.performLongClick();
        runUntil(() -> card(channels, 2).favorite.getVisibility() == View.VISIBLE, 1000);
        HashMap<String, String> saved = (HashMap<String, String>) new HexSerializer().deserialize(preferences.getString("favorite", null));
        assertTrue(saved.containsKey("Dash Test"));

        // Held Enter toggles too; the favourites view holds all three, by name.
        card(channels, 1).itemView.performLongClick();
        press(grid(channels), KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
        // Held Enter toggles a favourite and starts nothing, so enter returns null.
        assertEquals(null, enter(channels, 3));
        channels.findViewById(R.id.switchList).performClick();
        assertEquals(3, grid(channels).getAdapter().getItemCount());
        // The favourites view sorts by name (Bars, Dash Test, Midalia One), so Dash Test is at 1.
        assertEquals("Dash Test", card(channels, 1).name.getText().toString());

        // Removing a card before the selected one leaves the selection on its channel.
        for (int i = 0; i < 3; i++) press(grid(channels), KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
        card(channels, 1).itemView.performLongClick();
        assertEquals(2, grid(channels).getAdapter().getItemCount());
        // After the removal Midalia One sits at 1 and is still the white, selected card.
        runUntil(() -> card(channels, 1).name.getCurrentTextColor() == 0xFFFFFFFF, 1000);
        saved = (HashMap<String, String>) new HexSerializer().deserialize(preferences.getString("favorite", null));
        assertEquals(2, saved.size());
        assertTrue(saved.containsKey("Midalia One"));
        channels.findViewById(R.id.switchList).performClick();
        // onRemove cleared the flag in the full list, so Dash Test's star is gone when the grid
        // switches back.
        assertEquals(View.GONE, card(channels, 2).favorite.getVisibility());
    }

    @Test
    public void aCardOpensPlayerOnItsChannelFromEitherView() throws Exception {
        Channels channels = launch();
        card(channels, 2).itemView.performClick();
        Intent player = shadowOf(channels).getNextStartedActivityForResult().intent;
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("id", -1));
        assertTrue(player.getBooleanExtra("isAll", false));
        assertEquals(4, ((ArrayList<Channel>) player.getSerializableExtra("playlists")).size());
        assertEquals(4, ((ArrayList<Channel>) player.getSerializableExtra("fullPlaylists")).size());
        // The user agent is built from the app name, so it is never empty.
        assertTrue(player.getStringExtra("userAgent").length() > 0);

        card(channels, 3).itemView.performLongClick();
        card(channels, 1).itemView.performLongClick();
        channels.findViewById(R.id.switchList).performClick();
        // Sorted by name: Bars, Off Air.
        card(channels, 1).itemView.performClick();
        player = shadowOf(channels).getNextStartedActivityForResult().intent;
        // In the favourites view "id" is the position in the two-channel list sent as "playlists",
        // not in the full list.
        assertEquals(1, player.getIntExtra("id", -1));
        assertFalse(player.getBooleanExtra("isAll", true));
        ArrayList<Channel> favourites = (ArrayList<Channel>) player.getSerializableExtra("playlists");
        assertEquals("Off Air", favourites.get(1).getName());
        assertEquals(2, favourites.size());
    }
}
