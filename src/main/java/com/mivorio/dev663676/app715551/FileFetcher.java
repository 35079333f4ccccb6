/*
 * Opens one HTTP connection, checks the status code and content type before any byte is written,
 * then copies the body into the destination through an 8 KB buffer. The callback gets
 * setTotalBytes once before the copy and is asked for its chunk size after every read. The
 * connection is disconnected on every path, thrown errors included.
 */
package com.mivorio.dev663676.app715551;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting the bytes written to a callback about every chunk
 * it asks for; the callback can stop the fetch. A stopped or failed fetch leaves no file behind.
 */
public final class FileFetcher {

    public interface DownloadCallback {
        int getChunkSize();

        /** Returns true to stop the fetch. */
        boolean onProgress(long writtenBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    static void download(String fromUri, File destination, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Keeps only the media type, so "text/html; charset=utf-8" is checked as "text/html";
            // a missing header gives "".
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, so the callback then receives
            // 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                long reported = 0;
                // Checking stopped first means no further read follows a stop.
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    // With a chunk size of 65536 and full 8192-byte reads, the first report comes
                    // after eight reads, at 65536.
                    if (written - reported >= callback.getChunkSize()) {
                        reported = written;
                        stopped = callback.onProgress(written);
                    }
                }
            } catch (IOException e) {
                destination.delete();
                throw e;
            }
            // Runs after the try-with-resources has closed the file.
            if (stopped) destination.delete();
        } finally {
            connection.disconnect();
        }
    }
}
