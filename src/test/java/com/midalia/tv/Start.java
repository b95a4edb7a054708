package com.midalia.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midalia.tv.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app, with Robolectric as the phone (or the TV with -Dlauncher=SplashTV): it serves
 * stubs/data (or -Ddata=folder) from the stand-in server, points the app's settings at it, grants
 * storage as a user tapping Allow would, starts the launcher's activity as the launcher would,
 * runs the main looper until Channels shows, prints its cards and saves a screenshot under
 * target/. Not part of the test suite: the README's start commands run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * A card shows R.drawable.loading until its logo arrives; only cards that are laid out are
     * checked.
     */
    private static boolean logosLoaded(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ChannelAdapter.ChannelHolder card = (ChannelAdapter.ChannelHolder) grid.getChildViewHolder(grid.getChildAt(i));
            if (shadowOf(card.logo.getDrawable()).getCreatedFromResId() == R.drawable.loading) return false;
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        // Only -Dlauncher=SplashTV selects the leanback category; any other value, or none, gives
        // the phone launcher.
        String category = "SplashTV".equals(System.getProperty("launcher")) ? "android.intent.category.LEANBACK_LAUNCHER" : Intent.CATEGORY_LAUNCHER;
        StubServer server = new StubServer(0, new File(System.getProperty("data", "stubs/data")));
        Application application = RuntimeEnvironment.getApplication();
        String address = "http://localhost:" + server.getPort();
        application.getSharedPreferences(PlaylistManager.prefsName, 0).edit().putString("server", address).putString("epgHost", address).commit();
        shadowOf(application).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(application.getPackageName());
        // Takes the first matching activity; get(0) throws if the manifest has none.
        String launcher = application.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // Built with the MAIN intent, as a launcher would start it.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
        Channels channels = Robolectric.buildActivity(Channels.class, StandIn.nextStarted(splash)).setup().get();
        RecyclerView grid = (RecyclerView) channels.findViewById(R.id.channels);
        // Waits up to 10 s until every adapter item has a card on screen and no card still shows
        // its loading logo.
        StandIn.runUntil(() -> grid.getChildCount() == grid.getAdapter().getItemCount() && logosLoaded(grid), 10000);

        System.out.println(launcher + " opened " + channels.getLocalClassName() + ":");
        for (int i = 0; i < grid.getChildCount(); i++) {
            ChannelAdapter.ChannelHolder card = (ChannelAdapter.ChannelHolder) grid.getChildViewHolder(grid.getChildAt(i));
            // A visible favourite marker is printed as "(favourite)".
            System.out.println("  " + card.name.getText() + (card.favorite.getVisibility() == View.VISIBLE ? "  (favourite)" : ""));
        }
        View screen = channels.getWindow().getDecorView();
        // Uses the window's size after layout; the NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Named after the activity's simple name, such as SplashTV.png; the target folder must
        // already exist.
        File png = new File("target", launcher.substring(launcher.lastIndexOf('.') + 1) + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getPath());
        server.stop();
    }
}
