package com.bramemex.takbiranidulfitrimp3offline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the remote URI), oldest first. Past its size it drops the oldest unpinned
 * entry and deletes that entry's file. Its methods may be called from any thread.
 */
public class AudioCacheMap {

    /** Removal of an entry that the size limit pushed out. */
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean fileDeleted);
    }

    /** A map that holds nothing, for a cache that is not there. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile EntryRemovalListener deleteListener;

    public AudioCacheMap(int maxSize, EntryRemovalListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The folder that downloads go to: the app's cache on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bramemex.takbiranidulfitrimp3offline/cache/audio").getPath();
    }

    /** A new path in getDirectory() for the key, named after the URI's last segment. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + System.currentTimeMillis() + "_" + name).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Whether the key has a downloaded file that the map keeps. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.pinned || item.status == CacheItem.CacheItemStatus.DOWNLOADED);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            edit(key).status = status;
        }
        trim();
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            edit(key).pinned = pinned;
        }
        trim();
    }

    public void setSize(String key, int size) {
        synchronized (this) {
            edit(key).size = size;
        }
        trim();
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            CacheItem item = edit(key);
            item.path = path;
            item.fileName = new File(path).getName();
        }
        trim();
    }

    /** Moves the other map's entries into this one; on equal keys the other's win. */
    public void takeOver(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
            other.items.clear();
        }
        synchronized (this) {
            items.putAll(taken);
        }
        trim();
    }

    /** The entries as JSON, for AudioCacheSaver. */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("path", item.path)
                    .put("size", item.size));
        }
        return array;
    }

    /** Adds the entries that toJson wrote, for AudioCacheLoader. */
    void putJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String key = o.getString("key");
            synchronized (this) {
                CacheItem item = edit(key);
                item.status = CacheItem.CacheItemStatus.valueOf(o.getString("status"));
                item.pinned = o.getBoolean("pinned");
                item.size = o.getInt("size");
            }
            setPath(key, o.getString("path"));
        }
    }

    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Drops the oldest unpinned entries past the size limit and deletes their files. */
    private void trim() {
        while (true) {
            String key;
            String path;
            synchronized (this) {
                if (items.size() <= maxSize) {
                    return;
                }
                key = null;
                path = "";
                for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, CacheItem> entry = it.next();
                    if (!entry.getValue().pinned) {
                        key = entry.getKey();
                        path = entry.getValue().path;
                        it.remove();
                        break;
                    }
                }
                if (key == null) {
                    return;
                }
            }
            File file = new File(path);
            boolean deleted = path.length() == 0 || !file.exists() || file.delete();
            EntryRemovalListener listener = deleteListener;
            if (listener != null) {
                listener.onEntryRemoved(key, path, deleted);
            }
        }
    }
}
