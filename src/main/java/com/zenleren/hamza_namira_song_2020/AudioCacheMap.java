/*
 * Holds the cache's items in a LinkedHashMap kept in access order, so each get or put moves an
 * item to the end and trimming starts from the front. Items are added only by setItemStatus,
 * mergeFrom and readFrom; the first two trim to maxItems, and setItemStatus reports to
 * statusListener. Files live under getCacheDirectory with names from generateFileName, and writeTo
 * and readFrom carry the items through a JSON array in their current order, so recency survives a
 * save and a load.
 */
package com.zenleren.hamza_namira_song_2020;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cache's items by key. The methods are synchronized because AudioCacheSaver and
 * AudioCacheUpdater read and change a map on their own threads while the service uses it.
 */
public class AudioCacheMap {
    /**
     * An empty map to hold before a service owns one. AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap initialEmptyAudioCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    /**
     * Called from setItemStatus while this map's lock is held, on the thread that made the change.
     */
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Told by trim of each file it deleted; maps made by readFrom have none, so they delete
     * evicted files without telling anyone.
     */
    public FileDeleteListener deleteListener;
    /**
     * The most items trim leaves, though pinned or active items can keep the map above it.
     */
    private final int maxItems;
    /**
     * In access order, so that the first item is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public final synchronized boolean hasItem(String key) {
        // containsKey is not an access, so unlike getCacheItem this check leaves the order alone.
        return this.items.containsKey(key);
    }

    /**
     * Returns null for an unknown key.
     */
    public final synchronized CacheItem getCacheItem(String key) {
        // In an access-ordered map get moves the item to the most recently used end, so looking an
        // item up shields it from the next trim.
        return this.items.get(key);
    }

    /**
     * Returns null for an unknown key.
     */
    public final synchronized CacheItem.Status getItemStatus(String key) {
        // This get reorders the map as well, and isItemActive goes through it.
        CacheItem item = this.items.get(key);
        return item != null ? item.status : null;
    }

