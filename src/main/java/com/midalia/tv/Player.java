/*
 * Plays live TV channels full screen. The channel lists, a name-to-index map and the favourites
 * arrive as intent extras, and the channel at currentPosition streams through ExoPlayer as a
 * looped DASH or HLS source. A header with the channel logo and programme guide, and a horizontal
 * channel strip, are shown and hidden by touch, remote keys and scrolling. Vertical drags or wheel
 * scrolls change volume on the right half of the player and brightness on the left half. All timed
 * hiding goes through one Handler. On exit the lists, favourites and brightness go back as the
 * activity result.
 */
package com.midalia.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.banners.BannerView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Player extends Activity implements View.OnClickListener, View.OnGenericMotionListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener, com.google.android.exoplayer2.Player.EventListener, PlayerAdapter.PlayerSelectListener, PlayerAdapter.PlayerStateListener {

    /**
     * Message codes for handler. Every delayed send is preceded by removeMessages for the same
     * code, so at most one timer per code is pending and the latest call wins.
     */
    private static final int MESSAGE_HIDE_WINDOW = 2;
    private static final int MESSAGE_HIDE_CONTROLS = 1;
    private static final int MESSAGE_REQUEST_FOCUS = 4;
    private static final int MESSAGE_FORCE_FULLSCREEN = 3;
    private Handler handler;
    /**
     * Replaced in onCreate by immersive flags on API 19+ or low-profile below. It is also the bit
     * mask that onSystemUiVisibilityChange tests.
     */
    private int uiVisibilityFlags = 1;

    private WindowManager.LayoutParams windowParams;

    private MediaSource mediaSource;

    private RecyclerView.LayoutManager layoutManager;

    private SimpleExoPlayer exoPlayer;
    private DefaultDataSourceFactory dataSourceFactory;
    private PlayerView playerView;
    /**
     * playlists is the list on screen and is indexed by currentPosition. fullPlaylists is indexed
     * through playlistPositions, and its Channel objects carry the favourite flag that onUpdate
     * changes.
     */
    private ArrayList<Channel> fullPlaylists, playlists;

    private ProgressBar progressBar;
    private TextView errorView;

    private RecyclerView navigationList;

    private String lastChannelName;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Maps a channel name to its index in fullPlaylists.
     */
    private HashMap<String, Integer> playlistPositions;
    private ProgressBar timeProgressBar;

    private LinearLayout headerLayout, navLayout;

    private Image pauseButton, exitButton;

    private AudioManager audioManager;

    private RelativeLayout timeContainer;

    private TextView currentProgramView, nextProgramView, timeStartView, timeEndView;

    private ImageView logoView;

    private PlaylistManager appSettings;
    private boolean isAll;
    private CardView overlayBox;

    private TextView valueView;
    private ImageView iconView;
    /**
     * Cached music-stream volume in device steps, read in onCreate. Gesture handlers nudge it by
     * one before adjustVolume clamps it.
     */
    private int volume = 0;
    private BannerView bannerView;
    /**
     * Y of the last gesture point. Each volume or brightness step is measured from it and then it
     * is moved forward.
     */
    private float touchY = 0.0F;
    /**
     * True from ACTION_DOWN until a move more than 250 ms after the down. It separates a tap,
     * which toggles the controls on release, from a drag.
     */
    private boolean isTouching = false;
    /**
     * Zero means no retry window is open. Otherwise it holds the wall-clock time after which
     * onPlayerError stops retrying.
     */
    private long retryDeadline = 0L;
    private float cornerRadius;
    private HashMap<String, String> favorites;
    private boolean isPlaying = true;
    private int navImageSize;
    private int currentPosition;
    private Tracker tracker;
    private PlayerAdapter channelAdapter;


    /**
     * Finds the programme airing at time (milliseconds of day) on the current channel for today's
     * date, with the date taken in GMT+03:00. It left-joins the programme whose start equals this
     * one's end, so "next" is null when no such row exists. The channel name and date are bound as
     * parameters, and time is concatenated into the SQL.
     */
    private Cursor queryProgram(ProgramDatabase database, long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        return database.db.rawQuery("SELECT cur.title AS current,cur.start,cur.end,nex.title AS next FROM programm cur LEFT JOIN programm nex ON nex.start = cur.end AND nex.channel = cur.channel WHERE cur.channel = ? AND cur.start <= " + time + " AND cur.end > " + time + " AND cur.date = ?", new String[]{String.valueOf(playlists.get(currentPosition).getName()), format.format(new Date())});
    }

    /**
     * Formats a remaining duration, using the hours pattern above one hour and minutes only
     * otherwise. Subtracting the raw zone offset makes the local-time formatter show the duration
     * as if counted from midnight UTC. For example, 5,400,000 ms (90 min) takes the hours branch
     * and renders 01 and 30.
     */
    private String formatTime(long time, String title) {
        Resources res = getResources();
        SimpleDateFormat timeFormat;
        if (time > 3600000L) {
            timeFormat = new SimpleDateFormat(res.getString(R.string.hours, "HH", "mm"));
        } else
            timeFormat = new SimpleDateFormat(res.getString(R.string.minute, "mm"));
        // With no programme after this one, only the time left shows.
        return timeFormat.format(time - TimeZone.getDefault().getRawOffset()) + (title == null ? "" : title);
    }

    /**
     * Adds the delta to the window brightness and clamps it to 0.01–1. The clamp keeps the value
     * from going negative, which in WindowManager.LayoutParams would mean "use the system
     * default". For example, 0.95 + 0.1 clamps to 1 and shows 100%. The new value is shown in the
     * overlay and applied to the window.
     */
    private void adjustBrightness(float brightnessDelta) {
        overlayBox.setVisibility(View.VISIBLE);
        windowParams.screenBrightness = windowParams.screenBrightness + brightnessDelta;
        if (windowParams.screenBrightness<=1F) {
            if (windowParams.screenBrightness < 0.01F)
                windowParams.screenBrightness = 0.01F;
        } else
            windowParams.screenBrightness = 1F;
        iconView.setImageResource(R.drawable.ic_brightness);
        valueView.setText((int) (windowParams.screenBrightness * 100) + "%");
        getWindow().setAttributes(windowParams);
    }

    /**
     * Fills the guide views from the first row, if there is one, and closes the cursor in every
     * case. The progress bar counts 10-second units: a one-hour show (3,600,000 ms) gives max 360,
     * and 15 minutes in gives progress 90.
     */
    private void showProgram(Cursor cursor, long time) {
        if (cursor.moveToFirst()) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            long startTime = cursor.getLong(cursor.getColumnIndex("start")), endTime = cursor.getLong(cursor.getColumnIndex("end"));
            currentProgramView.setText(cursor.getString(cursor.getColumnIndex("current")));
            timeStartView.setText(timeFormat.format(startTime));
            timeProgressBar.setMax((int) (endTime - startTime) / 10000);
            timeProgressBar.setProgress((int) (time - startTime) / 10000);
            timeEndView.setText(timeFormat.format(endTime));
            // Shows the time left until the current show ends, followed by the next title.
            nextProgramView.setText(formatTime(endTime - time, cursor.getString(cursor.getColumnIndex("next"))));
            timeContainer.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    /**
     * Turns a fraction of the view height into steps of the stream maximum and adds them to the
     * cached volume. The cached value is clamped first, because callers may have pushed it past
     * the bounds with their ±1 step. For example, with max 15, volume 7 and delta 0.2: 3 + 7 = 10,
     * shown as (int)(10/15×100) = 66%.
     */
    private void adjustVolume(float volumeDelta) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume < 0) volume = 0;
        if (volume > maxVolume) volume = maxVolume;
        overlayBox.setVisibility(View.VISIBLE);
        int newVolume = (int) (maxVolume * volumeDelta) + volume;
        if (newVolume > maxVolume) newVolume = maxVolume;
        if (newVolume < 0) newVolume = 0;
        // Callers set the stream to volume afterwards, so it keeps the added steps.
        volume = newVolume;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        int percent = (int) (newVolume * 1.0 / maxVolume * 100.0);
        iconView.setImageResource(percent == 0 ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
        valueView.setText(percent == 0 ? "0%" : percent + "%");
    }

    /**
     * Hiding also returns focus to the player, so that Enter and D-pad centre reach its key
     * listener again. Showing reloads the guide, highlights the current channel and scrolls it to
     * the strip's start, then moves focus to the strip after 500 ms. This method never schedules
     * hiding itself; callers post MESSAGE_HIDE_CONTROLS.
     */
    private void setControlsHidden(boolean hidden) {
        if (hidden) {
            bannerView.setVisibility(View.GONE);
            playerView.requestFocus();
            headerLayout.setVisibility(View.GONE);
            navLayout.setVisibility(View.GONE);
            return;
        }
        loadChannelInfo();
        channelAdapter.setSelected(currentPosition);
        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(currentPosition, 0);
        bannerView.setVisibility(View.VISIBLE);
        handler.removeMessages(MESSAGE_REQUEST_FOCUS);
        handler.sendEmptyMessageDelayed(MESSAGE_REQUEST_FOCUS, 500L);
        headerLayout.setVisibility(View.VISIBLE);
        navLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the guide views and loads the logo, then handles only channels whose id is not -1.
     * The lookup time is the current moment shifted by the raw zone offset and reduced to
     * milliseconds of day. If the local database has no row, EpgLoader fetches the guide and the
     * query runs again once it reports loaded. In that case the database stays open until the
     * callback closes it.
     */
    private void loadChannelInfo() {
        timeContainer.setVisibility(View.GONE);
        Channel channel = playlists.get(currentPosition);
        Picasso.with(this).load(channel.getLogoUrl()).resize(navImageSize, navImageSize).transform(new RoundedCornersTransform(cornerRadius)).placeholder(R.drawable.loading).into(logoView);
        currentProgramView.setText("");
        timeStartView.setText("");
        timeEndView.setText("");
        nextProgramView.setText("");
        int channelId = channel.getId();
        if (channelId != -1) {
            ProgramDatabase database = new ProgramDatabase(this);
            database.openReadable();
            long time = appSettings.toMillisOfDay(new Date().getTime() - TimeZone.getDefault().getRawOffset());
            Cursor cursor = queryProgram(database, time);
            if (cursor.getCount() == 0) {
                cursor.close();
                new EpgLoader(this, channel.getName(), channelId, channel.getNumber(), getIntent().getStringExtra("userAgent")).setListener(new EpgLoader.EpgLoadListener() {
                    @Override
                    public void onLoaded() {
                        // Views may be touched only on the main thread, so the re-query and
                        // display are posted to its looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showProgram(queryProgram(database, time), time);
                                database.close();
                            }
                        });
                    }
                });
            } else {
                cursor.moveToFirst();
                showProgram(cursor, time);
                database.close();
            }
        }
    }

    /**
     * Resolves the theme's preferred list item height in pixels, or 0 if the attribute is missing.
     * It is the pixel step for one wheel notch on the channel strip, so 0 stops wheel scrolling
     * there.
     */
    private float getListItemHeight() {
        float listItemHeight;
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true))
            listItemHeight = typedValue.getDimension(getResources().getDisplayMetrics());
        else
            listItemHeight = 0.0F;
        return listItemHeight;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.player);
        // One handler serves all UI timers, with each code mapped to one action. Returning false
        // passes the message on to the Handler's own handleMessage.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MESSAGE_HIDE_CONTROLS) setControlsHidden(true);
                if (msg.what == MESSAGE_HIDE_WINDOW) overlayBox.setVisibility(View.GONE);
                if (msg.what == MESSAGE_FORCE_FULLSCREEN)
                    getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
                if (msg.what == MESSAGE_REQUEST_FOCUS) navigationList.requestFocus();
                return false;
            }
        });
        appSettings = new PlaylistManager();
        // Starts the timer whose adTimedOut flag playCurrentChannel checks before choosing an
        // interstitial over playback.
        appSettings.startAdTimer();
        tracker = GoogleAnalytics.getInstance(this).newTracker(appSettings.getTrackerId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        uiVisibilityFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_LOW_PROFILE;
        navigationList = (RecyclerView) findViewById(R.id.navigationView);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        errorView = (TextView) findViewById(R.id.error);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        timeContainer = (RelativeLayout) findViewById(R.id.timeCont);
        currentProgramView = (TextView) findViewById(R.id.current);
        timeStartView = (TextView) findViewById(R.id.timeStart);
        timeProgressBar = (ProgressBar) findViewById(R.id.progressTime);
        timeEndView = (TextView) findViewById(R.id.timeEnd);
        nextProgramView = (TextView) findViewById(R.id.next);
        pauseButton = (Image) findViewById(R.id.pause);
        exitButton = (Image) findViewById(R.id.exit);
        navLayout = (LinearLayout) findViewById(R.id.nav);
        bannerView = (BannerView) findViewById(R.id.banner);
        logoView = (ImageView) findViewById(R.id.logo);
        overlayBox = (CardView) findViewById(R.id.box);
        iconView = (ImageView) findViewById(R.id.icon);
        valueView = (TextView) findViewById(R.id.value);
        pauseButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        pauseButton.setColors(Color.WHITE, -13394231);
        exitButton.setColors(Color.WHITE, -13394231);
        navigationList.setOnGenericMotionListener(this);

        Intent intent = getIntent();
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // These extras must be present. playlists and currentPosition are used by
        // playCurrentChannel below, and the other maps by onUpdate and saveAndExit.
        fullPlaylists = (ArrayList<Channel>) intent.getExtras().getSerializable("fullPlaylists");
        playlists = (ArrayList<Channel>) intent.getExtras().getSerializable("playlists");
        playlistPositions = (HashMap<String, Integer>) intent.getExtras().getSerializable("playlistPositions");
        favorites = (HashMap<String, String>) intent.getExtras().getSerializable("favorite");

        preferences = getSharedPreferences(PlaylistManager.prefsName, Context.MODE_PRIVATE);
        // Index into playlists of the channel to start with, default 0.
        currentPosition = intent.getIntExtra("id", 0);
        isAll = intent.getBooleanExtra("isAll", false);

        overlayBox.setVisibility(View.GONE);
        handler.removeMessages(MESSAGE_HIDE_CONTROLS);
        handler.removeMessages(MESSAGE_HIDE_WINDOW);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        navigationList.setLayoutManager(layoutManager);
        navigationList.setHasFixedSize(true);

        appSettings.setupAds(this, bannerView);

        channelAdapter = new PlayerAdapter(this, isAll, playlists, playlistPositions, currentPosition);
        channelAdapter.setSelectListener(this);
        channelAdapter.setStateListener(this);
        navigationList.setAdapter(channelAdapter);
        // Any change of scroll state restarts the 5-second hide timer, so the strip stays up while
        // the user browses it.
        navigationList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                handler.removeMessages(MESSAGE_HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 5000L);
            }
        });
        channelAdapter.setRefreshListener(new PlayerAdapter.PlayerRefreshListener() {
            @Override
            public void onRefresh() {
                handler.removeMessages(MESSAGE_HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 5000L);
            }
        });

        navImageSize = (int) getResources().getDimension(R.dimen.navimg);
        cornerRadius = getResources().getDimension(R.dimen.radius);

        windowParams = getWindow().getAttributes();
        // The saved brightness is restored, default 0.5. saveAndExit writes the value back.
        windowParams.screenBrightness = preferences.getFloat("brightness", 0.5F);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(new AdaptiveTrackSelection.Factory())).build();

        playerView = (PlayerView) findViewById(R.id.player);
        // The same user agent from the intent is passed to EpgLoader for guide downloads.
        dataSourceFactory = new DefaultDataSourceFactory(this, intent.getStringExtra("userAgent"), new DefaultBandwidthMeter());
        exoPlayer.addListener(this);
        playerView.setOnTouchListener(this);
        playerView.setOnGenericMotionListener(this);
        playCurrentChannel();
        // Enter or D-pad centre on the player, on both key down and key up, shows the controls. It
        // schedules the overlay to hide after 1 s and the controls after 5 s, and consumes the
        // key.
        playerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int code, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) && (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    handler.removeMessages(MESSAGE_HIDE_WINDOW);
                    handler.sendEmptyMessageDelayed(MESSAGE_HIDE_WINDOW, 1000L);
                    handler.removeMessages(MESSAGE_HIDE_CONTROLS);
                    handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 5000L);
                    setControlsHidden(false);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Chooses DASH when Util infers it from the URI and HLS otherwise. The HLS source uses
     * DefaultLoadErrorHandlingPolicy(1), a minimum loadable retry count of 1. The current stream
     * is stopped before anything else. If the ad timer has run out and an interstitial is loaded,
     * the ad is shown and this channel is not prepared; mediaSource and isPlaying are already set,
     * so a later onResume prepares it. Otherwise the player is attached, a looping source
     * prepared, hiding scheduled, the guide loaded and an "open" event sent with the channel name.
     */
    public void playCurrentChannel() {
        Channel currentChannel = playlists.get(currentPosition);
        // lastChannelName is kept only outside "all" mode, where onUpdate uses it to find
        // the playing channel again.
        if (!isAll) lastChannelName = currentChannel.getName();
        Uri uri = Uri.parse(currentChannel.getStreamUrl());
        if (Util.inferContentType(uri) == C.TYPE_DASH)
            mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory).createMediaSource(uri);
        else
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(1)).createMediaSource(uri);
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        exoPlayer.setPlayWhenReady(true);
        isPlaying = true;
        pauseButton.setImageResource(R.drawable.ic_pause);
        if (appSettings.adTimedOut && appSettings.interstitial.isAdLoaded())
            appSettings.showInterstitial(this);
        else
        {
            playerView.setPlayer(exoPlayer);
            exoPlayer.prepare(new LoopingMediaSource(mediaSource));
            handler.removeMessages(MESSAGE_HIDE_CONTROLS);
            handler.removeMessages(MESSAGE_HIDE_WINDOW);
            handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 5000L);
            loadChannelInfo();
            tracker.send(new HitBuilders.EventBuilder().setCategory("open").setAction(currentChannel.getName()).build());
        }
    }

    /**
     * currentPosition is updated first, so the permission callback plays the chosen channel once
     * request 1024 is granted.
     */
    @Override
    public void onSelect(int position)
    {
        currentPosition = position;
        if (appSettings.hasStoragePermission(this))
            playCurrentChannel();
        else
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1024);
    }

    /**
     * Pause flips playWhenReady together with isPlaying. onPause and onResume read isPlaying to
     * decide whether to stop and re-prepare. Either button press restarts the 5-second hide timer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit:
                saveAndExit();
                return;
            case R.id.pause:
                handler.removeMessages(MESSAGE_HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 5000L);
                if (exoPlayer.getPlayWhenReady()) {
                    pauseButton.setImageResource(R.drawable.ic_play);
                    exoPlayer.setPlayWhenReady(false);
                    isPlaying = false;
                } else {
                    pauseButton.setImageResource(R.drawable.ic_pause);
                    exoPlayer.setPlayWhenReady(true);
                    isPlaying = true;
                }
                return;
        }
    }

    /**
     * For the player, touchY is read from this same event first, so the delta passed to
     * adjustVolume or adjustBrightness is 0. The real change is the ±1 volume step or ±0.1
     * brightness; for example, volume 7 with the wheel up becomes 8. Both views return true, even
     * for non-scroll events.
     */
    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        if (view.getId() == R.id.player) {
            touchY = event.getAxisValue(MotionEvent.AXIS_Y);
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0F) {
                    // Right-half test: with width 1921, width − width/2 = 961, so x ≥ 961 controls
                    // volume.
                    if (playerView.getWidth() - (playerView.getWidth() / 2) <= (int) event.getX()) {
                        ++volume;
                        adjustVolume((touchY - event.getAxisValue(MotionEvent.AXIS_Y)) / playerView.getHeight());
                        touchY = event.getAxisValue(MotionEvent.AXIS_Y);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    } else {
                        windowParams.screenBrightness += 0.1F;
                        adjustBrightness((touchY - event.getAxisValue(MotionEvent.AXIS_Y)) / playerView.getHeight());
                        touchY = event.getAxisValue(MotionEvent.AXIS_Y);
                    }
                } else {
                    if (playerView.getWidth() - (playerView.getWidth() / 2) <= (int) event.getX()) {
                        --volume;
                        adjustVolume((touchY - event.getAxisValue(MotionEvent.AXIS_Y)) / playerView.getHeight());
                        touchY = event.getAxisValue(MotionEvent.AXIS_Y);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    } else {
                        overlayBox.setVisibility(View.GONE);
                        windowParams.screenBrightness -= 0.1F;
                        adjustBrightness((touchY - event.getAxisValue(MotionEvent.AXIS_Y)) / playerView.getHeight());
                        touchY = event.getAxisValue(MotionEvent.AXIS_Y);
                    }
                }
                handler.removeMessages(MESSAGE_HIDE_WINDOW);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_WINDOW, 3000L);
            }
        } else if (view.getId() == R.id.navigationView) {
            // Only pointer-class wheel scrolls move the strip: it shifts sideways by AXIS_VSCROLL
            // × item height, for example 1.0 × 144 px = 144 px. The 5-second hide timer then
            // restarts.
            if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL) {
                float vscroll = layoutManager.canScrollHorizontally() ? event.getAxisValue(MotionEvent.AXIS_VSCROLL) : 0.0f;
                if (vscroll != 0.0f) {
                    float scrollFactor = getListItemHeight();
                    navigationList.scrollBy((int) (vscroll * scrollFactor), 0);
                }
                handler.removeMessages(MESSAGE_HIDE_CONTROLS);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 5000L);
            }
        } else
            return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a single grant for request 1024 starts playback; any other result leaves the
        // channel unplayed.
        if (grantResults.length == 1 && requestCode == 1024 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            playCurrentChannel();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through saveAndExit, so the result bundle and brightness are stored before
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndExit();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                progressBar.setVisibility(View.VISIBLE);
                pauseButton.setEnabled(false);
                errorView.setVisibility(View.GONE);
                return;
            case ExoPlayer.STATE_READY:
                // Resetting the deadline on READY means the next error opens a fresh 10-second
                // retry window.
                retryDeadline = 0L;
                progressBar.setVisibility(View.GONE);
                pauseButton.setEnabled(true);
                return;
            default:
                return;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // keep retrying for ten seconds before showing the error
        if (retryDeadline == 0L) retryDeadline = System.currentTimeMillis() + 10000L;
        // Worked example: an error at t = 0 sets the deadline to 10,000 ms, and errors until then
        // re-prepare the same source. An error at 12,000 ms detaches the player, shows the error
        // text and logs an "error" event with the channel name and error text. It also resets the
        // deadline to 0 so a later channel starts clean.
        if (retryDeadline >= System.currentTimeMillis())
            exoPlayer.prepare(new LoopingMediaSource(mediaSource));
        else {
            playerView.setPlayer(null);
            retryDeadline = 0L;
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            tracker.send(new HitBuilders.EventBuilder().setCategory("error").setAction(playlists.get(currentPosition).getName()).setLabel(error.toString()).build());
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPause() {
        // A user-paused player is left prepared rather than stopped, so onResume has nothing to
        // re-prepare for it.
        if (exoPlayer != null && isPlaying)
            exoPlayer.stop();
        handler.removeMessages(MESSAGE_HIDE_CONTROLS);
        handler.removeMessages(MESSAGE_HIDE_WINDOW);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebuilds the stream stopped in onPause, hides the controls and re-applies immersive
        // flags at once.
        if (exoPlayer != null && isPlaying)
            exoPlayer.prepare(new LoopingMediaSource(mediaSource));
        setControlsHidden(true);
        handler.removeMessages(MESSAGE_FORCE_FULLSCREEN);
        handler.sendEmptyMessage(MESSAGE_FORCE_FULLSCREEN);
        super.onResume();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // When none of the requested flag bits remain, for example after a swipe reveals the
        // system bars, the flags are applied again after 1.5 s.
        if ((uiVisibilityFlags & visibility) == 0) {
            handler.removeMessages(MESSAGE_FORCE_FULLSCREEN);
            handler.sendEmptyMessageDelayed(MESSAGE_FORCE_FULLSCREEN, 1500L);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true for every action keeps the MOVE and UP events of the gesture coming to
        // this listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                handler.removeMessages(MESSAGE_HIDE_WINDOW);
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_WINDOW, 1000L);
                // Only a tap toggles the controls. Hiding cancels the pending timer, and showing
                // schedules hiding after 5 s.
                if(isTouching) {
                    if (headerLayout.isShown()) {
                        setControlsHidden(true);
                        handler.removeMessages(MESSAGE_HIDE_CONTROLS);
                    } else {
                        setControlsHidden(false);
                        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 5000L);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                touchY = event.getY();
                isTouching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // For the step, a finger more than 5 px above touchY nets +1, more than 5 px below
                // nets −1, and within 5 px both branches cancel out. Example: with height 1000, a
                // 20 px upward move with max 15 gives (int)(0.02×15) = 0 extra steps, so only the
                // +1 applies.
                if(event.getEventTime() - event.getDownTime() > 250) {
                    isTouching = false;
                    if (playerView.getWidth() - (playerView.getWidth() / 2) <= (int) event.getX()) {
                        if((touchY + 5F) > event.getY()) ++volume;
                        if((touchY - 5F) < event.getY()) --volume;
                        adjustVolume((touchY - event.getY()) / playerView.getHeight());
                        touchY = event.getY();
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    } else {
                        if((touchY + 5F) > event.getY())
                            windowParams.screenBrightness += 0.1F;
                        if((touchY - 5F) < event.getY())
                            windowParams.screenBrightness -= 0.1F;
                        adjustBrightness((touchY - event.getY()) / playerView.getHeight());
                        touchY = event.getY();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Brightness is committed synchronously. playlists goes back only outside "all" mode, with
     * fullPlaylists and favourites always included, under RESULT_OK. Timers are cancelled and the
     * player and banner released before finish.
     */
    private void saveAndExit() {
        editor = preferences.edit();
        editor.putFloat("brightness", windowParams.screenBrightness).commit();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("fullPlaylists", fullPlaylists);
        if(!isAll)
            bundle.putSerializable("playlists", playlists);
        bundle.putSerializable("favorite", favorites);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        handler.removeMessages(MESSAGE_HIDE_CONTROLS);
        handler.removeMessages(MESSAGE_HIDE_WINDOW);
        handler.removeMessages(MESSAGE_FORCE_FULLSCREEN);
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }
        if(bannerView != null)
            bannerView.destroy();
        finish();
    }

    /**
     * playlistPositions maps a channel name to its index in fullPlaylists, and a name missing from
     * it throws when unboxed. The favorites map is saved hex-serialized on every toggle.
     */
    @Override
    public void onUpdate(String channelName, int position) {
        Channel fullChannel = fullPlaylists.get(playlistPositions.get(channelName));
        // The favourite flag is toggled both in the map and on the channel in fullPlaylists.
        if (favorites.containsKey(channelName)) {
            favorites.remove(channelName);
            fullChannel.setFavorite(false);
        } else {
            favorites.put(channelName, "");
            fullChannel.setFavorite(true);
        }
        editor = preferences.edit();
        editor.putString("favorite", new HexSerializer().serialize(favorites)).commit();
        // Outside "all" mode, toggling the playing channel keeps its index, clamped to the list's
        // new last index, and replays. For example, with 3 channels and position 3 it plays index
        // 2, and with none left it exits. Otherwise the playing channel is found again by name,
        // since its index may have moved.
        if(!isAll) {
            if(currentPosition == position) {
                int lastPosition = playlists.size() - 1;
                if(lastPosition == -1) {
                    saveAndExit();
                    return;
                }
                currentPosition = lastPosition > position ? position : lastPosition;
                playCurrentChannel();
            }
            else
                currentPosition = channelAdapter.findPosition(lastChannelName);
        }
        channelAdapter.notifyDataSetChanged();
        handler.removeMessages(MESSAGE_HIDE_CONTROLS);
        // A shorter 2-second hide delay follows a favourite toggle.
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CONTROLS, 2000L);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }
}
