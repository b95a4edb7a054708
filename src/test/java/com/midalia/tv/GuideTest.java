package com.midalia.tv;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuideTest extends StandIn {

    private static final long HOUR = 3600000L;

    @Test
    public void theHeaderShowsTheProgrammeOnAirAndTheNextOne() throws Exception {
        Player player = play(launch(), 0);
        // The day's programmes of channel 1 in the stand-in's data, times in the guide's zone,
        // which the device is in.
        List<String[]> day = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/schedule.txt")))
            if (line.startsWith("1 ")) day.add(line.split(" ", 3));
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        int on = 0;
        while (on + 1 < day.size() && day.get(on + 1)[1].compareTo(now) <= 0) on++;
        // The modulo wraps past the last programme to the first one of the day.
        String[] next = day.get((on + 1) % day.size());
        press(player.findViewById(R.id.player), KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN);
        // Parsing only HH:mm gives a time on 1 January 1970 in the device zone, so these values
        // are GMT milliseconds and may be negative.
        long start = new SimpleDateFormat("HH:mm").parse(day.get(on)[1]).getTime(), end = new SimpleDateFormat("HH:mm").parse(next[1]).getTime();
        // Rows hold the time of day in GMT: a programme across midnight there is not found.
        if ((start + 24 * HOUR) % (24 * HOUR) >= (end + 24 * HOUR) % (24 * HOUR)) {
            long waited = SystemClock.uptimeMillis();
            // Waits two seconds, so a late guide answer would have had time to show the header
            // before the check.
            runUntil(() -> SystemClock.uptimeMillis() - waited >= 2000, 3000);
            assertEquals(View.GONE, player.findViewById(R.id.timeCont).getVisibility());
            return;
        }
        runUntil(() -> player.findViewById(R.id.timeCont).getVisibility() == View.VISIBLE, 5000);
        assertEquals(day.get(on)[2], text(player, R.id.current));
        assertEquals(day.get(on)[1], text(player, R.id.timeStart));
        assertEquals(next[1], text(player, R.id.timeEnd));
        assertTrue(text(player, R.id.next).startsWith("in "));
        assertTrue(text(player, R.id.next).endsWith(", " + next[2]));
        ProgressBar progress = (ProgressBar) player.findViewById(R.id.progressTime);
        // The bar counts in 10-second steps, so 09:00–21:00 gives 43,200,000 / 10,000 = 4,320.
        assertEquals((int) ((end - start + 24 * HOUR) % (24 * HOUR) / 10000), progress.getMax());
        assertTrue(progress.getProgress() >= 0 && progress.getProgress() <= progress.getMax());

        // A channel without a guide id shows only its logo.
        player.onSelect(2);
        assertEquals(View.GONE, player.findViewById(R.id.timeCont).getVisibility());
        assertEquals("", text(player, R.id.current));
    }

    @Test
    public void formatTimeShowsMinutesUpToAnHourAndHoursBeyond() throws Exception {
        Player player = Robolectric.buildActivity(Player.class).get();
        Method formatTime = Player.class.getDeclaredMethod("formatTime", long.class, String.class);
        formatTime.setAccessible(true);
        // 90 minutes is shown as hours and minutes, 01:30; 45 minutes is shown in minutes.
        assertEquals("in 01:30, News", formatTime.invoke(player, 90 * 60000L, "News"));
        assertEquals("in 45 min, News", formatTime.invoke(player, 45 * 60000L, "News"));
    }

    // The guide server for EpgLoader's rules: each date's answer as the test sets it.
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Counts every hit, so a test can prove a load sent no request.
     */
    private final AtomicInteger requests = new AtomicInteger();

    private static String day(long offset) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The date in the device zone at now plus offset, in the yyyy-MM-dd form the server keys
        // its answers on.
        return format.format(new Date().getTime() + offset);
    }

    private static String event(String past, String current) {
        // Builds the body as the loader reads it: the day's past and current events, each with a
        // start and a name.
        return "{\"schedule\":[{\"event\":{\"past\":[" + past + "],\"current\":[" + current + "]}}]}";
    }

    private HttpServer guide() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer guide = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        guide.createContext("/", exchange -> {
            requests.incrementAndGet();
            String query = exchange.getRequestURI().getQuery();
            // Everything after "date=" is the key, so date must be the query's last parameter. An
            // unknown date gets a body that is not JSON, which makes that fetch fail.
            byte[] body = answers.getOrDefault(query.substring(query.indexOf("date=") + 5), "garbage").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        guide.start();
        // The "epgHost" preference is set to this server before any loader is created.
        preferences.edit().putString("epgHost", "http://localhost:" + guide.getAddress().getPort()).commit();
        return guide;
    }

    private static void load(String channel, int id) throws Exception {
        boolean[] loaded = {false};
        // The 3 is the offset of GMT+03:00, as the stored hours below show.
        new EpgLoader(RuntimeEnvironment.getApplication(), channel, id, 3, "test").setListener(() -> loaded[0] = true);
        runUntil(() -> loaded[0], 5000);
    }

    /**
     * title: start-end, each in ms of the day in GMT, for every stored row of the channel.
     */
    private static Map<String, String> rows(String channel) {
        ProgramDatabase database = new ProgramDatabase(RuntimeEnvironment.getApplication());
        database.openReadable();
        Map<String, String> rows = new HashMap<>();
        Cursor cursor = database.db.rawQuery("SELECT title, start, end FROM programm WHERE channel = ?", new String[]{channel});
        while (cursor.moveToNext()) rows.put(cursor.getString(0), cursor.getLong(1) / HOUR + "-" + cursor.getLong(2) / HOUR);
        cursor.close();
        database.close();
        return rows;
    }

    private static void storeOldRow() {
        ProgramDatabase database = new ProgramDatabase(RuntimeEnvironment.getApplication());
        database.openWritable();
        // Dated 2000-01-01, long before any loaded day, so a load should delete it.
        database.db.execSQL("INSERT INTO programm (channel, title, start, end, date) VALUES ('Old', 'Old', 0, 1, '2000-01-01')");
        database.close();
    }

    @Test
    public void eachProgrammeEndsWhereTheNextBegins() throws Exception {
        HttpServer guide = guide();
        answers.put(day(0), event("{\"start\":\"06:00\",\"name\":\"A\"}", "{\"start\":\"09:00\",\"name\":\"B\"},{\"start\":\"21:00\",\"name\":\"C\"}"));
        answers.put(day(24 * HOUR), event("", "{\"start\":\"05:00\",\"name\":\"D\"}"));
        load("One", 1);
        // Stored in GMT: 06:00 in GMT+03:00 is 3.
        assertEquals("3-6", rows("One").get("A"));
        assertEquals("6-18", rows("One").get("B"));
        // C lasts until D, the first programme of the next day: D's 05:00 is 02:00 in GMT. D
        // itself is not stored, so there are three rows.
        assertEquals("18-2", rows("One").get("C"));
        assertEquals(3, rows("One").size());

        answers.put(day(24 * HOUR), event("", ""));
        load("Two", 2);
        // With no programme the next day, C ends where it starts.
        assertEquals("18-18", rows("Two").get("C"));
        guide.stop(0);
    }

    @Test
    public void storedRowsStayOnceAndEarlierDaysGo() throws Exception {
        HttpServer guide = guide();
        answers.put(day(0), event("{\"start\":\"06:00\",\"name\":\"A\"}", "{\"start\":\"09:00\",\"name\":\"B\"}"));
        answers.put(day(24 * HOUR), event("", "{\"start\":\"05:00\",\"name\":\"D\"}"));
        storeOldRow();
        load("One", 1);
        load("One", 1);
        // The second load stores no duplicates: still A and B only.
        assertEquals(2, rows("One").size());
        assertTrue(rows("Old").isEmpty());

        // A failed fetch keeps what was stored; channelId -1 fetches nothing and only deletes.
        answers.clear();
        // With no answers every date gets the unreadable body.
        load("One", 1);
        assertEquals(2, rows("One").size());
        storeOldRow();
        int fetched = requests.get();
        // Fetching nothing, the thread ends at once: a listener set after that is called too.
        EpgLoader loader = new EpgLoader(RuntimeEnvironment.getApplication(), "One", -1, 3, "test");
        runUntil(() -> rows("Old").isEmpty(), 5000);
        boolean[] loaded = {false};
        loader.setListener(() -> loaded[0] = true);
        runUntil(() -> loaded[0], 1000);
        // The unchanged count shows the -1 load sent no request.
        assertEquals(fetched, requests.get());
        assertEquals(2, rows("One").size());
        guide.stop(0);
    }
}
