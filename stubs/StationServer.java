package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local stand-in for the internet radio servers the app's stations point at.
 *
 * <p>It is a small SHOUTcast-like HTTP server that uses only the JDK. Everything it answers is
 * computed from its own state; nothing is canned:
 * <ul>
 * <li>{@code GET /stream/<name>}: an endless live WAV stream (a header with an unknown length, then
 * 16-bit PCM of a tone whose pitch depends on the name), sent in real time, with an
 * {@code icy-name} header. It counts current, peak and unique listeners.</li>
 * <li>{@code GET /7.html}: the SHOUTcast v1 status line
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.</li>
 * <li>{@code GET /<name>.pls} and {@code GET /<name>.m3u}: playlists of three streams of that name,
 * with absolute URLs built from the request's Host header.</li>
 * <li>{@code GET /ident/<name>.wav}: a short generated station ident (a WAV file).</li>
 * <li>Anything else: 404.</li>
 * </ul>
 *
 * <p>Run it with {@code java stubs/StationServer.java [port]} (default port 8000). Tests use
 * {@link #StationServer(int)}, {@link #start()}, {@link #getPort()} and {@link #stop()}.
 */
public class StationServer {

    /** PCM sample rate in Hz. */
    static final int SAMPLE_RATE = 8000;
    /** PCM bits per sample. */
    static final int BITS_PER_SAMPLE = 16;
    /** PCM channels. */
    static final int CHANNELS = 1;
    /** Bytes of PCM per second. */
    static final int BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
    /** Seconds one automatic song title lasts before the next one. */
    static final int SONG_SECONDS = 30;
    /** Length of a station ident in milliseconds. */
    static final int IDENT_MILLIS = 1500;

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern STREAM = Pattern.compile("/stream/(" + NAME.pattern() + ")");
    private static final Pattern PLAYLIST = Pattern.compile("/(" + NAME.pattern() + ")\\.(pls|m3u)");
    private static final Pattern IDENT = Pattern.compile("/ident/(" + NAME.pattern() + ")\\.wav");
    private static final String[] LETTERS = {"a", "b", "c"};

    private final int requestedPort;
    private final long startMillis = System.currentTimeMillis();
    private final Set<String> uniqueAddresses = new HashSet<String>();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private boolean onAir = true;
    private String songTitle;
    private int maxListeners = 32;
    private int currentListeners;
    private int peakListeners;

    /**
     * Creates a server that is not yet started.
     *
     * @param port the port to listen on, or 0 for a free port
     */
    public StationServer(int port) {
        this.requestedPort = port;
    }

    /**
     * Runs the server until the process is killed.
     *
     * @param args optional port (default 8000)
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StationServer s = new StationServer(port);
        s.start();
        System.out.println("StationServer (local stand-in for radio servers) on http://localhost:" + s.getPort() + "/");
    }

    /**
     * Binds the port and starts answering requests.
     *
     * @throws IOException if the port cannot be bound
     */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StationServer");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        running = true;
        server.start();
    }

    /** Stops the server and ends every open stream. */
    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Returns the port the server listens on.
     *
     * @return the bound port, or the requested one before {@link #start()}
     */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /**
     * Sets the current song title.
     *
     * @param title the title, or null to go back to the titles that change over time
     */
    public synchronized void setSongTitle(String title) {
        songTitle = title;
    }

    /**
     * Puts the station on or off air. Off air, streams are refused with 503.
     *
     * @param onAir true for on air
     */
    public synchronized void setOnAir(boolean onAir) {
        this.onAir = onAir;
    }

    /**
     * Sets the maximum number of listeners; more are refused with 503.
     *
     * @param max the maximum
     */
    public synchronized void setMaxListeners(int max) {
        maxListeners = max;
    }

    /**
     * Returns the current song title: the one set, or one that changes every {@link #SONG_SECONDS}.
     *
     * @return the title
     */
    synchronized String currentTitle() {
        if (songTitle != null) {
            return songTitle;
        }
        long n = (System.currentTimeMillis() - startMillis) / 1000L / SONG_SECONDS + 1;
        return "Placeholder song " + n + " (local test server)";
    }

    /** Bit rate of the PCM streams in kbps. */
    static int bitrateKbps() {
        return SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 1000;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"GET".equals(ex.getRequestMethod())) {
            sendText(ex, 404, "text/plain", "Not found\n");
            return;
        }
        Matcher m;
        if ("/7.html".equals(path)) {
            sendText(ex, 200, "text/html", statusPage());
        } else if ((m = STREAM.matcher(path)).matches()) {
            stream(ex, m.group(1));
        } else if ((m = PLAYLIST.matcher(path)).matches()) {
            String body = "pls".equals(m.group(2)) ? pls(ex, m.group(1)) : m3u(ex, m.group(1));
            String type = "pls".equals(m.group(2)) ? "audio/x-scpls" : "audio/x-mpegurl";
            sendText(ex, 200, type, body);
        } else if ((m = IDENT.matcher(path)).matches()) {
            byte[] wav = ident(m.group(1));
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.sendResponseHeaders(200, wav.length);
            ex.getResponseBody().write(wav);
        } else {
            sendText(ex, 404, "text/plain", "Not found\n");
        }
    }

    /** Builds the SHOUTcast v1 status page from the current state. */
    synchronized String statusPage() {
        return "<html><body>" + currentListeners + "," + (onAir ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + uniqueAddresses.size() + "," + bitrateKbps() + ","
                + currentTitle() + "</body></html>";
    }

    private String pls(HttpExchange ex, String name) {
        StringBuilder sb = new StringBuilder("[playlist]\n");
        for (int i = 0; i < LETTERS.length; i++) {
            int n = i + 1;
            sb.append("File").append(n).append('=').append(streamUrl(ex, name, LETTERS[i])).append('\n');
            sb.append("Title").append(n).append('=').append(streamTitle(LETTERS[i])).append('\n');
            sb.append("Length").append(n).append("=-1\n");
        }
        sb.append("NumberOfEntries=").append(LETTERS.length).append('\n');
        sb.append("Version=2\n");
        return sb.toString();
    }

    private String m3u(HttpExchange ex, String name) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (String letter : LETTERS) {
            sb.append("#EXTINF:-1,").append(streamTitle(letter)).append('\n');
            sb.append(streamUrl(ex, name, letter)).append('\n');
        }
        return sb.toString();
    }

    private String streamUrl(HttpExchange ex, String name, String letter) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "localhost:" + getPort();
        }
        return "http://" + host + "/stream/" + name + "-" + letter;
    }

    private static String streamTitle(String letter) {
        return "Placeholder stream " + letter.toUpperCase() + " (local test server)";
    }

    /** Sends an endless real-time tone until the client leaves or the server stops. */
    private void stream(HttpExchange ex, String name) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (!onAir || currentListeners >= maxListeners) {
                sendText(ex, 503, "text/plain", onAir ? "Server full\n" : "Off air\n");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(address);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.getResponseHeaders().set("icy-name", "Placeholder stream " + name + " (local test server)");
            ex.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps()));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader(0xFFFFFFFFL - 36));
            double freq = toneFor(name);
            int chunk = SAMPLE_RATE / 10;
            long sample = 0;
            long begin = System.currentTimeMillis();
            while (running) {
                out.write(tone(freq, sample, chunk, 0.3));
                out.flush();
                sample += chunk;
                // Stay about half a second ahead of real time.
                long due = begin + sample * 1000L / SAMPLE_RATE - 500;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client disconnected or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** Builds a short two-note ident WAV for a name. */
    static byte[] ident(String name) {
        int samples = SAMPLE_RATE * IDENT_MILLIS / 1000;
        int half = samples / 2;
        double freq = toneFor(name);
        byte[] first = tone(freq, 0, half, 0.5);
        byte[] second = tone(freq * 1.5, half, samples - half, 0.5);
        byte[] header = wavHeader(first.length + second.length);
        byte[] wav = new byte[header.length + first.length + second.length];
        System.arraycopy(header, 0, wav, 0, header.length);
        System.arraycopy(first, 0, wav, header.length, first.length);
        System.arraycopy(second, 0, wav, header.length + first.length, second.length);
        return wav;
    }

    /** Picks a tone between 220 Hz and about 880 Hz from a name. */
    static double toneFor(String name) {
        return 220.0 + (name.hashCode() & 0x7fffffff) % 34 * 20.0;
    }

    /** Generates little-endian 16-bit mono PCM of a sine tone. */
    static byte[] tone(double freq, long firstSample, int count, double volume) {
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            double t = (firstSample + i) / (double) SAMPLE_RATE;
            int v = (int) Math.round(Math.sin(2 * Math.PI * freq * t) * volume * Short.MAX_VALUE);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Builds a 44-byte PCM WAV header for a data length (which may be a huge placeholder). */
    static byte[] wavHeader(long dataLength) {
        byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        le(h, 4, Math.min(dataLength + 36, 0xFFFFFFFFL), 4);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, CHANNELS, 2);
        le(h, 24, SAMPLE_RATE, 4);
        le(h, 28, BYTE_RATE, 4);
        le(h, 32, CHANNELS * BITS_PER_SAMPLE / 8, 2);
        le(h, 34, BITS_PER_SAMPLE, 2);
        ascii(h, 36, "data");
        le(h, 40, dataLength, 4);
        return h;
    }

    private static void ascii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void le(byte[] b, int off, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[off + i] = (byte) (value >> (8 * i));
        }
    }

    private static void sendText(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
