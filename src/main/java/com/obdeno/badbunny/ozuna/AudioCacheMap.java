/*
 * Keeps the per-track cache records in memory and moves them to and from a JSON file. Setters
 * create a record on first use, getters fall back to the shared empty record, and a real status
 * change goes to onStatusChanged. addFrom merges another map so that a pinned record beats an
 * unpinned one.
 */
package com.obdeno.badbunny.ozuna;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key (a track's URI). Its file is a JSON object from each key to
 * {"path", "state", "pinned", "position"}. The service reads it on the main thread while the saver
 * writes it on its own, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean complete);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final Map<String, CacheItem> items;
    /**
     * Read once per call in setItemStatus and called on whatever thread changed the status.
     */
    public AudioCacheApi.StatusListener onStatusChanged;
    public DeleteCallback onDeleteResult;

    public AudioCacheMap(int capacity, DeleteCallback onDeleteResult) {
        items = new HashMap<>(capacity);
        this.onDeleteResult = onDeleteResult;
    }

    public synchronized boolean hasItem(String key) {
        // HashMap would accept a null key, so null is answered false here instead of being looked
        // up.
        return key != null && items.containsKey(key);
    }

    /**
     * A key with no item gets the shared empty item, never null.
     */
    public synchronized CacheItem getItem(String key) {
        // So getItemKey, getItemPath, getItemStatus and isCached need no null check; for an
        // unknown or null key they answer with the empty item's values.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.getEmpty();
    }

    public String getItemKey(String key) {
        return getItem(key).key;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    public CacheItem.CacheState getItemStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Cached means the item's download is kept: the flag set on DOWNLOADED.
     */
    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /**
     * The setters create the item when the key has none.
     */
    private CacheItem obtain(String key) {
        // Callers must hold this map's lock, as the setters do; readFile calls it without the lock
        // on a map no other thread sees yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemFlag(String key, boolean value) {
        obtain(key).pinned = value;
    }

    public synchronized void setItemInt(String key, int value) {
        obtain(key).position = value;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * The listener hears of a real change only, after the lock is released.
     */
    public void setItemStatus(String key, CacheItem.CacheState value) {
        // Setting DOWNLOADED twice notifies once: the second call finds the same state and returns
        // before the listener.
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == value) {
                return;
            }
            item.state = value;
        }
        // Copied to a local so a concurrent change of the field between the check and the call
        // can't make it call null.
        AudioCacheApi.StatusListener listener = onStatusChanged;
        if (listener != null) {
            listener.onStatusChanged(key, value);
        }
    }

    public void setItemIntStatus(String key, int value, CacheItem.CacheState status) {
        // Two separate lock holds: another thread can see the new position with the old status in
        // between.
        setItemInt(key, value);
        setItemStatus(key, status);
    }

    /**
     * Downloads go to audio_cache in the app's cache directory, which Android names in
     * java.io.tmpdir.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The key's hash keeps two tracks of the same name apart; the name shows in the notification.
     */
    public String getNewCachePath(String key) {
        // Worked example: key "dir/my song.mp3?v=2" gives name "my song.mp3?v=2", then "my
        // song.mp3" after cutting at '?', then "my_song.mp3"; the file is the key's hash in hex,
        // an underscore and that name. A key without '/' uses the whole key, and a null key
        // throws.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        name = (end >= 0 ? name.substring(0, end) : name).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes the other map's items. An item whose download is kept is never replaced by one whose
     * download is not.
     */
    public void addFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> theirs;
        // The other map is copied under its own lock and released before this lock is taken, so
        // the two locks are never held at once.
        synchronized (other) {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.key);
                // Only a pinned item of mine facing an unpinned one of theirs is kept; both pinned
                // or both unpinned, theirs wins. The same CacheItem objects are then shared by
                // both maps, and no status listener is told.
                if (mine == null || item.pinned || !mine.pinned) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /**
     * Writes a new file beside the old one, then puts it in the old one's place.
     */
    public void writeFile(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Only building the JSON holds the lock; the disk write runs after it is released.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                json.put(item.key, new JSONObject().put("path", item.path).put("state", item.state.name())
                        .put("pinned", item.pinned).put("position", item.position));
            }
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    public static AudioCacheMap readFile(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The new map has neither a delete callback nor a status listener.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = cache.obtain(key);
            item.path = value.getString("path");
            // A missing field or a state name that valueOf doesn't know throws, so one bad entry
            // fails the whole read.
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.pinned = value.getBoolean("pinned");
            item.position = value.getInt("position");
        }
        return cache;
    }
}
