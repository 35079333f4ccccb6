/*
 * Stand-in for the internet hosts the app reaches (not the real hosts): it serves the remote audio
 * files under its media folder, podcast feeds built from the files it serves, and a live
 * Shoutcast-style stream with its /7.html status page computed from its own listeners and clock.
 * Run it with the README's command; the tests start it themselves.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;

    private final HttpServer server;
    private final File root;
    private final long startedAt = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    /** Serves the folder root (files/, feeds/ and stream/ under it) on the port, 0 for any free one. */
    public StandInServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the default port with the media folder, unless one already serves there. */
    public static void ensureStarted() throws IOException {
        try {
            new StandInServer(DEFAULT_PORT, new File("stubs/server/media"));
        } catch (BindException alreadyServing) {
            // Another test class of this run (or the README's command) started it.
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.contains("..")) {
                send(exchange, 400, "text/plain", "bad path");
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage());
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.startsWith("/feeds/") && path.endsWith(".xml")) {
                feed(exchange, path.substring("/feeds/".length(), path.length() - 4));
            } else {
                file(exchange, new File(root, path));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }

    private static String title(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return (dot > 0 ? fileName.substring(0, dot) : fileName).replace('_', ' ');
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static File[] audioFiles(File folder) {
        File[] files = folder.listFiles((dir, name) -> !contentType(name).startsWith("application") && !name.endsWith(".png"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** An RSS feed of the audio files in feeds/NAME/, with the channel fields of its channel.properties. */
    private void feed(HttpExchange exchange, String name) throws IOException {
        File folder = new File(root, "feeds/" + name);
        File channelFile = new File(folder, "channel.properties");
        if (!channelFile.isFile()) {
            send(exchange, 404, "text/plain", "no such feed");
            return;
        }
        Properties channel = new Properties();
        try (InputStream in = new FileInputStream(channelFile)) {
            channel.load(in);
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/feeds/" + name + "/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n")
                .append("<title>").append(xml(channel.getProperty("title", name))).append("</title>\n")
                .append("<description>").append(xml(channel.getProperty("description", ""))).append("</description>\n")
                .append("<itunes:author>").append(xml(channel.getProperty("author", ""))).append("</itunes:author>\n")
                .append("<copyright>").append(xml(channel.getProperty("copyright", ""))).append("</copyright>\n");
        File[] images = folder.listFiles((dir, n) -> n.endsWith(".png"));
        if (images != null && images.length > 0) {
            rss.append("<image><url>").append(xml(base + images[0].getName())).append("</url></image>\n");
        }
        for (File audio : audioFiles(folder)) {
            String fileTitle = title(audio.getName());
            rss.append("<item><title>").append(xml(fileTitle)).append("</title>")
                    .append("<description>").append(xml(channel.getProperty(audio.getName(), fileTitle))).append("</description>")
                    .append("<enclosure url=\"").append(xml(base + audio.getName())).append("\" length=\"")
                    .append(audio.length()).append("\" type=\"").append(contentType(audio.getName())).append("\"/></item>\n");
        }
        send(exchange, 200, "application/rss+xml", rss.append("</channel></rss>\n").toString());
    }

    /** The stream's place in its endless loop over stream/: the file playing now and the byte offset in it. */
    private long[] streamPosition(File[] tracks) {
        long total = 0;
        for (File track : tracks) total += track.length();
        long offset = (System.currentTimeMillis() - startedAt) * BITRATE_KBPS / 8 % Math.max(total, 1);
        for (int i = 0; i < tracks.length; i++) {
            if (offset < tracks[i].length()) return new long[] {i, offset};
            offset -= tracks[i].length();
        }
        return new long[] {0, 0};
    }

    /** Shoutcast's status CSV: current listeners, status, peak, max, unique listeners, bitrate, song title. */
    private synchronized String statusPage() {
        File[] tracks = audioFiles(new File(root, "stream"));
        String song = tracks.length == 0 ? "" : title(tracks[(int) streamPosition(tracks)[0]].getName());
        return "<html><body>" + currentListeners + "," + (tracks.length == 0 ? 0 : 1) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + song + "</body></html>";
    }

    /** Sends the looped stream at its bitrate for as long as the listener stays. */
    private void stream(HttpExchange exchange) throws IOException {
        File[] tracks = audioFiles(new File(root, "stream"));
        if (tracks.length == 0) {
            send(exchange, 503, "text/plain", "stream offline");
            return;
        }
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(tracks[0].getName()));
            // The stream sends only the icy-br header and plain audio bytes, even when a client
            // sends Icy-MetaData: 1; a Shoutcast server would then also send an icy-metaint header
            // and put the song title into the stream at that interval. Here the title is read only
            // from /7.html.
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long[] position = streamPosition(tracks);
            byte[] chunk = new byte[BITRATE_KBPS * 1000 / 8 / 10];
            for (int i = (int) position[0]; ; i = (i + 1) % tracks.length) {
                try (InputStream in = new FileInputStream(tracks[i])) {
                    in.skip(position[1]);
                    position[1] = 0;
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        out.write(chunk, 0, n);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener left.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/server/media");
        new StandInServer(port, root);
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + root.getAbsolutePath());
    }
}
