package com.mivorio.dev614087.app1008759;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast status page /7.html on the stream's server. Its
 * body is one line: current listeners, status, peak listeners, max listeners, unique listeners,
 * bitrate and the song title, which may itself hold commas.
 */
class HtmlFetchTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    HtmlFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaResult doInBackground(String... streamUrls) {
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // The server sends the stream itself to anything that is not a browser.
            page.setRequestProperty("User-Agent", "Mozilla/5.0");
            page.setConnectTimeout(TIMEOUT_MILLIS);
            page.setReadTimeout(TIMEOUT_MILLIS);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = page.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; body.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
            } finally {
                page.disconnect();
            }
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            MediaResult result = new MediaResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
