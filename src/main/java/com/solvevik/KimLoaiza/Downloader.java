package com.solvevik.KimLoaiza;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting the progress to a listener.
 */
public final class Downloader {

    /**
     * Follows a download and may stop it.
     */
    public interface ProgressListener {
        /** Called once with the length the server gives, or -1 when it gives none. */
        void setTotalBytes(long totalBytes);

        /** The number of bytes between two calls of onProgress. */
        int getChunkSize();

        /** Called after each chunk and at the end; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into targetFile. An HTTP error or a response of an unacceptable type throws
     * an IOException, and a failed or stopped download leaves no file.
     */
    public static void download(String fromUri, File targetFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();

            boolean complete = false;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes - lastReport >= chunkSize) {
                        lastReport = progressBytes;
                        if (listener.onProgress(progressBytes)) {
                            return;
                        }
                    }
                }
                out.flush();
                complete = !listener.onProgress(progressBytes);
            } finally {
                if (!complete) {
                    targetFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
