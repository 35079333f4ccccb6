package com.mivorio.dev663676.app715551;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks with its current track, play order, shuffle and repeat modes and, once a
 * podcast feed was expanded into it, the feed's channel fields. PlaylistExpander makes one from the
 * screen's track arrays; PlaylistLoader saves it to and reads it from the screen's JSON file.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistFillMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The owning screen's class name: the same for its template, expanded and reloaded lists. */
    public String id;
    /** The asset folder of the asset tracks. */
    public String folder;
    /** Channel fields of an expanded feed. */
    public String title, description, author, artwork, copyright, category, link, sourceUri, cacheKey;
    public String[] expandableFiles, expandableTitles, expandableDescriptions, expandableTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The current track's index, -1 for none. */
    public int currentTrack = -1;
    public int trackPosition;
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode, as track indexes. */
    private final List<Integer> order = new ArrayList<>();

    private void setItems(List<AudioItem> tracks) {
        items.clear();
        items.addAll(tracks);
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True if the track arrays hold a podcast, which only the manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Playlists share no state that must be settled before two are compared: nothing to do. */
    public static void prepareMerge() {
    }

    static AudioItem.Type typeOf(String name) {
        return AudioItem.Type.valueOf(name.toUpperCase(Locale.ROOT));
    }

    public int size() {
        return items.size();
    }

    /** The track at the index, null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /** The track's source uri, the key of its cache entry. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The track index at a place in the play order, and back. */
    private int at(int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(place) : place;
    }

    private int placeOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * Steps to the next track in play order. After the last one it starts again from the first
     * when a repeat mode is on (a manual step leaves the track even with ONE_TRACK), else no track
     * is current; from no track it goes to the first.
     */
    public void next(AdvanceReason reason) {
        int place = placeOf(currentTrack) + 1;
        if (place < items.size()) {
            currentTrack = at(place);
        } else if (repeatMode != RepeatMode.OFF && !items.isEmpty()) {
            currentTrack = at(0);
        } else {
            currentTrack = -1;
        }
    }

    /**
     * Steps back in play order. The first track stays current unless a repeat mode is on, which
     * goes round to the last; from no track it goes to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int place = placeOf(currentTrack);
        if (place > 0) {
            currentTrack = at(place - 1);
        } else if (place < 0 || repeatMode != RepeatMode.OFF) {
            currentTrack = at(items.size() - 1);
        }
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentTrack)) {
            order.remove(Integer.valueOf(currentTrack));
            order.add(0, currentTrack);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /** The same screen's playlist (same id), whatever its tracks. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /**
     * Builds a playlist from the four track arrays: as they are (fromResources), or with each
     * podcast feed read over the network and replaced by its episodes (expand, on a worker thread,
     * which cancel stops between tracks). The fields set on it are copied into the playlist.
     */
    public static class PlaylistExpander {
        /** The playlist's id and asset folder. */
        public String ownerClassName, assetPath;
        public PlaylistFillMode fillMode = PlaylistFillMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, description, author, artwork, copyright, category, link, sourceUri, cacheKey;
        public String[] expandableFiles, expandableTitles, expandableDescriptions, expandableTypes;
        public int currentTrack = -1;
        public int trackPosition;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            ownerClassName = id;
            assetPath = folder;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            add(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types), false);
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            if (isCancelled()) {
                return;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = typeOf(types[i]);
                    if (expand && type == AudioItem.Type.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (state == PlaylistLoader.LoadState.RUNNING) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w("Playlist", "expanding failed", e);
                state = PlaylistLoader.LoadState.FAILED;
            }
        }

        /** Takes the channel's fields and adds each item's enclosure as a file track. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String section = null, itemTitle = null, itemDescription = null, enclosure = null;
                // Depth 3 holds the channel's fields, its items and its image; depth 4 their fields.
                int event = parser.getEventType();
                for (; event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    int depth = parser.getDepth();
                    if (event == XmlPullParser.END_TAG && depth == 3 && "item".equals(name) && enclosure != null) {
                        items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.FILE));
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (depth == 3) {
                        section = name;
                        if ("item".equals(name)) {
                            itemTitle = itemDescription = enclosure = null;
                        } else if ("title".equals(name)) {
                            title = parser.nextText();
                        } else if ("description".equals(name)) {
                            description = parser.nextText();
                        } else if ("author".equals(name)) {
                            author = parser.nextText();
                        } else if ("copyright".equals(name)) {
                            copyright = parser.nextText();
                        }
                    } else if (depth == 4 && "item".equals(section)) {
                        if ("title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (depth == 4 && "image".equals(section) && "url".equals(name)) {
                        artwork = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when reading a feed failed or the expander was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.folder = assetPath;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.link = link;
            playlist.sourceUri = sourceUri;
            playlist.cacheKey = cacheKey;
            playlist.expandableFiles = expandableFiles;
            playlist.expandableTitles = expandableTitles;
            playlist.expandableDescriptions = expandableDescriptions;
            playlist.expandableTypes = expandableTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.trackPosition = trackPosition;
            playlist.setItems(items);
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private files, or reads one in two steps: load
     * opens the file and takes its save time, toPlaylist then makes the playlist.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread; a cancelled loader does no more steps. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            if (start()) {
                try (InputStream in = context.openFileInput(fileName)) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                    json = new JSONObject(text.toString("UTF-8"));
                    timestamp = json.getLong("saved");
                } catch (IOException | JSONException e) {
                    throw failed(e);
                }
                done();
            }
        }

        /** The loaded file's playlist. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (!start()) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.copyright = json.optString("copyright", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                result.setItems(items);
                JSONArray order = json.getJSONArray("order");
                if (order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        result.order.set(i, order.getInt(i));
                    }
                }
                result.currentTrack = json.getInt("currentTrack");
                done();
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw failed(e);
            }
        }

        /** Writes the playlist with the current time as its save time. */
        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject saved = new JSONObject().put("saved", System.currentTimeMillis())
                        .put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("copyright", playlist.copyright)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentTrack", playlist.currentTrack).put("order", new JSONArray(playlist.order))
                        .put("tracks", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
            done();
        }

        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private void done() {
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        private IOException failed(Exception e) {
            state = LoadState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** A step failed; it also threw. */
        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
