package com.midalia.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends StandIn {

    /**
     * Each test gets new folders, deleted after it, so the files that serveVersion writes never
     * reach another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The one permission that the update path asks for; answer sends it back as the result's
     * permission names.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Serves a list of its own: the default channels with the given version and market flag.
     */
    private void serveVersion(int version, boolean market) throws Exception {
        File data = folder.newFolder();
        String playlist = new String(Files.readAllBytes(Paths.get("stubs/data/playlist.json")), "UTF-8");
        // Works on the default playlist's plain text, so it relies on the exact spellings
        // "\"version\": 1" and "\"market\": false"; if either differs, replace leaves that value
        // unchanged.
        Files.write(new File(data, "playlist.json").toPath(), playlist.replace("\"version\": 1", "\"version\": " + version).replace("\"market\": false", "\"market\": " + market).getBytes("UTF-8"));
        Files.copy(Paths.get("stubs/data/update.apk"), new File(data, "update.apk").toPath());
        // serve stops the default server and points both settings at the new one.
        serve(data);
    }

    /**
     * The user's answer to the permission dialog, handed back as the system hands it.
     */
    static void answer(Activity activity, Intent dialog, int result) {
        // Sends the answer back against the dialog intent, with the permission names and one
        // result per name in the extras.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void phoneLaunchOpensChannelsWithTheServersList() throws Exception {
        HashMap<String, String> saved = new HashMap<>();
        saved.put("Bars", "");
        // Favourites are kept as a serialized map that is keyed by channel name; the checks below
        // expect this one entry to mark only the second channel.
        preferences.edit().putString("favorite", new HexSerializer().serialize(saved)).commit();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Waits up to 10 s of looper steps, so the playlist fetch on background threads has
        // finished.
        Intent channels = nextStarted(splash);

        assertEquals(Channels.class.getName(), channels.getComponent().getClassName());
        ArrayList<Channel> list = (ArrayList<Channel>) channels.getSerializableExtra("playlists");
        assertEquals(4, list.size());
        assertEquals("Dash Test", list.get(2).getName());
        assertEquals("http://localhost:" + server.getPort() + "/streams/dash/manifest.mpd", list.get(2).getStreamUrl());
        assertEquals(1, list.get(0).getId());
        assertEquals(-1, list.get(3).getId());
        assertEquals(3, list.get(0).getNumber());
        assertTrue(list.get(1).isFavorite());
        assertFalse(list.get(0).isFavorite());
        // playlistPositions maps a channel's name to its index in the list, so "Dash Test" at
        // index 2 gives 2.
        assertEquals(Integer.valueOf(2), ((HashMap<String, Integer>) channels.getSerializableExtra("playlistPositions")).get("Dash Test"));
        assertEquals(saved, channels.getSerializableExtra("favorite"));
        // The default of true makes this fail if the extra is missing, so it checks that the extra
        // is present and set to false.
        assertFalse(channels.getBooleanExtra("update", true));
        // Splash finishes itself once Channels is started.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tvLaunchOpensChannels() throws Exception {
        Intent channels = nextStarted(Robolectric.buildActivity(SplashTV.class).setup().get());
        assertEquals(Channels.class.getName(), channels.getComponent().getClassName());
        assertEquals(4, ((ArrayList<Channel>) channels.getSerializableExtra("playlists")).size());
        // With nothing saved under "favorite", an empty map is still handed on.
        assertTrue(((HashMap<String, String>) channels.getSerializableExtra("favorite")).isEmpty());
    }

    @Test
    public void updateAsksForStorageWhileItMayThenInstalls() throws Exception {
        // Version 2 with market false means an update that is installed from the served APK.
        serveVersion(2, false);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The permission is requested only after the playlist comes back from a background thread,
        // so this waits up to 5 s.
        runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null, 5000);
        assertEquals(1024, shadowOf(splash).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; that intent is the
        // dialog that the answers go to.
        Intent dialog = shadowOf(splash).getNextStartedActivity();
        assertArrayEquals(STORAGE, dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // A plain denial, which the system lets the app ask again.
        shadowOf(packages).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // Because a rationale may be shown, a denial must lead to a second dialog.
        answer(splash, dialog, PackageManager.PERMISSION_DENIED);
        dialog = shadowOf(splash).getNextStartedActivity();
        assertArrayEquals(STORAGE, dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // The grant is recorded before the answer, so any check of the permission after it sees it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(splash, dialog, PackageManager.PERMISSION_GRANTED);
        // After the grant, Channels is started first, with update true and market false, and the
        // installer follows.
        Intent channels = nextStarted(splash);
        assertTrue(channels.getBooleanExtra("update", false));
        assertFalse(channels.getBooleanExtra("market", true));
        assertEquals(4, ((ArrayList<Channel>) channels.getSerializableExtra("playlists")).size());
        Intent installer = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data is a local file whose bytes equal the served update.apk, so the
        // download completed.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/update.apk")), Files.readAllBytes(Paths.get(installer.getData().getPath())));

        // Refused for good, which the system answers at once, or cancelled: neither launcher asks
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        // Denied with no rationale counts as refused for good.
        shadowOf(packages).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        for (Class<? extends Activity> type : Arrays.asList(Splash.class, SplashTV.class)) {
            Activity launcher = Robolectric.buildActivity(type).setup().get();
            // Each launcher's first started intent is the dialog, answered here with a denial.
            answer(launcher, nextStarted(launcher), PackageManager.PERMISSION_DENIED);
            // Empty arrays stand for a dialog that was cancelled.
            launcher.onRequestPermissionsResult(1024, new String[0], new int[0]);
            // Neither Channels nor another dialog may follow.
            assertNull(shadowOf(launcher).getNextStartedActivity());
        }
    }

    @Test
    public void storeUpdateGoesToChannelsWhichOpensTheStore() throws Exception {
        serveVersion(2, true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent intent = nextStarted(splash);
        // A store update must not ask for storage.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(intent.getBooleanExtra("update", false) && intent.getBooleanExtra("market", false));
        Channels channels = Robolectric.buildActivity(Channels.class, intent).setup().get();
        // Channels, given the intent that Splash built, opens the store page for the app's package
        // id.
        assertEquals("market://details?id=com.midalia.tv", shadowOf(channels).getNextStartedActivity().getDataString());
    }

    @Test
    public void unreachableOrGarbledServerGivesAnEmptyList() throws Exception {
        File data = folder.newFolder();
        // A truncated JSON body that no parser accepts.
        Files.write(new File(data, "playlist.json").toPath(), "{\"channels\": [{\"name\"".getBytes("UTF-8"));
        serve(data);
        Intent garbled = nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
        assertTrue(((ArrayList<Channel>) garbled.getSerializableExtra("playlists")).isEmpty());
        // A parse failure still hands on both extras, each empty.
        assertTrue(((HashMap<String, Integer>) garbled.getSerializableExtra("playlistPositions")).isEmpty());

        server.stop();
        // A serialized String where a map is expected, so reading the favourites must fall back to
        // an empty map.
        preferences.edit().putString("favorite", new HexSerializer().serialize("not a map")).commit();
        Intent unreachable = nextStarted(Robolectric.buildActivity(SplashTV.class).setup().get());
        assertTrue(((ArrayList<Channel>) unreachable.getSerializableExtra("playlists")).isEmpty());
        assertTrue(((HashMap<String, String>) unreachable.getSerializableExtra("favorite")).isEmpty());
    }

    @Test
    public void toMillisOfDayIsTheDevicesTimeOfDay() {
        // The device is in GMT+03:00 (StandIn), which puts the zone back after the test.
        PlaylistManager manager = new PlaylistManager();
        // 22:30 UTC is 01:30 the next day in GMT+03:00.
        assertEquals(5400000L, manager.toMillisOfDay(86400000L * 20000 + 81000000L));
        // StandIn's @After puts back the zone that it saved.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        // 02:00 UTC is 21:00 the day before; an instant before 1970 is no exception.
        assertEquals(75600000L, manager.toMillisOfDay(86400000L * 20000 + 7200000L));
        // A negative instant still yields a time within the day rather than a negative value.
        assertEquals(75600000L, manager.toMillisOfDay(-86400000L * 3 + 7200000L));
    }
}
