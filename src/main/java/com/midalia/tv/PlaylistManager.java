/*
 * Fetches playlist.json from the server in the "server" setting (or the built-in default), builds
 * the channels and a name-to-index map from it, and compares its version with the installed
 * versionCode. Both fetches run on new threads and post their results to the main looper.
 * checkUpdate fills the shared fields first. downloadUpdate, reached directly or after the
 * activity receives the storage grant, reuses apkUrl and the loaded lists. It ends by calling the
 * same callback, which must be set before checkUpdate's result is posted. The class also holds the
 * interstitial ad and the timer flag that gates it.
 */
package com.midalia.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Loads the channel list and the newest version from the app's server, whose address is the
 * "server" setting, downloads an update that does not come through the store, and keeps the ad
 * timer. The callback runs on the main thread.
 */
public class PlaylistManager {

    public static final String prefsName = "settings";
    /**
     * Ten minutes between interstitials.
     */
    private static final long AD_INTERVAL = 600000L;

    /**
     * Set by the timer posted in startAdTimer and cleared by showInterstitial.
     */
    public boolean adTimedOut = false;
    public Interstitial interstitial;
    private PlaylistCallback callback;
    private ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Maps each channel name to its index in channels. Because every JSON item adds one channel,
     * the index equals i, and a repeated name keeps its last index.
     */
    private HashMap<String, Integer> playlistPositions = new HashMap<>();
    private HashMap<String, String> favorite;
    private boolean update, market;
    private String apkUrl;

    public void setCallback(PlaylistCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the list off the main thread. A newer version that does not come through the store is
     * downloaded first, once storage may be written, and the callback follows the download.
     */
    public void checkUpdate(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                // A missing or unreadable value does not deserialize to a HashMap, so the
                // favourites start empty.
                Object saved = new HexSerializer().deserialize(preferences.getString("favorite", null));
                favorite = saved instanceof HashMap ? (HashMap<String, String>) saved : new HashMap<String, String>();
                try {
                    URL server = new URL(preferences.getString("server", activity.getString(R.string.server)));
                    JSONObject playlist = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(new URL(server, "/playlist.json")).build()).execute().body().string());
                    JSONArray list = playlist.getJSONArray("channels");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String name = item.getString("name");
                        // Logo and stream are resolved against the server URL, so relative paths
                        // point at that server and absolute ones stay as given. A channel without
                        // an id gets -1, and one without gmt gets 0.
                        channels.add(new Channel(item.optInt("id", -1), new URL(server, item.getString("logo")).toString(), name, new URL(server, item.getString("stream")).toString(), item.optInt("gmt"), favorite.containsKey(name)));
                        playlistPositions.put(name, i);
                    }
                    // update is true only when the server's version is strictly greater than the
                    // installed versionCode.
                    update = playlist.getInt("version") > activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    market = playlist.optBoolean("market");
                    apkUrl = new URL(server, playlist.optString("apk")).toString();
                } catch (Exception e) {
                    // Any failure, from the network, a missing JSON key or a bad URL, empties both
                    // lists so the callback never sees a half-read playlist, and no update is
                    // offered.
                    channels.clear();
                    playlistPositions.clear();
                    update = market = false;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // No update, or an update handled by the store: the lists go straight to
                        // the callback. Only a newer version outside the store goes on to a
                        // download.
                        if (!update || market)
                            callback.onPlaylistLoaded(channels, playlistPositions, favorite, update, market);
                        else if (hasStoragePermission(activity))
                            downloadUpdate(activity);
                        else
                            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1024);
                    }
                });
            }
        }).start();
    }

    /**
     * Saves the server's APK in the downloads folder and opens the installer on it; the channel
     * list goes to the callback either way.
     */
    public void downloadUpdate(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The APK is written to the public downloads folder as update.apk, which is why
                // storage permission is required first.
                File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk");
                boolean saved = false;
                try {
                    apk.getParentFile().mkdirs();
                    InputStream in = new OkHttpClient().newCall(new Request.Builder().url(apkUrl).build()).execute().body().byteStream();
                    FileOutputStream out = new FileOutputStream(apk);
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB blocks until read returns -1 at the end of the stream.
                    for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    out.close();
                    in.close();
                    saved = true;
                } catch (Exception ignored) {
                }
                final boolean install = saved;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (install)
                            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive"));
                        callback.onPlaylistLoaded(channels, playlistPositions, favorite, update, market);
                    }
                });
            }
        }).start();
    }

    public boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The time of day of the instant time in the device's zone, from 0 to 86,399,999 ms.
     */
    public long toMillisOfDay(long time) {
        long day = 86400000L;
        // The zone offset turns UTC into local time, and the double modulo keeps the result
        // non-negative. For example, time 0 in GMT+03:00 gives 10,800,000 (03:00). Time -3,600,000
        // at offset 0 gives -3,600,000 % 86,400,000 = -3,600,000, then +86,400,000 and % again
        // gives 82,800,000 (23:00).
        return ((time + TimeZone.getDefault().getOffset(time)) % day + day) % day;
    }

    public int getTrackerId() {
        return R.xml.tracker;
    }

    public void startAdTimer() {
        // Posted to the main looper; adTimedOut becomes true ten minutes after the call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adTimedOut = true;
            }
        }, AD_INTERVAL);
    }

    public void setupAds(Activity activity, BannerView bannerView) {
        // setupAds must run before showInterstitial, which uses the interstitial it creates.
        bannerView.loadAd();
        interstitial = new Interstitial(activity);
        interstitial.loadAd();
    }

    public void showInterstitial(Activity activity) {
        interstitial.showAd();
        // Clearing the flag and starting a new timer keeps the next interstitial at least ten
        // minutes away.
        adTimedOut = false;
        startAdTimer();
    }

    public interface PlaylistCallback {
        void onPlaylistLoaded(ArrayList<Channel> channels, HashMap<String, Integer> playlistPositions, HashMap<String, String> favorite, boolean update, boolean market);
    }
}
