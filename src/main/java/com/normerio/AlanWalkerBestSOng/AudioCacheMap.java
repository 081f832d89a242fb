/*
 * Keeps the cache records in a LinkedHashMap in insertion order, so the first entry is the
 * earliest inserted key, and evict removes that one whenever the size exceeds the capacity. Every
 * setter goes through item(), which creates a missing record and restamps its timestamp, and then
 * changed(), which calls statusListener outside the lock and runs evict. save and load round-trip
 * the records as a JSON array, and merge decides between records by timestamp. The static
 * directory is shared by every map for building and resolving file paths.
 */
package com.normerio.AlanWalkerBestSOng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file, keyed by uri, safe to use from several threads. Past its capacity
 * the oldest record is dropped and its downloaded file deleted. Every change is told to the status
 * listener, so its owner knows the map needs saving.
 */
public class AudioCacheMap {

    /**
     * Told when a dropped record's file has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onItemDeleted(String key, String path, boolean success);
    }

    /** A map that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the downloaded files; AudioCacheService sets it in onCreate. */
    static String directory;

    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;
    private final int capacity;
    /**
     * Insertion order, not access order: putting an existing key again keeps its place, so
     * eviction follows first insertion rather than the latest timestamp.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Folds the other map's records into this one; on a key held by both the newer record wins.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock and folded in under this one, so
        // the two locks are never held at once.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Ties keep this map's record. With 100 here and 200 there, the other record is
                // taken; with 200 here and 100 there, this one stays. A record taken over is the
                // same CacheItem object as in the other map.
                if (mine == null || mine.timestamp < entry.getValue().timestamp) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Merged records cause no status listener call; evict runs after the lock is released,
        // because it takes the lock itself for each record.
        evict();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            // item() creates the record when it is missing, so setting a status for an unknown key
            // adds a record.
            item(key).status = status;
        }
        // changed() runs outside the lock, so the listener is called while this map is not locked.
        changed(key);
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        // An unknown key gives the status of CacheItem.empty() and adds no record.
        return getItem(key).status;
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            item(key).cached = downloaded;
        }
        changed(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    /**
     * @param key a record's key, or the name of a file in the cache directory
     * @return the record's file path, or the name's path in the cache directory; "" when unknown
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // The record's name is used, or the key itself when there is no record, and it is resolved
        // under directory. For example, an unknown key "a.mp3" with directory "/d" gives
        // "/d/a.mp3", while a record with a null file name gives "".
        if (name == null || name.length() == 0 || directory == null) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    /**
     * Keeps the path's file name; the file is taken to be in the cache directory.
     */
    public void setFilePath(String key, String path) {
        synchronized (this) {
            // Only the last path segment is kept, so "/x/y/z.mp3" stores "z.mp3", and getFilePath
            // later resolves it under the current directory.
            item(key).fileName = new File(path).getName();
        }
        changed(key);
    }

    /**
     * A path in the cache directory for the uri: a hash of the uri, then its last segment, e.g.
     * "http://h/a/b.wav" gives "&lt;dir&gt;/1f3a2b4c_b.wav".
     */
    public String buildFilePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, String.format("%08x_%s", fromUri.hashCode(), name)).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return the record, or {@link CacheItem#empty()} when there is none
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The returned record is the live object, so changing its fields directly skips the lock,
        // the timestamp and the listener.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the name of the record's file, "" when it has none
     */
    public synchronized String getItemName(String key) {
        String name = getItem(key).fileName;
        return name != null ? name : "";
    }

    public void setProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            // Progress and status change under one lock, so a caller that takes the lock sees both
            // updated or neither.
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        changed(key);
    }

    public void setPriority(String key, int priority) {
        synchronized (this) {
            item(key).priority = priority;
        }
        changed(key);
    }

    public void setSeekPosition(String key, int position) {
        synchronized (this) {
            item(key).seekPosition = position;
        }
        changed(key);
    }

    /**
     * @return the records as JSON text, oldest first
     */
    public synchronized String save() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // status is written as the enum name. A null fileName is left out of the object by
            // JSONObject.put, and load's optString reads a missing name back as null.
            array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                    .put("fileName", item.fileName).put("status", item.status.name())
                    .put("progress", item.progress).put("priority", item.priority)
                    .put("seekPosition", item.seekPosition).put("timestamp", item.timestamp));
        }
        return array.toString();
    }

    /**
     * Adds the records of text that {@link #save()} wrote.
     */
    public void load(String text) throws JSONException {
        // The text must be a JSON array, parsed before the lock is taken. An entry that fails to
        // parse throws part-way through, and the entries before it stay added.
        JSONArray array = new JSONArray(text);
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.fileName = object.optString("fileName", null);
                // valueOf needs the exact enum name, which save writes with name().
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.priority = object.getInt("priority");
                item.seekPosition = object.getInt("seekPosition");
                item.timestamp = object.getLong("timestamp");
                // Loaded records keep their saved timestamps. A key that is already present is
                // replaced in its existing position, and load calls no status listener.
                items.put(object.getString("key"), item);
            }
        }
        evict();
    }

    /**
     * The key's record, added when absent, stamped with the time. Hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        // Only the setters reach this method, so only a write moves a record's timestamp forward,
        // and that timestamp is what merge compares.
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    private void changed(String key) {
        // The listener is read once into a local, so the check and the call use the same object.
        // getStatus then takes the lock again for the current status.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
        evict();
    }

    /**
     * Drops the oldest records past the capacity, deleting their downloaded files.
     */
    private void evict() {
        // Each pass removes one entry under the lock and deletes its file outside it. With
        // capacity 2 and 4 records, two passes remove the two earliest-inserted keys and the third
        // pass returns.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                key = entry.getKey();
                item = entry.getValue();
                oldest.remove();
            }
            if (item.cached && item.fileName != null && directory != null) {
                File file = new File(directory, item.fileName);
                // A file that is already gone counts as success.
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onItemDeleted(key, file.getPath(), success);
                }
            }
        }
    }
}
