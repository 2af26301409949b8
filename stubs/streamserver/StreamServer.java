/*
 * Stand-in for the internet radio and file server that the app's playlists name: a small HTTP
 * server on this machine (http://localhost:18080/ by default) that serves the remote M3U
 * playlist, short WAV files, a live stream that never ends, and the stream's Shoutcast status page
 * (/7.html), computed from its own state: listeners are the open stream connections.
 *
 *   java -cp target/classes streamserver.StreamServer [port]
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves, over HTTP on localhost, a two-entry M3U playlist that points back at its own /audio/
 * paths, one-second tone WAVs whose pitch comes from the path's hash, an endless /live feed, and a
 * Shoutcast-style 7.html status line built from its own counters. Each /live connection adds one
 * to the listener count, raises the peak when it sets a new high, and records the client address
 * in the unique set. It then writes a 100 ms WAV chunk until the client drops or stop clears
 * running.
 */
public final class StreamServer {
    public static final int DEFAULT_PORT = 18080;
    static final int MAX_LISTENERS = 100;
    static final int BITRATE_KBPS = 64;

    private final HttpServer server;
    private final int port;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile int peakListeners;
    private volatile String songTitle = "Bujubanton Live Theme";
    private volatile boolean running;

    public StreamServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stream-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StreamServer(port).start();
        System.out.println("Stream server on http://localhost:" + port + "/");
    }

    public void start() {
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public int getListeners() {
        return listeners.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/playlist.m3u")) {
                String base = "http://localhost:" + port + "/audio/";
                send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n"
                        + "#EXTINF:1,Remote Song One\n" + base + "remote1.wav\n"
                        + "#EXTINF:1,Remote Song Two\n" + base + "remote2.wav\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                send(exchange, 200, "audio/wav", wav(8000, path.hashCode()));
            } else if (path.endsWith(".html")) {
                send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The Shoutcast 7.html line: current,status,peak,max,unique,bitrate,song title. */
    private String statusPage() {
        int unique;
        synchronized (uniqueListeners) {
            unique = uniqueListeners.size();
        }
        return "<html><body>" + listeners.get() + "," + (running ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + unique + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
    }

    /** Sends tone data until the listener hangs up or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        synchronized (uniqueListeners) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        peakListeners = Math.max(peakListeners, now);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Bujubanton Live");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = wav(800, 0);
            while (running) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A mono 8-bit 8 kHz WAV of the given number of samples: a tone whose pitch follows seed. */
    static byte[] wav(int samples, int seed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double freq = 220 + Math.floorMod(seed, 440);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, 8000);
        writeInt(out, 8000);
        writeShort(out, 1);
        writeShort(out, 8);
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++)
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * freq * i / 8000)));
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xFFFF);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }
}
