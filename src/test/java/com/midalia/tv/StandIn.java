/*
 * Sets up each Robolectric test and gives the helpers that drive the app. Before each test it
 * saves the default zone and sets GMT+03:00, starts a StubServer on a free port and writes its
 * address into the app's preferences; after each test it stops the server and restores the zone.
 * runUntil steps the main looper and the clock while background threads finish, and nextStarted,
 * launch and play build on it to follow the app from Splash to Channels to Player.
 */
package com.midalia.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import com.midalia.tv.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: serves stubs/data (or a test's own folder) from the stand-in server, points the
 * app's settings at it, and runs the main looper while background threads work.
 */
public abstract class StandIn {

    /**
     * serve replaces it, and tests read its port to build the URLs they expect.
     */
    protected StubServer server;
    /**
     * The preferences named by PlaylistManager.prefsName, fetched again on each serve call.
     */
    protected SharedPreferences preferences;
    private TimeZone zone;

    /**
     * The device is put in the guide's zone, so that the days that the code keys in either zone
     * agree at any hour.
     */
    @Before
    public void startServer() throws Exception {
        // Saved before the change so that stopServer can put it back.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        serve(new File("stubs/data"));
        // Granted at install, as the system does; analytics runs dry, its hits only logged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    protected void serve(File data) throws Exception {
        // Stops the previous server, so a test that calls serve again leaves no second server
        // running.
        if (server != null) server.stop();
        // Port 0 lets the system pick a free port.
        server = new StubServer(0, data);
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences(PlaylistManager.prefsName, 0);
        String address = "http://localhost:" + server.getPort();
        preferences.edit().putString("server", address).putString("epgHost", address).commit();
    }

    /**
     * Runs the main looper, the clock moving 10 ms a step as real time does, until done holds or
     * millis have passed; fails when done never holds.
     */
    protected static void runUntil(Callable<Boolean> done, long millis) throws Exception {
        // Each step sleeps 10 ms of real time for background threads and idles 10 ms of looper
        // time, so 5000 ms gives at most 500 steps.
        for (long time = 0; time < millis && !done.call(); time += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checks once more after the loop, so a condition that turns true on the last step still
        // passes.
        assertTrue("condition not met in " + millis + " ms", done.call());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A key as the d-pad sends it; a d-pad key takes the screen out of touch mode.
     */
    protected static boolean press(View view, int keyCode, int action) {
        if (!view.hasFocus()) view.requestFocusFromTouch();
        return view.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /**
     * The activity that the given one starts next, as the system would hand it on.
     */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        // peek leaves the intent queued while waiting, and get then removes it, so the next call
        // sees the one after.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Launches the app from Splash against the stand-in and returns the Channels screen it opens.
     */
    protected static Channels launch() throws Exception {
        Intent channels = nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
        return Robolectric.buildActivity(Channels.class, channels).setup().get();
    }

    /**
     * Starts Player from Channels on the channel at position, as a tap on its card does, with
     * storage granted as a user would.
     */
    protected static Player play(Channels channels, int position) throws Exception {
        // Granted before the tap, so Player's path opens no permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        channels.onSelect(position);
        // Channels starts Player for a result, so the intent is taken from that queue.
        Intent player = shadowOf(channels).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Player.class, player).setup().get();
    }
}
