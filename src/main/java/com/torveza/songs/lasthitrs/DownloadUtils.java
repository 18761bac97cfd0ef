/*
 * Streams an HTTP response body into a file in buffer-sized chunks. download opens the connection
 * and rejects a non-2xx status or a listed MIME type before it creates the file. It then reports
 * the expected size and loops, filling the buffer and writing it while the listener follows
 * progress and may cancel. Only reaching end of stream marks the copy complete. On cancel or any
 * exception the streams are closed and the partial file is deleted, and the connection is
 * disconnected in every case.
 */
package com.torveza.songs.lasthitrs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URI over HTTP into a file.
 */
final class DownloadUtils {

    /**
     * Told the total size first, then the bytes read so far after each chunk. onProgress returns
     * true to cancel the download.
     */
    interface DownloadListener {
        /**
         * Receives getContentLengthLong's value, which is -1 when the server sends no length.
         */
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads fromUri into toFile. A response that is not 2xx, or whose content type is one of
     * unacceptableMimeTypes, throws IOException. A failed or cancelled download leaves no file at
     * toFile.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 fails before a file is created, so nothing needs
            // cleaning up yet.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg"; the collection must hold lowercase types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                while (true) {
                    int chunk = 0;
                    int read;
                    // Fills the whole buffer before writing, so with an 8192-byte buffer and a
                    // 20000-byte body the listener sees 8192, 16384 and 20000; only a chunk of 0
                    // means end of stream.
                    while (chunk < buffer.length && (read = in.read(buffer, chunk, buffer.length - chunk)) > 0) {
                        chunk += read;
                    }
                    if (chunk == 0) {
                        complete = true;
                        break;
                    }
                    out.write(buffer, 0, chunk);
                    progressBytes += chunk;
                    // Returning true, even after the last chunk, leaves complete false, so the
                    // file is deleted.
                    if (listener.onProgress(progressBytes)) {
                        break;
                    }
                }
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
