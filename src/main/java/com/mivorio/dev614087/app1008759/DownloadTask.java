package com.mivorio.dev614087.app1008759;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a url into a file on the calling thread. */
class DownloadTask {

    /** Sizes the buffer, hears of progress and can stop the download. */
    interface ProgressCallback {
        /** Called first with the length of the response, 0 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Called after each full buffer; returning true stops the download. */
        boolean onProgress(long downloadedBytes);

        int getBufferSize();
    }

    /**
     * Returns true when the whole response is in toFile, false when the callback stopped it. A
     * response whose type is in unacceptableMimeTypes is refused with an IOException. A stopped or
     * failed download leaves no file behind.
     */
    static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[callback.getBufferSize()];
            long downloaded = 0;
            boolean done = false;
            OutputStream out = new FileOutputStream(toFile);
            try {
                int filled;
                do {
                    filled = 0;
                    int n;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    downloaded += filled;
                    if (callback.onProgress(downloaded)) {
                        return false;
                    }
                } while (filled == buffer.length);
                done = true;
            } finally {
                out.close();
                if (!done) {
                    toFile.delete();
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
