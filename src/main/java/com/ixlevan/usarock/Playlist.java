package com.ixlevan.usarock;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one station screen with its current index and modes. A screen builds it from its
 * track arrays with a PlaylistExpander, or its PlaylistManager expands, saves and loads it with a
 * PlaylistLoader. The screen and AudioService share one instance, so both see the same current
 * index, modes and playback state.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * Track-type token of a remote .pls or .m3u playlist that is expanded into its entries.
     */
    private static final String TYPE_PLAYLIST = "playlist";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Where the tracks come from. The screens only build playlists from their own track arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the current index moves. The screens only move it on a user request.
     */
    public enum AdvanceReason {
        MANUAL
    }

    /**
     * The owning screen's class name. It is sent as PLAYLIST_ID and names the screen that the
     * playback notification reopens.
     */
    public final String id;
    public final String name;
    /**
     * The asset folder. Asset items open as folder + "/" + uri, or as the uri alone when the
     * folder is null or empty.
     */
    public final String folder;
    public final PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(String id, String name, String folder, PlaylistSource source,
                     ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * True when any track of the arrays has the type "playlist", so the list must be expanded by
     * the screen's PlaylistManager rather than built directly.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. Playlists keep
     * no shared state, so there is nothing to prepare.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for an index that is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The uri of the item at index, or null for an index that is not valid.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the previous track, from the first one to the last.
     */
    public void previous() {
        int size = items.size();
        if (size > 0) {
            currentIndex = isValidIndex(currentIndex - 1) ? currentIndex - 1 : size - 1;
        }
    }

    /**
     * Moves to the next track, from the last one to the first. In shuffle mode it moves to a
     * random other track.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            boolean hasCurrent = isValidIndex(currentIndex);
            int next = (int) (Math.random() * (hasCurrent ? size - 1 : size));
            currentIndex = (hasCurrent && next >= currentIndex) ? next + 1 : next;
        } else {
            currentIndex = isValidIndex(currentIndex + 1) ? currentIndex + 1 : 0;
        }
    }

    /**
     * Looks the item up first by identity and then by uri. Returns -1 when it is absent.
     */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return indexOfUri(item.uri);
    }

    /**
     * Returns -1 when no item has this uri.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Whether other describes the same playlist: the same object, or one with the same id, such
     * as the same screen's list after a reload or a new expansion. Null gives false.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Whether other is this very object, as the screens check before they hand the service a new
     * playlist.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Builds a playlist from track arrays. A screen sets its id, folder and modes and adds its
     * tracks with withResources; a PlaylistManager creates it with the id and name of the
     * playlist it replaces, copies folder, source and modes from it and adds the tracks with
     * expand. Expanding runs on a worker thread and cancel() comes from the main thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d{1,9})=(.*)");

        public String id;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * The screen-side form. The id, folder and modes are set through the fields.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel string arrays (files, titles, descriptions, track
         * types). A screen only uses it for arrays without "playlist" tracks, so nothing is
         * fetched.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one item per track of the parallel arrays, in order. A "playlist" track is fetched
         * over HTTP and replaced by its entries as live items; a playlist that cannot be fetched
         * adds nothing. A type other than "live", "asset" or "playlist" counts as "remote".
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_PLAYLIST.equals(trackTypes[i].trim())) {
                        addEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], null, null, null, files[i],
                                AudioItem.Type.fromToken(trackTypes[i])));
                    }
                }
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        /**
         * Reads a .pls ("[playlist]" with FileN and TitleN lines) or .m3u (one uri a line,
         * "#EXTINF:length,title" before it) playlist. Relative entries resolve against its url.
         * An entry without a title takes the playlist track's title.
         */
        private void addEntries(String playlistUrl, String title, String description) {
            HttpURLConnection connection = null;
            try {
                URL base = new URL(playlistUrl);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                Map<Integer, String> files = new TreeMap<>();
                Map<Integer, String> titles = new HashMap<>();
                boolean pls = false;
                String entryTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls) {
                        Matcher matcher = PLS_ENTRY.matcher(line);
                        if (matcher.matches()) {
                            Map<Integer, String> target = "file".equalsIgnoreCase(matcher.group(1)) ? files : titles;
                            target.put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        titles.put(files.size(), entryTitle);
                        files.put(files.size(), line);
                        entryTitle = null;
                    }
                }
                reader.close();
                for (Map.Entry<Integer, String> entry : files.entrySet()) {
                    String itemTitle = titles.get(entry.getKey());
                    if (itemTitle == null || itemTitle.length() == 0) {
                        itemTitle = title;
                    }
                    try {
                        items.add(new AudioItem(itemTitle, description, null, null, null,
                                new URL(base, entry.getValue()).toString(), AudioItem.Type.LIVE));
                    } catch (MalformedURLException e) {
                        Log.w(TAG, "Skipping playlist entry " + entry.getValue(), e);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to expand playlist " + playlistUrl, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The playlist of the tracks added so far, which is empty when none were added. Null after
         * a cancel, even if the expansion had finished.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            return new Playlist(id, name, folder, source, shuffleMode, repeatMode, items);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Created but not yet expanding.
         */
        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private storage:
     * <pre>
     * {"header": {"timestamp": 1700000000000, "id": "...", "name": "...", "folder": "...",
     *             "source": "AUTOMATIC", "shuffleMode": "SEQUENTIAL", "repeatMode": "OFF"},
     *  "tracks": [{"title": "...", "description": "...", "album": "...", "artist": "...",
     *              "year": "...", "uri": "...", "type": "live"}]}
     * </pre>
     * Null values are left out. The timestamp is the save time in milliseconds. A manager sets
     * state to CANCELLED from the main thread to stop a load or save in progress.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * The save time read from the header by load.
         */
        public long timestamp;

        private Playlist playlist;

        /**
         * A loader for load.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a read error
         * IOException; content that is not a saved playlist leaves hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            boolean loaded = false;
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                JSONObject header = json.getJSONObject("header");
                timestamp = header.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("album", null), track.optString("artist", null),
                            track.optString("year", null), track.optString("uri", null),
                            AudioItem.Type.fromToken(track.optString("type", null))));
                }
                playlist = new Playlist(header.optString("id", null), header.optString("name", null),
                        header.optString("folder", null),
                        PlaylistSource.valueOf(header.optString("source", PlaylistSource.AUTOMATIC.name())),
                        ShuffleMode.valueOf(header.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name())),
                        RepeatMode.valueOf(header.optString("repeatMode", RepeatMode.OFF.name())), items);
                loaded = true;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a saved playlist: " + filename, e);
            } finally {
                end(loaded ? LoaderState.FINISHED : LoaderState.FAILED);
            }
        }

        /**
         * The playlist read by load, or null before a successful load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist, replacing the file. A cancel before the write throws
         * InterruptedIOException and leaves the file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            boolean saved = false;
            try {
                JSONObject header = new JSONObject();
                header.put("timestamp", System.currentTimeMillis());
                header.put("id", playlist.id);
                header.put("name", playlist.name);
                header.put("folder", playlist.folder);
                header.put("source", nameOf(playlist.source));
                header.put("shuffleMode", nameOf(playlist.shuffleMode));
                header.put("repeatMode", nameOf(playlist.repeatMode));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("uri", item.uri);
                    track.put("type", item.type.token());
                    tracks.put(track);
                }
                JSONObject json = new JSONObject();
                json.put("header", header);
                json.put("tracks", tracks);
                if (state == LoaderState.CANCELLED) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                saved = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                end(saved ? LoaderState.FINISHED : LoaderState.FAILED);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True after a load of content that is not a saved playlist, or a failed save.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Created but not yet loading or saving.
         */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Moves to RUNNING unless already cancelled.
         */
        private boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * A cancel that arrived meanwhile is kept.
         */
        private void end(LoaderState endState) {
            if (state != LoaderState.CANCELLED) {
                state = endState;
            }
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
