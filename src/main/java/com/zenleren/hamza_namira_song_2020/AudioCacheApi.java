/*
 * Declares the cache calls a bound client makes, each keyed by a track's uri, and the listener
 * type that AudioCacheMap.setItemStatus calls on every status change.
 */
package com.zenleren.hamza_namira_song_2020;

/**
 * The calls that a client bound to AudioCacheService makes through the ServiceBinder that onBind
 * returns.
 */
public interface AudioCacheApi {
    void switchCurrentFile(String fileName);

    boolean requestDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String key);

    CacheItem getCacheItem(String key);

    String getItemPath(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
