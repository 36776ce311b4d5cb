package com.mivorio.dev614087.app1008759;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current position, play order and player modes. A PlaylistExpander
 * builds it from a screen's four parallel string arrays, and a PlaylistFile keeps it in the app's
 * private files.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the cursor moves on: the user asked, or the playing track came to its end. */
    public enum AdvanceReason {
        MANUAL, END_OF_TRACK
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    String id;
    String title;
    /** The asset folder of the asset tracks; null or empty for none. */
    String folder;
    PlaylistSource source;
    String activityClassName;
    // The properties of a podcast feed
    String description;
    String imageUrl;
    String author;
    String link;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items;
    /** Positions in play order while shuffled; the list keeps its order on screen. */
    private List<Integer> shuffledOrder;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when an entry is a feed, which only a playlist manager can expand. */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** A place for debug checks of the shared playlist state; a release build checks nothing. */
    static void checkState() {
    }

    int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    AudioItem getItem(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is none. */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the ids are equal. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameAs(Object other) {
        return this == other;
    }

    /** The same object, or the same tracks in the same order. */
    boolean sharesTracksWith(Playlist other) {
        return other == this || (other != null && items.equals(other.items));
    }

    /** Draws a new play order that begins with the current track; the tracks keep their places in the list. */
    void shuffle() {
        shuffledOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder);
        if (hasIndex(currentIndex)) {
            shuffledOrder.remove(Integer.valueOf(currentIndex));
            shuffledOrder.add(0, currentIndex);
        }
    }

    /** Play starts at a track: while shuffled, a new play order is drawn from it. */
    void startAt(int index) {
        currentIndex = index;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Moves the cursor to the next track of the play order. At the end of a track, repeating one
     * track stays on it, and the end of the list is the end of play unless all tracks repeat.
     * Returns false when there is no next track.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves the cursor to the previous track of the play order, from the first to the last. */
    void previous() {
        if (!items.isEmpty()) {
            List<Integer> order = playOrder();
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist from a screen's parallel arrays of files, titles, descriptions and track
     * types. A feed entry is fetched and adds one track per enclosure; a feed that fails makes
     * build() return null. It can be cancelled from another thread while it runs.
     */
    static class PlaylistExpander {
        private enum State {
            PENDING, RUNNING, DONE
        }

        String id;
        String title;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String description;
        String imageUrl;
        String author;
        String link;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                } else {
                    try {
                        addFeed(files[i], titles[i]);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        // A cancel closes the connection under a running read, which some HTTP
                        // stacks report as a runtime exception.
                        failed = true;
                    }
                }
            }
            return this;
        }

        Playlist build() {
            state = State.DONE;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            return playlist;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        /** Reads an RSS feed; an item without a title takes the feed entry's. */
        private void addFeed(String url, String feedTitle) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            connection = feed;
            try (InputStream in = feed.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && enclosure != null) {
                        items.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : feedTitle,
                                itemDescription != null ? itemDescription : "", AudioItem.TrackType.AUDIO));
                    }
                }
            } finally {
                connection = null;
                feed.disconnect();
            }
        }
    }

    /** Keeps a playlist as JSON in a file private to the app. */
    static class PlaylistFile {
        enum StoreState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread while a load or save runs. */
        volatile StoreState state = StoreState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file raises FileNotFoundException; content that is no playlist fails the load
         * with an IOException.
         */
        void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(StoreState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(StoreState.FAILED);
                throw new IOException(e);
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                JSONObject json = toJson(playlist);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(StoreState.DONE);
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        boolean isPending() {
            return state == StoreState.PENDING;
        }

        boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        /** A cancel that came in meanwhile stands. */
        private void finish(StoreState end) {
            if (state != StoreState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("source", playlist.source != null ? playlist.source.name() : null)
                    .put("activityClassName", playlist.activityClassName)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("link", playlist.link).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", ""), AudioItem.TrackType.valueOf(track.getString("type"))));
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            String source = json.optString("source", null);
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            return playlist;
        }
    }
}
