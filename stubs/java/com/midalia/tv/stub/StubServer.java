package com.midalia.tv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server and for the TV guide server, neither of which can be had here.
 * It serves the files of a data folder as they are (playlist.json with the channel list and the
 * newest version, the update APK, the logos and the streams), and answers the guide's
 * /ajax/channel/ requests from that folder's schedule.txt and the clock.
 * Usage: StubServer [port [data folder]], by default 8642 and stubs/data.
 */
public class StubServer {

    private static final TimeZone GUIDE_ZONE = TimeZone.getTimeZone("GMT+03:00");
    private final HttpServer server;
    private final File data;

    public StubServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(StubServer.this.data, exchange.getRequestURI().getPath());
                if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
                else send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/ajax/channel/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
                send(exchange, 200, schedule(query.get("channel_id"), query.get("date")).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The channel's programmes of the day, the same every day, each ending where the next one
     * begins. On today's date in the guide's zone the programmes that have ended by now are
     * "past"; on a later date all are "current", on an earlier one all are "past".
     */
    private String schedule(String channel, String date) throws IOException {
        List<String[]> programmes = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "schedule.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split(" ", 3);
            if (fields.length == 3 && fields[0].equals(channel)) programmes.add(fields);
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd"), timeFormat = new SimpleDateFormat("HH:mm");
        dayFormat.setTimeZone(GUIDE_ZONE);
        timeFormat.setTimeZone(GUIDE_ZONE);
        Date now = new Date();
        String today = dayFormat.format(now), time = timeFormat.format(now);
        StringBuilder past = new StringBuilder(), current = new StringBuilder();
        for (int i = 0; i < programmes.size(); i++) {
            boolean ended = date.compareTo(today) < 0 || date.equals(today) && i + 1 < programmes.size() && programmes.get(i + 1)[1].compareTo(time) <= 0;
            StringBuilder list = ended ? past : current;
            list.append(list.length() == 0 ? "" : ",").append("{\"start\":\"").append(programmes.get(i)[1]).append("\",\"name\":\"").append(programmes.get(i)[2].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        return "{\"schedule\":[{\"event\":{\"past\":[" + past + "],\"current\":[" + current + "]}}]}";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Stand-in server on http://localhost:" + server.getPort());
    }
}
