/*
 * Shows the splash layout while PlaylistManager runs its update check. When the playlist is ready,
 * the callback packs the channels, the name-to-position map, the favourites and the update and
 * market flags into extras. It then opens Channels with them and closes the splash. A granted
 * storage permission starts the update download.
 */
package com.midalia.tv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class SplashTV extends Activity {

    private PlaylistManager playlistLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashscreen);

        // Kept in a field so the permission result can start the download with the same manager.
        playlistLoader = new PlaylistManager();
        playlistLoader.setCallback(new PlaylistManager.PlaylistCallback() {
            @Override
            public void onPlaylistLoaded(ArrayList<Channel> channels, HashMap<String, Integer> playlistPositions, HashMap<String, String> favorite, boolean update, boolean market) {
                Bundle extras = new Bundle();
                extras.putSerializable("playlists", channels);
                extras.putSerializable("playlistPositions", playlistPositions);
                extras.putSerializable("favorite", favorite);
                extras.putBoolean("update", update);
                extras.putBoolean("market", market);
                startActivity(new Intent(SplashTV.this, Channels.class).putExtras(extras));
                // Removes the splash from the back stack, so Back from Channels does not return
                // here.
                finish();
            }
        });
        playlistLoader.checkUpdate(SplashTV.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1024 matches the request code used below. A plain denial asks for write permission
        // again, so the update download starts only once permission is granted; a cancelled
        // request or one the system answers without asking is not repeated, so no request loops.
        if (grantResults.length == 1 && requestCode == 1024 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            playlistLoader.downloadUpdate(SplashTV.this);
        } else if (grantResults.length == 1 && android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
        }
        // Passed on to the base class whatever the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
