/*
 * Streams one URL to a local file on the calling thread, and checks the status and content type
 * before any byte is stored. The body first goes to a sibling .part file in chunks sized by the
 * listener, which is also asked after each chunk whether to cancel. Only a fully read body
 * replaces the target, by rename. The finally block deletes the .part file on every other exit.
 */
package net.mivorio.dev594165.app805177;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Blocking download of a URL to a file, for a worker thread. The body goes to a ".part" file beside
 * the target that is renamed when complete, so an error or a cancel leaves no partial file.
 */
public final class FileDownloadHelper {

    public interface ProgressListener {
        // Bytes written between two progress reports; read after setTotalBytes.
        int getChunkSize();
        // Gets the bytes written so far; returning true cancels the download.
        boolean onProgress(long bytes);
        // The content length, or 0 when the server does not give one.
        void setTotalBytes(long totalBytes);
    }

    private FileDownloadHelper() {}

    // Sends acceptHeader as Accept. An HTTP error status or a content type listed in
    // unacceptableMimeTypes throws IOException. A cancel returns normally without the file.
    public static void download(final String uri, final File file, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
        final URLConnection connection = new URL(uri).openConnection();
        // The temporary file sits in the target's directory, for example song.mp3 becomes
        // song.mp3.part, so the final rename stays within one folder.
        final File part = new File(file.getPath() + ".part");
        // Set only after the rename succeeds; the finally block uses it to tell success apart from
        // an exception or a cancel.
        boolean done = false;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode performs the request, so the Accept header must already be set
                // above.
                final int code = http.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped before the comparison: "text/html; charset=UTF-8" becomes
                // "text/html".
                type = type.split(";")[0].trim();
                if (unacceptableMimeTypes != null) {
                    for (final String refused : unacceptableMimeTypes) {
                        if (type.equalsIgnoreCase(refused)) throw new IOException("Unacceptable content type " + type + ": " + uri);
                    }
                }
            }
            // URLConnection reports a missing length as -1, and Math.max turns that into the 0 the
            // listener expects.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            // The chunk size is read once, after setTotalBytes, and fixes how often progress is
            // reported.
            final byte[] chunk = new byte[listener.getChunkSize()];
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int filled;
                // The loop ends after the first chunk that is not full. Example: with a chunk of
                // 4096 and a body of 10000 bytes, reports come at 4096, 8192 and 10000; a body of
                // 8192 bytes gives 4096, 8192 and a second 8192 for the empty last chunk.
                do {
                    // Fills one chunk (or reads to the end), writes it and reports.
                    filled = 0;
                    // read may return fewer bytes than asked, so the inner loop keeps reading
                    // until the chunk is full or read returns -1 at the end of the stream.
                    int n = 0;
                    while (filled < chunk.length && (n = in.read(chunk, filled, chunk.length - filled)) >= 0) filled += n;
                    out.write(chunk, 0, filled);
                    bytes += filled;
                    // A cancel returns from inside try-with-resources, which closes both streams.
                    // done stays false, so the finally block deletes the .part file while the
                    // caller sees a normal return.
                    if (listener.onProgress(bytes)) return;
                } while (filled == chunk.length);
            }
            // An existing target is deleted first so the rename can take its place; a failure of
            // either step throws, and finally then removes the .part file.
            if (file.exists() && !file.delete() || !part.renameTo(file)) throw new IOException("Unable to write " + file);
            done = true;
        } finally {
            if (!done) part.delete();
            // Disconnect runs on success and on failure alike.
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }
}
