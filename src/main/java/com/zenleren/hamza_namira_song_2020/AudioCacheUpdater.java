/*
 * Records a finished download in a cache map that may not be loaded: it finds or builds the map
 * for AUDIO_CACHE_FILENAME, marks the KEY item DOWNLOADED and pinned, names it after the last
 * segment of PATH and writes the whole map back to that file. The work runs on the IntentService
 * worker thread while a foreground notification is up, raised in onStartCommand and removed after
 * the reply. The reply passes on the AUTOPLAY flag and pending intent, so whoever receives SAVED
 * can go on to play the file.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after the service switched away from its cache file
 * (AUDIO_CACHE_FILENAME): the item KEY becomes DOWNLOADED and pinned at PATH in that file's map,
 * and the file is saved.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The service starts this with startForegroundService, which needs startForeground for each
     * start, so it is called here on the main thread rather than when the intent's turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same notification id as AudioCacheSaver.
        this.startForeground(R.id.audio_download_notification, (new NotificationCompat.Builder(this, "audio_cache")).setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The map is the one registered under the file name, else the one read from the file, else a
     * new one. SAVED carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; ERROR carries KEY.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.KEY");
        String path = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.PATH");
        // Resolved in the app's files folder, where AudioCacheLoader and AudioCacheSaver read and
        // write cache files.
        File file = this.getFileStreamPath(fileName);
        Intent reply = new Intent();
        reply.addCategory("android.intent.category.DEFAULT");
        // KEY goes on the reply before the work, so SAVED and ERROR both carry it.
        reply.putExtra("com.zenleren.hamza_namira_song_2020.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null) {
                // A map read or built here is not registered, so it is dropped after the write and
                // only the file keeps the change.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }

            // setItemStatus goes first because it is the one setter that adds a missing key;
            // setItemPinned and setItemFileName ignore items that are not there yet.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.setItemPinned(key, true);
            // Only the name is kept, and getItemPath rebuilds the full path from the cache folder,
            // so PATH must lie in that folder: "…/audio_cache/song.mp3" is stored as "song.mp3".
            map.setItemFileName(key, (new File(path)).getName());
            map.writeTo(file);
            // SAVED is set only once writeTo has returned, so a failed write always reports ERROR.
            reply.setAction("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.zenleren.hamza_namira_song_2020.extra.PATH", path);
            reply.putExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY", intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY", false));
            // The cast picks putExtra's Parcelable overload; a missing extra puts null.
            reply.putExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply.setAction("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.ERROR");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        this.stopForeground(true);
    }
}
