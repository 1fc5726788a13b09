/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time: it reads the
 * named file from the app's files folder, hands the map to AudioCacheService under that name, and
 * then broadcasts the outcome locally. The reply's action tells listeners whether the map now sits
 * in the registry, so a listener should look the map up only on LOADED. MERGE_AND_DELETE is not
 * read here; it is passed through so the reply carries back the flag the request sent.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap and registers
 * it under that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        // The name given to the superclass names the worker thread.
        super("AudioCacheLoader");
    }

    /**
     * The map is registered before LOADED goes out, so the service finds it by name. A missing file
     * gives FILE_NOT_FOUND and an unreadable one ERROR. Every reply carries FILENAME and echoes
     * MERGE_AND_DELETE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
        String action;
        try {
            // readFrom finishes before registerCacheMap is called, so on any failure nothing is
            // registered under this name.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(this.getFileStreamPath(fileName)));
            action = "com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.ERROR";
        }

        Intent reply = new Intent();
        reply.setAction(action);
        // A broadcast that carries the DEFAULT category matches only filters that list it, so
        // receivers must add that category to their filters.
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
        // The flag falls back to false when the request did not carry it.
        reply.putExtra("com.zenleren.hamza_namira_song_2020.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
