/*
 * Holds a fixed track list with a current list position and, in SHUFFLE mode, a separate play
 * order that next and previous walk while list positions stay as they are. PlaylistBuilder
 * collects rows, fetching M3U playlists over HTTP, and build registers the result in a
 * process-wide index keyed by playlistId. PlaylistLoader writes a list as JSON to app-private
 * storage, then rebuilds it through a builder and restores the saved current position. Builder and
 * loader expose volatile flags, so another thread can cancel or stop them and poll whether they
 * are busy.
 */
package com.normerio.AlanWalkerBestSOng;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of audio items with a current index and a play order, plus the ids, metadata and
 * modes of PlaylistInfo. PlaylistBuilder makes one from the resource arrays, expanding playlist
 * rows; PlaylistLoader saves it to and loads it from a JSON file.
 */
public class Playlist extends PlaylistInfo {
    /** Repeat mode: none, the current track, or the whole list. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Play order: the list order, or a random one made by shuffle(). */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the list is refreshed: the screens mark the lists they build AUTOMATIC. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: a user action, or the end of the track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The playlists this process has built or loaded, by playlistId. */
    private static final Map<String, Playlist> PLAYLIST_INDEX = new ConcurrentHashMap<>();

    /** The player state that list rows show. */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Copied and wrapped unmodifiable in the constructor, so list positions and the play order's
     * length stay valid for the instance's life.
     */
    private final List<AudioItem> items;
    /**
     * -1 for an empty list and otherwise a valid position: setCurrentIndex ignores invalid values,
     * and next and previous assign only from the play order.
     */
    private int currentIndex;
    /** The shuffled play order (list indexes), or null until shuffle() runs. */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        // Copying first means later additions to the builder's list cannot reach this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // A non-empty list starts at its first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * @return the static index of the playlists this process has built or loaded, by playlistId;
     * a newer list with tracks replaces an older one of the same id
     */
    public static Map<String, Playlist> getPlaylistIndex() {
        return PLAYLIST_INDEX;
    }