    /**
     * A new key is added with this status. statusListener hears of every change, a new item
     * included, but not of a status set again.
     */
    public final synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            // The new item is last in the order, so trim reaches it only after every older item;
            // if all older ones are pinned or active and this status is neither QUEUED nor
            // DOWNLOADING, the new item itself is dropped and the listener below is still told.
            // Example: maxItems 3 with A, B, C unpinned and DOWNLOADED; adding D drops A and
            // deletes A's file.
            this.items.put(key, new CacheItem(key, status));
            this.trim();
        } else if (item.status != status) {
            item.status = status;
        } else {
            return;
        }

        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * This and the other setters below change only items already in the map.
     */
    public final synchronized void setItemPinned(String key, boolean pinned) {
        CacheItem item = this.items.get(key);
        if (item != null) {
            // Unpinning does not trim, so the map can stay above maxItems until the next add or
            // merge.
            item.pinned = pinned;
        }
    }

    public final synchronized void setItemSize(String key, int size) {
        CacheItem item = this.items.get(key);
        if (item != null) {
            item.size = size;
        }
    }

    public final synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        // The size is set first so a statusListener reading the item sees the new size; for a key
        // not yet in the map the size is lost, because setItemSize ignores unknown keys and
        // setItemStatus adds the item only afterwards.
        this.setItemSize(key, size);
        this.setItemStatus(key, status);
    }

    public final synchronized void setItemFileName(String key, String fileName) {
        CacheItem item = this.items.get(key);
        if (item != null) {
            item.fileName = fileName;
        }
    }

    /**
     * The uri's last path segment, with "_1", "_2" and so on put before its extension until the
     * name is neither a file in the cache folder nor another item's. Example:
     * "http://host/a/song.mp3" gives "song.mp3", or "song_1.mp3" when that is taken. A uri with no
     * path gives "track".
     */
    public final synchronized String generateFileName(String uri) {
        String base = Uri.parse(uri).getLastPathSegment();
        if (base == null) {
            base = "track";
        }

        // MimeTypeMap gives "" when it finds no extension, and the name then has none.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension.length() > 0) {
            extension = "." + extension;
            // The extension is taken off base so the counter goes before it: "song.mp3" becomes
            // base "song", and the candidates run "song.mp3", "song_1.mp3", "song_2.mp3".
            if (base.endsWith(extension)) {
                base = base.substring(0, base.length() - extension.length());
            }
        }

        String fileName = base + extension;
        // The uri is passed as the key, so the item's own name in the map does not count as taken,
        // but any existing file on disk always does.
        for (int i = 1; this.isFileNameInUse(uri, fileName); ++i) {
            fileName = base + "_" + i + extension;
        }

        return fileName;
    }

    private boolean isFileNameInUse(String key, String fileName) {
        if ((new File(this.getCacheDirectory(), fileName)).exists()) {
            return true;
        }

        for (CacheItem item : this.items.values()) {
            if (fileName.equals(item.fileName) && !key.equals(item.key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" for an unknown key or an item with no file name yet.
     */
    public final synchronized String getItemPath(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.fileName != null ? (new File(this.getCacheDirectory(), item.fileName)).getAbsolutePath() : "";
    }

    public final synchronized String getItemTempPath(String key) {
        String path = this.getItemPath(key);
        // Example: "audio_cache/song.mp3" gives "audio_cache/song.mp3.part"; with no path the
        // answer is "" too.
        return path.length() > 0 ? getTempPath(path) : "";
    }

    /**
     * FileDownloader writes here while it downloads to path, and moves the file to path at the
     * end.
     */
    static String getTempPath(String path) {
        return path + ".part";
    }

    /**
     * The folder "audio_cache" in the app's files folder. The map has no Context, so the app is
     * found through ConnectivityChecker.getApplicationContext.
     */
    public final String getCacheDirectory() {
        // Recomputed on every call; nothing here creates the folder.
        return (new File(ConnectivityChecker.getApplicationContext().getFilesDir(), "audio_cache")).getAbsolutePath();
    }

    public final synchronized boolean isItemActive(String key) {
        CacheItem.Status status = this.getItemStatus(key);
        // An unknown key has a null status and so counts as inactive.
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * The other map's items are put in this one, replacing those with the same key. The items
     * themselves are shared, not copied.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // Both locks are held so neither map changes while items are copied, with other's lock
        // taken first.
        synchronized (other) {
            synchronized (this) {
                // In an access-ordered map a put of an existing key counts as an access, so every
                // merged item ends up after this map's untouched items, which are then the first
                // that trim drops.
                this.items.putAll(other.items);
                // statusListener is not told of merged items, and other's listeners are not
                // carried over.
                this.trim();
            }
        }
    }

    /**
     * Past maxItems, the least recently used items that are neither pinned nor active are dropped.
     * A dropped item's file is deleted, and deleteListener is told when there was one.
     */
    private void trim() {
        Iterator<CacheItem> iterator = this.items.values().iterator();
        // Both tests are needed: the size test stops once enough items are gone, and hasNext stops
        // when only pinned or active items are left. Example: maxItems 2 with A pinned, then B, C,
        // D; B and C are dropped and A and D stay.
        while (this.items.size() > this.maxItems && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (!item.pinned && item.status != CacheItem.Status.QUEUED && item.status != CacheItem.Status.DOWNLOADING) {
                // iterator.remove is the removal that keeps this iteration valid.
                iterator.remove();
                // The path is not taken from getItemPath, whose get would reorder the map during
                // this iteration.
                File file = item.fileName != null ? new File(this.getCacheDirectory(), item.fileName) : null;
                if (file != null && file.exists()) {
                    boolean deleted = file.delete();
                    if (this.deleteListener != null) {
                        // deleted is false when the file existed but File.delete failed; the item
                        // is gone from the map either way.
                        this.deleteListener.onFileDeleted(item.key, file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }

    /**
     * The file holds a JSON array of the items, least recently used first.
     */
    final synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // values() is iterated without get, so writing does not reorder the map.
        for (CacheItem item : this.items.values()) {
            JSONObject object = new JSONObject();
            object.put("key", item.key);
            // JSONObject.put with a null value removes the name, so an item with no file name is
            // written without it and readFrom's optString gives null back.
            object.put("fileName", item.fileName);
            object.put("size", item.size);
            object.put("status", item.status.name());
            object.put("pinned", item.pinned);
            array.put(object);
        }

        FileOutputStream output = new FileOutputStream(file);
        try {
            // The whole JSON text is built in memory and written in one call.
            output.write(array.toString().getBytes("UTF-8"));
        } finally {
            output.close();
        }
    }

    /**
     * Reads what writeTo wrote into a new map with no listeners. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The file's length sizes the buffer and readFully fills it exactly; for a missing file
        // the FileInputStream constructor throws FileNotFoundException.
        byte[] bytes = new byte[(int)file.length()];
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            input.readFully(bytes);
        } finally {
            input.close();
        }

        JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
        // The limit is the default size, not the writer's, and nothing here trims, so a file with
        // more items than that loads in full.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"), CacheItem.Status.valueOf(object.getString("status")));
            item.fileName = object.optString("fileName", null);
            item.size = object.getInt("size");
            item.pinned = object.getBoolean("pinned");
            // Items are put in file order, least recently used first as writeTo wrote them, which
            // restores the access order.
            map.items.put(item.key, item);
        }

        return map;
    }

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }
}
