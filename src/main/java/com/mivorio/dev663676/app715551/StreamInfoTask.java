package com.mivorio.dev663676.app715551;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the /7.html page at the root of its Shoutcast server (a
 * stream at http://host:port/stream has its status at http://host:port/7.html). The page's body
 * is the CSV: current listeners, status, peak, max, unique listeners, bitrate, song title. When
 * the page cannot be read (-1) or holds no status (-3), the callback gets onError with the
 * stream's address, which the screen keeps so that it asks no more, then onMetadata with
 * ShoutcastMetadata.empty(), which closes its progress dialog.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    private final ItemCallback callback;
    private String uri;
    private int error;

    public StreamInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // A Shoutcast server sends the stream itself instead of the page to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                page = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException unreadable) {
            page = null;
        }
        if (page == null) {
            error = -1;
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new ShoutcastMetadata(numbers, fields[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException noStatus) {
            error = -3;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, error);
            metadata = ShoutcastMetadata.empty();
        }
        callback.onMetadata(metadata);
    }
}
