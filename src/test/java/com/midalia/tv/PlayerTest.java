package com.midalia.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends StandIn {

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void playing(Player player) throws Exception {
        // Playback is taken as started when the spinner hides, within ten seconds, and no error is
        // showing.
        runUntil(() -> visibility(player, R.id.progressbar) == View.GONE, 10000);
        assertEquals(View.GONE, visibility(player, R.id.error));
    }

    /**
     * Enter on the video, as the remote sends it, shows the header and the channel strip.
     */
    private static boolean showControls(Player player) throws Exception {
        boolean consumed = press(player.findViewById(R.id.player), KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN);
        // Waits until the strip has laid out cards; the return value is whether the player
        // consumed Enter.
        runUntil(() -> ((RecyclerView) player.findViewById(R.id.navigationView)).getChildCount() > 0, 1000);
        return consumed;
    }

    /**
     * A card of the channel strip, which shows with the controls.
     */
    private static PlayerAdapter.PlayerHolder card(Player player, int position) throws Exception {
        RecyclerView strip = (RecyclerView) player.findViewById(R.id.navigationView);
        // The strip lays out only when shown, so the controls open first when needed.
        if (!strip.isShown()) showControls(player);
        runUntil(() -> strip.findViewHolderForAdapterPosition(position) != null, 1000);
        return (PlayerAdapter.PlayerHolder) strip.findViewHolderForAdapterPosition(position);
    }

    private static void touch(View view, int action, float x, float y, long downTime, long eventTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
    }

    /**
     * A drag on the player from y0 to y1 at x, slow enough to count as a drag.
     */
    private static void drag(View view, float x, float y0, float y1) {
        long down = SystemClock.uptimeMillis();
        // Down and move are 300 ms apart.
        touch(view, MotionEvent.ACTION_DOWN, x, y0, down, down);
        touch(view, MotionEvent.ACTION_MOVE, x, y1, down, down + 300);
        touch(view, MotionEvent.ACTION_UP, x, y1, down, down + 300);
    }

    @Test
    public void playbackPausesAndExitHandsTheListsBackToChannels() throws Exception {
        Channels channels = launch();
        Player player = play(channels, 0);
        playing(player);
        player.findViewById(R.id.pause).performClick();
        assertEquals(R.drawable.ic_play, shadowOf(((Image) player.findViewById(R.id.pause)).getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.pause).performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(((Image) player.findViewById(R.id.pause)).getDrawable()).getCreatedFromResId());

        card(player, 1).itemView.performLongClick();
        player.findViewById(R.id.exit).performClick();
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // In the full view Player sends no "playlists"; Channels then uses the returned full list.
        assertFalse(result.hasExtra("playlists"));
        assertTrue(((HashMap<String, String>) result.getSerializableExtra("favorite")).containsKey("Bars"));
        // Exit saves the window brightness, still 0.5 here because nothing changed it.
        assertEquals(0.5F, preferences.getFloat("brightness", 0), 0.001);

        // Channels takes the lists back: Bars is a favourite in the grid.
        shadowOf(channels).receiveResult(new Intent(channels, Player.class), Activity.RESULT_OK, result);
        runUntil(() -> ChannelsTest.card(channels, 1).favorite.getVisibility() == View.VISIBLE, 1000);
    }

    private static boolean sent(String category, String channel) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            if (item.msg.contains("ec=" + category + ",") && item.msg.contains("ea=" + channel + ",")) return true;
        return false;
    }

    @Test
    public void analyticsGetsAnOpenEventForEachChannelPlayed() throws Exception {
        Player player = play(launch(), 0);
        runUntil(() -> sent("open", "Midalia One"), 5000);
        player.onSelect(1);
        runUntil(() -> sent("open", "Bars"), 5000);
    }

    @Test
    public void dashStreamPlays() throws Exception {
        // Channel 2, Dash Test, is the DASH stream.
        playing(play(launch(), 2));
    }

    /**
     * Errors re-prepare the stream for ten seconds, then the error shows; READY opens a new window.
     */
    @Test
    public void aStreamThatFailsForTenSecondsShowsTheError() throws Exception {
        Channels channels = launch();
        Player player = play(channels, 0);
        playing(player);
        player.onPlayerError(ExoPlaybackException.createForSource(new IOException("gone")));
        long start = System.currentTimeMillis();
        Player failing = play(channels, 3);
        // After five seconds the failing stream is still retrying, so no error shows yet.
        runUntil(() -> System.currentTimeMillis() - start > 5000, 10000);
        assertEquals(View.GONE, visibility(failing, R.id.error));
        runUntil(() -> visibility(failing, R.id.error) == View.VISIBLE, 10000);
        // The error shows only after the ten-second window, with the spinner gone, and it is
        // logged as an "error" event for Off Air.
        assertTrue(System.currentTimeMillis() - start > 9000);
        assertEquals(View.GONE, visibility(failing, R.id.progressbar));
        runUntil(() -> sent("error", "Off Air"), 5000);
        // The first player is unaffected by the other one's failure.
        assertEquals(View.GONE, visibility(player, R.id.error));
        player.onPlayerError(ExoPlaybackException.createForSource(new IOException("gone")));
        // A second error on the first player falls in a fresh window, so no error shows.
        assertEquals(View.GONE, visibility(player, R.id.error));
    }

    @Test
    public void enterShowsTheControlsAndTheStripSwitchesChannel() throws Exception {
        Player player = play(launch(), 0);
        assertEquals(View.GONE, visibility(player, R.id.header));
        assertTrue(showControls(player));
        assertEquals(View.VISIBLE, visibility(player, R.id.header));
        assertEquals(View.VISIBLE, visibility(player, R.id.nav));
        assertEquals(View.VISIBLE, visibility(player, R.id.banner));
        ImageView logo = (ImageView) player.findViewById(R.id.logo);
        runUntil(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.loading, 5000);

        View strip = player.findViewById(R.id.navigationView);
        // On the first card left is refused; right moves to Bars.
        assertFalse(press(strip, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN));
        assertTrue(press(strip, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        press(strip, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
        // Centre down then up selects the card, which switches playback to Bars.
        press(strip, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP);
        runUntil(() -> sent("open", "Bars"), 5000);
        playing(player);
        press(strip, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
        press(strip, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
        // The strip does not clamp: past the last channel the move is refused.
        assertFalse(press(strip, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        // The header and strip hide by themselves within six seconds.
        runUntil(() -> visibility(player, R.id.header) == View.GONE, 6000);
        assertEquals(View.GONE, visibility(player, R.id.nav));
        // A tap shows them too.
        long now = SystemClock.uptimeMillis();
        touch(player.findViewById(R.id.player), MotionEvent.ACTION_DOWN, 10, 10, now, now);
        // A 50 ms down and up at one point counts as a tap.
        touch(player.findViewById(R.id.player), MotionEvent.ACTION_UP, 10, 10, now, now + 50);
        assertEquals(View.VISIBLE, visibility(player, R.id.header));
    }

    @Test
    public void dragsAndTheWheelChangeVolumeAndBrightnessWithinTheirBounds() throws Exception {
        Player player = play(launch(), 0);
        View video = player.findViewById(R.id.player);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The right edge drives volume and the left edge brightness; a full-height drag covers the
        // whole range.
        float right = video.getWidth() - 1, height = video.getHeight();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drag(video, right, height, 0);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", text(player, R.id.value));
        assertEquals(View.VISIBLE, visibility(player, R.id.box));
        drag(video, right, 0, height);
        // Two full drags down take the volume from max to 0.
        drag(video, right, 0, height);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0%", text(player, R.id.value));

        drag(video, 1, height, 0);
        assertEquals(1F, player.getWindow().getAttributes().screenBrightness, 0.001);
        drag(video, 1, 0, height);
        // Brightness stops at 0.01 rather than 0, shown as 1%.
        assertEquals(0.01F, player.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals("1%", text(player, R.id.value));

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = right;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
        // One wheel notch up at the right edge raises the volume by one step, from 0 to 1.
        video.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        player.findViewById(R.id.exit).performClick();
        // Exit stores the brightness left by the drags.
        assertEquals(0.01F, preferences.getFloat("brightness", 0), 0.001);
    }

    @Test
    public void aChannelChosenWithoutStorageAsksAndPlaysOnceGranted() throws Exception {
        Player player = play(launch(), 0);
        // Storage permission is taken away after playback starts, so picking another channel must
        // ask for it again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        card(player, 1).itemView.performClick();
        // Picking a channel while storage is denied asks for it with request code 1024 instead of
        // playing.
        assertEquals(1024, shadowOf(player).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Delivers the grant for the permission request just started; Bars then plays.
        SplashTest.answer(player, shadowOf(player).getNextStartedActivity(), PackageManager.PERMISSION_GRANTED);
        runUntil(() -> sent("open", "Bars"), 5000);
    }

    @Test
    public void longPressInTheFavouritesStripRemovesAndMovesPlayback() throws Exception {
        Channels channels = launch();
        // Those played have no guide id, so that no guide answer comes back to the closed player.
        ChannelsTest.card(channels, 3).itemView.performLongClick();
        ChannelsTest.card(channels, 2).itemView.performLongClick();
        ChannelsTest.card(channels, 1).itemView.performLongClick();
        // In the favourites view Player gets only these three channels.
        channels.findViewById(R.id.switchList).performClick();
        // Favourites by name: Bars, Dash Test, Off Air; the last one plays, and stays highlighted
        // when one before it goes.
        Player player = play(channels, 2);
        card(player, 0).itemView.performLongClick();
        // Bars goes, and Off Air moves from 2 to 1 and keeps the highlight colour.
        assertEquals(0xFF3AB5E7, ((CardView) card(player, 1).itemView).getCardBackgroundColor().getDefaultColor());
        card(player, 1).itemView.performLongClick();
        // Removing the channel that is playing moves playback to Dash Test.
        runUntil(() -> sent("open", "Dash Test"), 5000);
        assertEquals(1, ((RecyclerView) player.findViewById(R.id.navigationView)).getAdapter().getItemCount());
        // Player saves the favourites on each removal, as Channels does.
        assertFalse(((HashMap<String, String>) new HexSerializer().deserialize(preferences.getString("favorite", null))).containsKey("Off Air"));
        card(player, 0).itemView.performLongClick();
        // Removing the last favourite closes Player.
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        // The returned favourites list is empty.
        assertTrue(((ArrayList<Channel>) result.getSerializableExtra("playlists")).isEmpty());
        // Back in Channels, the favourites view is left empty.
        shadowOf(channels).receiveResult(new Intent(channels, Player.class), Activity.RESULT_OK, result);
        assertEquals(0, ((RecyclerView) channels.findViewById(R.id.channels)).getAdapter().getItemCount());
    }
}
