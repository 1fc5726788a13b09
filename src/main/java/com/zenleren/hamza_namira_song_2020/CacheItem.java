/*
 * Holds the cache's record of one track: a fixed key, plus public fields for file name, size,
 * status and pinned that other code changes in place.
 */
package com.zenleren.hamza_namira_song_2020;

/**
 * One track in the cache, found by its key, the uri it is downloaded from. fileName is null until
 * a download is queued, and the file lies in the cache folder under that name.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String fileName;
    public int size;
    public Status status;
    public boolean pinned;

    /**
     * fileName, size and pinned start as null, 0 and false.
     */
    public CacheItem(String key, Status status) {
        this.key = key;
        this.status = status;
    }

    /**
     * An item with an empty key in ERROR, given where there is no map to ask.
     */
    public static CacheItem errorItem() {
        return new CacheItem("", Status.ERROR);
    }
}
