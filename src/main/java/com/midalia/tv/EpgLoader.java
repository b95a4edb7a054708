/*
 * Fills a local SQLite guide table for one channel on a background thread. Inside one transaction
 * it deletes rows dated before today. When a channel id is given, it then fetches today's schedule
 * and the next day's, and stores each program with an end time taken from the start of the program
 * after it. Errors stop the work quietly, and whatever was written before the failure is still
 * committed. The loaded flag and the listener share the object's lock, so a listener is called
 * whether it was set before or after the thread ends.
 */
package com.midalia.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgLoader {

    private EpgLoadListener loadListener;
    private boolean loaded;
    private String epgHost;

    /**
     * All work runs on a new thread, and onLoaded is called from that thread, not the main one;
     * a listener set after the thread has finished is called at once by setListener.
     */
    public EpgLoader(final Context context, final String channel, final int channelId, final int gmtOffset, final String ua) {
        // The guide's scheme and host are a setting, so that the guide can be served from elsewhere.
        epgHost = context.getSharedPreferences(PlaylistManager.prefsName, Context.MODE_PRIVATE).getString("epgHost", "https://tv.mail.ru");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Day strings use GMT+3 whatever the device zone, so the cleanup cutoff and the
                // requested dates follow that zone.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
                ProgramDatabase program = new ProgramDatabase(context);
                program.openWritable();
                SQLiteStatement programStatement = program.db.compileStatement("INSERT INTO programm VALUES(?,?,?,?,?,?)");
                try {
                    program.db.beginTransactionNonExclusive();
                    // yyyy-MM-dd strings sort in date order, so a text comparison removes every
                    // row from earlier days.
                    program.db.execSQL("DELETE FROM programm WHERE date < '" + dateFormat.format(new Date()) + "'");
                    // With channelId -1 no schedule is fetched, and only old rows are removed.
                    if (channelId != -1) {
                        JSONObject tvProgram = fetchSchedule(channelId, dateFormat.format(new Date()), ua);
                        JSONArray pastPrograms = tvProgram.getJSONArray("past");
                        JSONArray currentPrograms = tvProgram.getJSONArray("current");
                        int pastCount = pastPrograms.length();
                        // Each program ends where the following one starts
                        for (int p = 0; p < pastCount; p++) {
                            storeProgram(program, channel, gmtOffset, pastPrograms.getJSONObject(p), p == pastCount - 1 ? currentPrograms.getJSONObject(0) : pastPrograms.getJSONObject(p + 1), programStatement);
                        }
                        // 86400000 ms is one day, so this asks for the following day. Only its
                        // current array is used, to close today's last program.
                        JSONArray nextDayPrograms = fetchSchedule(channelId, dateFormat.format(new Date().getTime() + 86400000), ua).getJSONArray("current");
                        int currentCount = currentPrograms.length();
                        for (int c = 0; c < currentCount; c++) {
                            // Today's final program ends at the next day's first event; if that
                            // list is empty, it ends at its own start.
                            storeProgram(program, channel, gmtOffset, currentPrograms.getJSONObject(c), c == currentCount - 1 ? (nextDayPrograms.length() == 0 ? currentPrograms.getJSONObject(c) : nextDayPrograms.getJSONObject(0)) : currentPrograms.getJSONObject(c + 1), programStatement);
                        }
                    }
                } catch (Exception ignored) {
                }
                // Reached even after an exception, so rows inserted before the failure are
                // committed rather than rolled back.
                if (program.db.inTransaction()) {
                    program.db.setTransactionSuccessful();
                    program.db.endTransaction();
                }
                program.close();
                synchronized (EpgLoader.this) {
                    loaded = true;
                    if (loadListener != null) loadListener.onLoaded();
                }
            }
        }).start();
    }

    /**
     * Sends a GET to epgHost with the channel id, date, User-Agent and Referer. It returns the
     * event object of the first schedule entry, which holds the past and current arrays. Any
     * network or parse failure yields null, so the caller's next call throws and run's catch ends
     * the load.
     */
    private JSONObject fetchSchedule(int channelId, String date, String ua) {
        try {
            String response = new OkHttpClient().newCall(new Request.Builder().url(epgHost + "/ajax/channel/?region_id=70&channel_type=&channel_id=" + channelId + "&date=" + date).header("User-Agent", ua).addHeader("Referer", "https://tv.mail.ru/moskva/channel/" + channelId + "/").build()).execute().body().string();
            if (response != null) return new JSONObject(response).getJSONArray("schedule").getJSONObject(0).getJSONObject("event");
        } catch (Exception ignored) {
        }
        return null;
    }

    private void storeProgram(ProgramDatabase program, String channel, int gmtOffsetHours, JSONObject currentData, JSONObject nextData, SQLiteStatement programStatement) throws ParseException, JSONException {
        int gmtOffset = 3600000 * gmtOffsetHours;
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm"), dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // serverDate uses the default time zone, unlike the GMT+3 format in run.
        String serverDate = dateFormat.format(new Date());
        PlaylistManager loader = new PlaylistManager();
        // Both times come from HH:mm strings shifted back by the offset, for example 10800000 ms
        // for 3 hours, before toMillisOfDay.
        long startTime = loader.toMillisOfDay(timeFormat.parse(currentData.getString("start")).getTime() - gmtOffset), endTime = loader.toMillisOfDay(timeFormat.parse(nextData.getString("start")).getTime() - gmtOffset);
        // Skip programs already stored for this channel and day
        Cursor cursor = program.db.rawQuery("SELECT _id FROM programm WHERE channel = ? AND start = " + startTime + " AND end = " + endTime + " AND date = ?", new String[]{channel, serverDate});
        try {
            // Inserts only when no row has the same channel, start, end and date, so reloading a
            // day adds no duplicates.
            if (cursor.getCount() == 0) {
                program.insertProgram(channel, currentData.getString("name"), startTime, endTime, serverDate, programStatement);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Shares the worker's lock, so loaded and loadListener never change between the check and the
     * call. A late listener runs on the caller's thread.
     */
    public synchronized void setListener(EpgLoadListener listener) {
        this.loadListener = listener;
        if (loaded) listener.onLoaded();
    }

    public interface EpgLoadListener {
        void onLoaded();
    }
}
