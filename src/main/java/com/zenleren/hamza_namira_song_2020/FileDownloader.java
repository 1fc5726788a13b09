/*
 * Runs downloads as an IntentService: each download intent is handled in turn on one worker
 * thread. That thread streams the uri into a temp file, renames it onto the target, and sends
 * local broadcasts for each stage: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * Cancel intents take another path: onStartCommand records them in cancelTimes on the main thread,
 * and the worker checks that map before a download starts and before every read. That map is the
 * only state the two threads share.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri at a time into the temp path of TO_PATH and moves the file to TO_PATH when it
 * is complete. Every broadcast carries the extras of the intent that started the download.
 */
public class FileDownloader extends IntentService {
    /**
     * The TIMESTAMP of the last cancel for each uri. A download whose own TIMESTAMP is not later is
     * cancelled, so a cancel never reaches a download requested after it. It is written on the
     * main thread and read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, before any intent is handled, and used for every status, progress and error
     * broadcast, which stay within the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        // The name is given to the IntentService's worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here, as PlaylistManager does, because onHandleIntent would only see it
     * after the running download. The running download sees it before its next read, and a queued
     * one is skipped when its turn comes. stopSelf is not called, since other downloads may be
     * queued. The intent still goes to super and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.zenleren.hamza_namira_song_2020.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it reaches every download of
            // that uri requested up to now; a later cancel for the same uri replaces the earlier
            // time.
            this.cancelTimes.put(intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI"), intent.getLongExtra("com.zenleren.hamza_namira_song_2020.extra.TIMESTAMP", System.currentTimeMillis()));
        }

        // super queues every intent, the cancel included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(uri);
        // Example: a cancel stored at 1000 stops downloads with TIMESTAMP 1000 or 900, but not one
        // with 1200.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A reply other than 200, or one whose type is in UNACCEPTABLE_MIME_TYPES, ends in ERROR
     * before anything is written. Without OVERWRITE an existing TO_PATH is reported DOWNLOADED
     * as it is.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.zenleren.hamza_namira_song_2020.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH");
        // A missing TIMESTAMP gives 0, which every recorded cancel for this uri is at or after, so
        // such a download is stopped by any cancel of its uri.
        long timestamp = intent.getLongExtra("com.zenleren.hamza_namira_song_2020.extra.TIMESTAMP", 0L);
        File target = new File(toPath);
        // Bytes go to the temp file first, so TO_PATH is written only by the rename after the
        // whole body has been read.
        File temp = new File(AudioCacheMap.getTempPath(toPath));
        // Checked before the target test, so a cancelled download reports CANCELLED even if its
        // file already exists.
        if (this.isCancelled(uri, timestamp)) {
            this.broadcastStatus("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        // No connection is opened in this case.
        if (target.exists() && !intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.OVERWRITE", false)) {
            this.broadcastStatus("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        // Sent before connecting, so receivers see DOWNLOADING even for a request that then fails.
        this.broadcastStatus("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)(new URL(uri)).openConnection();
            String accept = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request and waits for the reply headers; a failure to
            // connect throws IOException and ends in the catch below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                this.broadcastError(intent, code + " " + connection.getResponseMessage());
                return;
            }

            // Parameters such as "; charset=utf-8" are left out of the comparison.
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.zenleren.hamza_namira_song_2020.extra.UNACCEPTABLE_MIME_TYPES");
            // The list is compared with the lower-cased base type, so its entries must be lower
            // case: a reply of "Audio/MPEG; x=1" is matched as "audio/mpeg". A reply without a
            // Content-Type passes.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                this.broadcastError(intent, "Unacceptable type " + type);
                return;
            }

            // -1 when the server does not send the length.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0L;
            // Starting at 0 makes the first read always send a progress broadcast.
            long lastProgressTime = 0L;
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so once a cancel is recorded, no
                // further buffer is read or written.
                while (!this.isCancelled(uri, timestamp) && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress goes out at most twice a second, and once more at the end.
                    if (System.currentTimeMillis() - lastProgressTime >= 500L) {
                        lastProgressTime = System.currentTimeMillis();
                        this.broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                // Both streams are closed before the delete or rename below, whether the loop
                // ended at end of stream, on a cancel or on an exception.
                output.close();
                input.close();
            }

            // The loop ends on a cancel as well as at end of stream, so it is asked again here; a
            // cancelled download removes its temp file and leaves TO_PATH untouched.
            if (this.isCancelled(uri, timestamp)) {
                temp.delete();
                this.broadcastStatus("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }

            // Sent whether or not the throttle allowed one for the final reads, so receivers see
            // the full byte count before DOWNLOADED.
            this.broadcastProgress(intent, progressBytes, totalBytes);
            // renameTo returns false instead of throwing; the exception sends this case through
            // the same cleanup and ERROR broadcast as a read failure.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }

            this.broadcastStatus("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // The partial temp file is removed on any IO failure, a failed rename included, and
            // TO_PATH is left as it was.
            temp.delete();
            this.broadcastError(intent, e.toString());
        } finally {
            // Released whether the download finished, failed, was rejected by status or type, or
            // was cancelled.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast(String action, Intent startIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory("android.intent.category.DEFAULT");
        // Every extra of the start intent is copied, so receivers can tell downloads apart by
        // FROM_URI, TO_PATH and TIMESTAMP.
        intent.putExtras(startIntent);
        return intent;
    }

    private void broadcastStatus(String action, Intent startIntent) {
        this.localBroadcastManager.sendBroadcast(this.createBroadcast(action, startIntent));
    }

    private void broadcastProgress(Intent startIntent, long progressBytes, long totalBytes) {
        Intent intent = this.createBroadcast("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.PROGRESS", startIntent);
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TOTAL_BYTES", totalBytes);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent startIntent, String message) {
        Intent intent = this.createBroadcast("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.ERROR", startIntent);
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.ERROR_MESSAGE", message);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
