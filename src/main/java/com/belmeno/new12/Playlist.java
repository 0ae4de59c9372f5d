package com.belmeno.new12;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks with their cursor, play order and modes. The id, such as
 * "Audio193855/playlist_667374_657151_193855", is also the asset folder, and its first part is the
 * simple name of the owning screen.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** A user's skip, or the end of a track, which repeat ONE_TRACK plays again. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String title;
    public String folder;
    public String ownerClassName;
    /** Carried over unchanged when a playlist is expanded. */
    public String config, flags, options, extras, annotation, image, creator, info, album, genre, artist, artwork,
            sourceType, sourceId, sourcePath, description, author, date, baseUrl, quality, format, type, language,
            category;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Kept current by AudioService; the screens draw rows from it and save it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The list positions in shuffled play order; made when first needed under SHUFFLE. */
    private List<Integer> order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id;
        this.items = items;
    }

    /** True when the screen has embedded tracks, which the playlist managers expand and save. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        return resources.getStringArray(typesResId).length > 0 && resources.getStringArray(filesResId).length > 0;
    }

    /** Called before the playlists of a screen and the service are compared; nothing needs preparing. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id), possibly another object. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** True when the other playlist already plays in this one's shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && order != null && order.equals(other.order));
    }

    /** Makes a new play order; list positions stay as they are. */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /** Moves the cursor to the next track of the play order; false when there is none (repeat OFF at the end). */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        if (items.isEmpty()) {
            return false;
        }
        boolean shuffled = playlistMode == PlaylistMode.SHUFFLE;
        if (shuffled && order == null) {
            shuffle();
        }
        int position = currentIndex == -1 ? 0 : (shuffled ? order.indexOf(currentIndex) : currentIndex) + step;
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist: a track-less shell, or tracks from the four parallel arrays of a screen.
     */
    public static class PlaylistExpander {

        public String playlistId;
        public String title;
        public String ownerClassName;
        public String config, flags, options, extras, annotation, image, creator, info, album, genre, artist, artwork,
                sourceType, sourceId, sourcePath, description, author, date, baseUrl, quality, format, type, language,
                category;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started, finished, cancelled, failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** One track per index of the arrays. Arrays of unequal length, or an unknown type, make build() fail. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            failed = titles.length != files.length || descriptions.length != files.length || types.length != files.length;
            try {
                for (int i = 0; i < files.length && !failed && !cancelled; i++) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.of(types[i])));
                }
            } catch (IllegalArgumentException e) {
                failed = true;
            }
            return this;
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            finished = true;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, title, items);
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName != null || playlistId == null ? ownerClassName
                    : Playlist.class.getPackage().getName() + "." + playlistId.split("/")[0];
            playlist.config = config; playlist.flags = flags; playlist.options = options; playlist.extras = extras;
            playlist.annotation = annotation; playlist.image = image; playlist.creator = creator; playlist.info = info;
            playlist.album = album; playlist.genre = genre; playlist.artist = artist; playlist.artwork = artwork;
            playlist.sourceType = sourceType; playlist.sourceId = sourceId; playlist.sourcePath = sourcePath;
            playlist.description = description; playlist.author = author; playlist.date = date;
            playlist.baseUrl = baseUrl; playlist.quality = quality; playlist.format = format; playlist.type = type;
            playlist.language = language; playlist.category = category;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's private files. A load reads
     * the file first (load), then hands out the playlist (getPlaylist) if its timestamp is fresh.
     */
    public static class PlaylistLoader {

        public enum PlaylistLoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written from the main thread while the worker runs. */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
        /** When the playlist was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it cannot be read. */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                            entry.optString("uri", null), AudioItem.TrackType.of(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("order");
                if (order != null && order.length() == items.size()) {
                    loaded.order = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order.add(order.getInt(i));
                    }
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException | IOException e) {
                state = PlaylistLoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (state != PlaylistLoaderState.CANCELLED) {
                state = PlaylistLoaderState.DONE;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name().toLowerCase(Locale.US))
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("ownerClassName", playlist.ownerClassName).put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("timestamp", timestamp).put("items", items);
                if (playlist.order != null) {
                    json.put("order", new JSONArray(playlist.order));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException | IOException e) {
                state = PlaylistLoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = PlaylistLoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == PlaylistLoaderState.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistLoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoaderState.RUNNING;
        }
    }
}