    /**
     * Tells whether a list must be expanded off the UI thread, that is whether any row of the
     * resource arrays is a playlist to fetch.
     *
     * @param context the context whose resources hold the arrays
     * @param typesArrayId the track types array
     * @param filesArrayId the track files array
     * @return true when some row with a file has the type "playlist"
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Rows beyond the shorter array are ignored, and a single PLAYLIST row is enough to return
        // true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at the list position, or null when the position is out of range
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the current list position, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current list position; an invalid one is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the uri of the item at the position (its cache key), or null
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the first position holding the same track, or -1
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.areSame rather than by reference, so the track is found in a
            // reloaded copy; with duplicates, the lowest position wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the first position whose item has this uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri never match, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether the other list is the same logical playlist (a reloaded or expanded copy
     * included), by playlistId; the items are not compared.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct lists whose playlistId is null are never the same; only identity counts
        // then.
        return other == this || other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /**
     * @return true when both lists play the same tracks in the same order
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int p = 0; p < size(); p++) {
            // Compares play order, not list order. Each side maps through its own orderAt, which
            // may build a shuffle order on either list as a side effect, so the same tracks in
            // different shuffle orders count as different.
            if (!AudioItem.areSame(getItem(orderAt(p)), other.getItem(other.orderAt(p)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE. The list order (and so
     * every list position) stays as it is, and the current track leads the new order.
     */
    public void shuffle() {
        int n = items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; i++) {
            newOrder[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates shuffle: each step swaps slot i with a random slot in 0..i, giving every
        // permutation an equal chance.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        // Swaps the current track into slot 0, so next walks the rest of the new order. Example:
        // order [3,0,2,1] with current 2 becomes [2,0,3,1]. With no current track (-1), nothing
        // matches and the order stays fully random.
        for (int p = 1; p < n; p++) {
            if (newOrder[p] == currentIndex) {
                newOrder[p] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. A manual move always moves; at the end of a track
     * ONE_TRACK stays on it. Past the last track OFF stops, the other modes wrap to the first.
     *
     * @param reason why the track moves on
     * @return true when there is a track to play next, false at the end of the list
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // ONE_TRACK repeats only when the track ended by itself and there is a current track; a
        // manual next still advances below.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so p is 0 and play starts at the first track
        // in play order. Example: in a sequential list of 3, current 1 gives p=2 and the new
        // current is 2.
        int p = positionOf(currentIndex) + 1;
        if (p >= n) {
            // OFF returns false and leaves currentIndex on the last track; ONE_TRACK and
            // ALL_TRACKS wrap to play position 0.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            p = 0;
        }
        currentIndex = orderAt(p);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, OFF stays and the other modes
     * wrap to the last.
     *
     * @return true when the current track moved
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Example: in a sequential list of 3 with current 0, p is -1, so OFF returns false and the
        // other modes move to position 2. With no current track, p is -2 and takes the same
        // branch.
        int p = positionOf(currentIndex) - 1;
        if (p < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            p = n - 1;
        }
        currentIndex = orderAt(p);
        return true;
    }

    /**
     * @return the play order while shuffling (made on first use), or null for the list order
     */
    private int[] playOrder() {
        // Sequential mode returns null rather than an identity array, so orderAt and positionOf
        // use list positions directly.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Built lazily on the first SHUFFLE use, so turning shuffleMode on needs no explicit
        // shuffle call; the fresh order starts with the current track.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /** The list position of the track at a play-order position. */
    private int orderAt(int position) {
        int[] o = playOrder();
        // The position must lie in 0..size-1, which next and previous ensure through their wrap
        // checks.
        return o != null ? o[position] : position;
    }

    /** The play-order position of a list position, or -1. */
    private int positionOf(int index) {
        int[] o = playOrder();
        if (o == null) {
            return isValidIndex(index) ? index : -1;
        }
        // Linear scan of the shuffle order. An index that is not found gives -1, so next then
        // starts at play position 0.
        for (int p = 0; p < o.length; p++) {
            if (o[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the resource arrays. Rows of type "playlist" are M3U files fetched
     * over HTTP and expanded into their tracks, so addTracks runs off the UI thread when the list
     * is expandable. cancel() may be called from another thread.
     */
    public static class PlaylistBuilder extends PlaylistInfo {
        /**
         * Applied separately to connecting and to reading, so a slow M3U row waits up to 15
         * seconds for each before failing.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Collected across every addTracks call. PlaylistLoader also fills it directly, and its
         * rows are not counted in rows.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /** The resource rows given to addTracks. */
        private int rows;
        /**
         * started, running and cancelled are volatile because another thread polls or sets them
         * while addTracks runs on a worker thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Creates a builder for a screen; the playlist id defaults to the screen's class name.
         */
        public PlaylistBuilder(Context context) {
            // Uses the runtime class of the context, so each screen class gets its own index
            // entry; the name stays null.
            this(context.getClass().getName(), null);
        }

        /**
         * Creates a builder with the given id and name, for assets in the folder "audio".
         */
        public PlaylistBuilder(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            folderPath = "audio";
        }

        /**
         * Adds the tracks of the four resource arrays, as addTracks does.
         *
         * @return this builder
         */
        public PlaylistBuilder loadFromResources(Context context, int filesArrayId, int titlesArrayId,
                                                 int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per row; a "playlist" row is fetched and adds each track it lists. A row
         * whose fetch fails is left out. Stops early once cancelled.
         *
         * @return this builder
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true from here on, so isPending turns false even if a cancel stops the
            // loop at once.
            started = true;
            running = true;
            try {
                // The cancel check runs before each row, and fetchPlaylist checks between lines,
                // so a cancel takes effect at the next row or line rather than interrupting a
                // blocked read.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Counted before the type check, so a playlist row whose fetch fails still
                    // counts and can make build return null.
                    rows++;
                    // Missing types, titles or descriptions read as null through at, so the files
                    // array alone sets how many rows are read.
                    AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                    if (type != AudioItem.Type.PLAYLIST) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        continue;
                    }
                    try {
                        items.addAll(fetchPlaylist(files[i], at(titles, i), at(descriptions, i)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when rows were given and none gave a
         * track
         */
        public Playlist build() {
            // Example: two playlist rows whose fetches both failed give rows=2 and no items, so
            // the result is null. A builder never given rows builds an empty list.
            if (cancelled || rows > 0 && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.copyInfo(this);
            // An empty list (the base of an expansion) does not replace one with tracks.
            if (playlistId != null && playlist.size() > 0) {
                // Replaces any earlier list with the same id, so lookups by id get the newest
                // build.
                PLAYLIST_INDEX.put(playlistId, playlist);
            }
            return playlist;
        }

        /** Asks a running or pending build to stop; its result is then discarded. */
        public void cancel() {
            // Later build calls then return null, even after addTracks has finished.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** @return true while addTracks runs */
        public boolean isRunning() {
            return running;
        }

        /** @return true while no tracks were added yet and it is not cancelled */
        public boolean isPending() {
            return !started && !cancelled;
        }

        private static String at(String[] array, int i) {
            // Shorter or null arrays give null for the missing rows instead of throwing.
            return array != null && i < array.length ? array[i] : null;
        }

        /**
         * Reads an M3U over HTTP: one uri per line, '#' lines skipped; the line after
         * "#EXTINF:-1,title" is a live stream, other lines are remote files (relative ones resolve
         * against the M3U's URL).
         */
        private List<AudioItem> fetchPlaylist(String url, String title, String description) throws IOException {
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String extTitle = null;
                    boolean live = false;
                    String line;
                    // A cancel ends the loop with the tracks found so far. addTracks adds them,
                    // but build then discards everything because cancelled is set.
                    while (!cancelled && (line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // A duration of -1 marks the next uri as a live stream. Example:
                            // "#EXTINF:-1,Radio" gives live=true and title "Radio", while
                            // "#EXTINF:180,Song" gives live=false and title "Song".
                            live = line.matches("#EXTINF:\\s*-1\\b.*");
                            int comma = line.indexOf(',');
                            extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative lines resolve against the connection's URL, so "x.mp3" read
                            // from ".../a/list.m3u" becomes ".../a/x.mp3"; absolute URLs pass
                            // through unchanged.
                            String uri = new URL(connection.getURL(), line).toString();
                            found.add(new AudioItem(uri, extTitle != null && extTitle.length() > 0 ? extTitle : title,
                                    description, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE));
                            // Reset so that an EXTINF line labels only the one uri after it. Uris
                            // without such a line take the row's title and the REMOTE type.
                            extTitle = null;
                            live = false;
                        }
                    }
                } finally {
                    in.close();
                }
            } finally {
                // Runs even when reading throws, releasing the connection.
                connection.disconnect();
            }
            return found;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private files and loads it back. The file holds
     * the save time, the ids, name, folder and other metadata, the modes, the current index and
     * the items with their types. stopMode may be set from another thread to stop a load.
     */
    public static class PlaylistLoader {
        /** Why a load stops early: not at all, stopped, or cancelled. */
        public enum StopMode { NONE, STOP, CANCEL }

        /**
         * Checked between buffer reads and between items. Any value other than NONE makes load
         * keep nothing, so a partly read file is not turned into a list.
         */
        public volatile StopMode stopMode = StopMode.NONE;
        /** The time the file was saved, in epoch milliseconds. */
        public long timestamp;

        /**
         * For save, the list to write. For load, it is filled on the first getPlaylist call and
         * returned after that.
         */
        private Playlist playlist;
        /** What load read, made into a playlist by getPlaylist. */
        private PlaylistBuilder loaded;
        /**
         * The saved position, applied by getPlaylist after building; -1 when the file had none.
         */
        private int loadedIndex = -1;
        private volatile boolean loading;
        private volatile boolean saving;

        /**
         * Creates a loader for load().
         */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader for save().
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; getPlaylist then gives the list. Returns early, with no list, once
         * stopMode is set.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException when it cannot be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                StringBuilder content = new StringBuilder();
                // A missing file makes openFileInput throw FileNotFoundException, which propagates
                // as documented above.
                Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Returning here leaves loaded unchanged and still closes the reader
                        // through the finally block.
                        if (stopMode != StopMode.NONE) {
                            return;
                        }
                        content.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(content.toString());
                // The null id and name stay null unless readInfo sets them; with a null
                // playlistId, build leaves the playlist index alone.
                PlaylistBuilder builder = new PlaylistBuilder(null, null);
                builder.readInfo(json);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && stopMode == StopMode.NONE; i++) {
                    JSONObject o = array.getJSONObject(i);
                    // An unknown type name makes valueOf throw IllegalArgumentException, and a
                    // missing uri or type makes getString throw JSONException; both become
                    // IOException below.
                    AudioItem item = new AudioItem(o.getString("uri"), text(o, "title"), text(o, "description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.album = text(o, "album");
                    item.artist = text(o, "artist");
                    item.year = text(o, "year");
                    // Added straight to the builder's list, bypassing addTracks, so rows stays 0
                    // and an empty saved list still builds.
                    builder.items.add(item);
                }
                // Results are published only after the whole file is parsed with no stop, so a
                // stopped load leaves timestamp, loadedIndex and loaded as they were.
                if (stopMode == StopMode.NONE) {
                    timestamp = json.getLong("timestamp");
                    // A missing currentIndex reads as -1, which setCurrentIndex later ignores.
                    loadedIndex = json.optInt("currentIndex", -1);
                    loaded = builder;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Wraps parse errors so that callers handle a single exception type for unreadable
                // and malformed files.
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                loading = false;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         *
         * @throws IOException when it cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                // Written into the file, and copied to timestamp only after the write succeeds.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                playlist.writeInfo(json);
                // Stores the list position, not the play-order position. The shuffle order itself
                // is not saved, so a reloaded SHUFFLE list draws a new order that starts at the
                // saved track.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                // Saved in list order, with the type's enum name, which load parses back with
                // valueOf.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                saving = false;
            }
        }

        /**
         * @return the playlist that load read (now in the playlist index), or null if none
         */
        public Playlist getPlaylist(Context context) {
            // Builds only once: later calls return the same instance, and a loader made for save
            // returns its own playlist without reading anything.
            if (playlist == null && loaded != null) {
                playlist = loaded.build();
                if (playlist != null) {
                    // A -1 or out-of-range saved index is ignored, which keeps the build's default
                    // of 0 for a non-empty list.
                    playlist.setCurrentIndex(loadedIndex);
                }
            }
            return playlist;
        }

        /** @return true when stopped for another reason than a cancel */
        public boolean isStopped() {
            return stopMode == StopMode.STOP;
        }

        public boolean isCancelled() {
            return stopMode == StopMode.CANCEL;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
