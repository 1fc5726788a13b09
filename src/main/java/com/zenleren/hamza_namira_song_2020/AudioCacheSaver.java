/*
 * Saves a registered cache map on the IntentService worker thread, one request at a time, while a
 * foreground notification is up. onStartCommand raises the notification on arrival; onHandleIntent
 * then looks the map up by the FILENAME extra, writes it with writeTo, broadcasts SAVED or ERROR
 * and takes the notification down. The map is only looked up by name, so AudioCacheService must
 * have registered it before starting this.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service starts this with startForegroundService, which needs startForeground for each
     * start, so it is called here on the main thread rather than when the intent's turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start uses the same notification id, so repeated starts replace one notification
        // rather than adding more.
        this.startForeground(R.id.audio_download_notification, (new NotificationCompat.Builder(this, "audio_cache")).setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * SAVED or ERROR goes out with FILENAME. ERROR means no map is registered under the name or
     * the write failed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        String action = "com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // getFileStreamPath places the name in the app's files folder, the same place
                // AudioCacheLoader reads from.
                map.writeTo(this.getFileStreamPath(fileName));
                action = "com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent();
        reply.setAction(action);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // stopForeground(true) removes the notification once the reply is out; IntentService stops
        // the service by itself when no intents are left.
        this.stopForeground(true);
    }
}
