package com.ixlevan.usarock;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per item uri (the key), in least recently used order. When
 * it holds more than its capacity it drops the oldest entries and deletes their files. It is
 * saved as JSON to an app-private file by AudioCacheSaver and AudioCacheUpdater and read back by
 * AudioCacheLoader. Its methods may be called from the service and from those workers.
 */
class AudioCacheMap {
    /** A map that is never used, for "no map yet". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every state change. It is called outside the map's lock, on the caller's thread.
     */
    PlaylistLoader.StatusListener statusListener;
    /**
     * Told of each file the map deletes when it drops an entry.
     */
    FileDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Reports a file the map deleted by itself, with the entry's key, the file's path and whether
     * the delete succeeded.
     */
    interface FileDeleteListener {
        void onFileDeleted(String key, String targetPath, boolean isSuccess);
    }

    AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder of the cached files, the app's own folder on shared storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlevan.usarock/files/audio_cache").getAbsolutePath();
    }

    /**
     * True when the map has an entry for uri, whatever its state.
     */
    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when uri is marked downloaded and has a file name.
     */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flagged && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The entry for uri, or an empty item when there is none.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.emptyItem();
    }

    synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            getOrAdd(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        getOrAdd(uri).flagged = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        getOrAdd(uri).progress = progress;
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = getOrAdd(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    /**
     * A file name for uri that differs from other uris' names: a hash of the uri, then the name
     * the uri suggests. For example "3c1a2b4f_song.mp3".
     */
    String createFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    synchronized void setFileName(String uri, String name) {
        getOrAdd(uri).fileName = name;
    }

    /**
     * The file name of uri's entry, or "" when it has none.
     */
    synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The full path of a cached file. For a key of the map it is that entry's file, or "" while
     * the entry has no file name; any other string is taken as a file name in the cache folder
     * (the screens pass CacheItem.fileName).
     */
    String getPath(String uriOrFileName) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(uriOrFileName);
            name = item != null ? item.fileName : uriOrFileName;
        }
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies other's entries into this map; an entry of other replaces one with the same key.
     */
    void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    items.put(entry.getKey(), entry.getValue());
                }
                trim();
            }
        }
    }

    /**
     * Writes the entries as JSON to the app-private file fileName.
     */
    void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("state", item.state.name());
                    object.put("fileName", item.fileName != null ? item.fileName : "");
                    object.put("flagged", item.flagged);
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName, int capacity) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } finally {
            reader.close();
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.fileName = object.getString("fileName");
                item.flagged = object.getBoolean("flagged");
                item.progress = object.getInt("progress");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName);
        }
        return map;
    }

    private CacheItem getOrAdd(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used entries beyond the capacity and deletes their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String name = eldest.getValue().fileName;
            if (name != null && name.length() > 0) {
                File file = new File(getDirectory(), name);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
