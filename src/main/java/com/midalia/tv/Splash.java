/*
 * Shows a splash screen while PlaylistManager checks for an update and loads the playlist. Its
 * callback packs the channels, name positions, favourites and update and market flags into a
 * bundle, starts Channels and finishes, so Back does not return here. Storage-permission results
 * lead to the update download.
 */
package com.midalia.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class Splash extends Activity {
    private PlaylistManager configLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        configLoader = new PlaylistManager();
        configLoader.setCallback(new PlaylistManager.PlaylistCallback() {
            @Override
            public void onPlaylistLoaded(ArrayList<Channel> channels, HashMap<String, Integer> playlistPositions, HashMap<String, String> favorite, boolean update, boolean market)
            {
                Bundle bundle = new Bundle();
                bundle.putSerializable("playlists", channels);
                bundle.putSerializable("playlistPositions", playlistPositions);
                bundle.putSerializable("favorite", favorite);
                bundle.putBoolean("update", update);
                bundle.putBoolean("market", market);
                startActivity(new Intent(Splash.this, Channels.class).putExtras(bundle));
                finish();
            }
        });
        // Called after the callback is registered, so a result that arrives during the check still
        // reaches the listener.
        configLoader.checkUpdate(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Granting storage under request 1024 starts the update download. A plain denial asks
        // again; a cancelled request or one the system answers without asking ("don't ask again")
        // is not repeated, so no request loops.
        if(grantResults.length == 1 && requestCode == 1024 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            configLoader.downloadUpdate(this);
        else if (grantResults.length == 1 && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1024);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
