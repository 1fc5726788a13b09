/*
 * Keeps a cache map of downloaded audio items for the selected cache file and drives separate
 * worker services through in-process broadcasts. FileDownloader fetches items, AudioCacheSaver and
 * AudioCacheLoader write and read whole cache files, and AudioCacheUpdater records downloads whose
 * request was tagged with another cache file. Requests arrive as start intents in onStartCommand
 * or as direct calls through the binder, and each worker's reply reaches one of four inner
 * receivers registered in onCreate and unregistered in onDestroy. currentCache and currentFileName
 * name the active map, and the static cacheMaps registry lets a map be found again by file name.
 * Status changes stamp lastChangeTime, a save stamps lastSaveTime only when confirmed, and
 * activeDownloads with queuedDownloads decide when the download notification leaves the foreground
 * and the map is saved.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of a load that waits for the save in flight to report. The saver receiver starts it on
     * SAVED, CANCELLED or ERROR and then clears it; the empty string means no load is waiting.
     */
    private String queuedLoadName = "";
    /**
     * Name of the cache file that currentCache belongs to, empty until switchCurrentFile selects
     * one. SAVE_CACHE and LOAD_CACHE use it when their intent has no FILENAME, and download
     * requests carry it as AUDIO_CACHE_FILENAME so the receivers can tell whether a reply still
     * belongs to the active map.
     */
    private String currentFileName = "";
    /**
     * Registry of maps by cache file name, shared by every instance and created lazily by
     * registerCacheMap. Being a ConcurrentHashMap it accepts no null keys or values, which is why
     * registerCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Number of downloads started through enqueueDownload whose DOWNLOADED, CANCELLED or ERROR has
     * not yet been handled. Each receiver clamps it at zero, and on reaching zero saves if changed
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight, or null when there are none. isQueued treats null as empty,
     * and enqueueDownload uses it to answer a repeated request with true without starting a second
     * download.
     */
    private Set<String> queuedDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and progress bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * hasUnsavedChanges compares lastSaveTime with lastChangeTime. lastSaveTime is set only when
     * AudioCacheSaver confirms SAVED for the pending name, to the time that save started.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in flight. It becomes lastSaveTime only when that save's SAVED
     * arrives, so a change stamped after the start, say at 1300 for a save started at 1200, still
     * counts as unsaved.
     */
    private long pendingSaveTime;
    /**
     * Stamped by cacheListener on every item status change and by the loader receiver after a load
     * or a merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name of the save in flight, empty when none. startSave skips a second save of the same name,
     * and the saver receiver acts only on replies whose FILENAME equals it.
     */
    private String pendingSaveName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in flight, empty when none. startLoad skips a repeat of the same name, and
     * the loader receiver clears it on LOADED for the current file, on CANCELLED, and on
     * FILE_NOT_FOUND or ERROR outside merge mode.
     */
    private String pendingLoadName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener; cacheListener calls it after sending the STATUS_CHANGE broadcast,
     * and only when it is not null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Handed to every map this service creates or makes current. A successful deletion becomes a
     * DELETED broadcast carrying key and path, and a failed one an ERROR broadcast whose message
     * names the path through the unable_to_delete_file string.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Built with the same 1024 that getDefaultCacheSize returns; onCreate keeps this map unless it
     * is null or the shared initialEmptyAudioCacheMap, and only then builds a new one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);
    /**
     * Installed as statusListener on every map that becomes current. Each change marks the cache
     * dirty, broadcasts STATUS_CHANGE with the status name under STATUS and the key under FILE,
     * then forwards to statusListener.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // This stamp is what makes hasUnsavedChanges true after any item update, so a later
            // saveIfChanged writes the map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.STATUS", status.name());
            intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }

        }
    };

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Ongoing keeps the user from swiping it away while downloads run, and alert-once
            // keeps the repeated notify calls for progress silent. The channel id matches the
            // channel that onCreate creates on API 26 and later.
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Every call raises activeDownloads by one. startForeground with the same notification id just
     * replaces the notification, so several downloads share one notification and one count.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save. startSave ignores an empty name, so nothing is written before a file has
     * been selected.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSave(this.currentFileName, this.currentCache);
        }

    }

    @Override
    public void onCreate() {
        // Sets up the channel, makes sure a current map exists and reports to cacheListener, and
        // registers each of the four receivers once. The null checks on each receiver field keep a
        // receiver from being registered twice on the same instance.
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The shared initialEmptyAudioCacheMap is never used as this service's own map; a fresh
        // one takes its place so listeners are not attached to the shared instance.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.initialEmptyAudioCacheMap) {
            this.currentCache = new AudioCacheMap(1024, this.deleteListener);
        }

        // Without this listener, item changes would neither stamp lastChangeTime nor reach the
        // STATUS_CHANGE broadcast.
        this.currentCache.statusListener = this.cacheListener;
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Reset together with registration, so a fresh receiver starts with no save in
                // flight.
                this.pendingSaveName = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Reset together with registration, so a fresh receiver starts with no load in
                // flight.
                this.pendingLoadName = "";
            }
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing here; any other unknown
        // action also falls through to the return.
        String action = intent.getAction();
        if (action.equals("com.zenleren.hamza_namira_song_2020.AudioCache.action.START")) {
            // nothing to do, the service is running
        } else if (action.equals("com.zenleren.hamza_namira_song_2020.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME while currentFileName is a.cache saves a.cache.
            // If both are empty, startSave receives a null or empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // confirmed save; without it the map is saved anyway.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
        } else if (action.equals("com.zenleren.hamza_namira_song_2020.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoad ignores a null or empty name and a name
            // already being loaded.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            this.startLoad(fileName);
        } else if (action.equals("com.zenleren.hamza_namira_song_2020.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.zenleren.hamza_namira_song_2020.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT pass straight to enqueueDownload; its true
            // or false result is not used here.
            String uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY_INTENT");
            this.enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zenleren.hamza_namira_song_2020.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
            // The FROM_URI extra is the cache key; the result of deleteCached is not used here.
            this.deleteCached(uri);
        }

        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker replies sent after this point no longer
        // reach this instance; that includes the SAVED for the save started by saveIfChanged
        // below.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Last chance to write changes made since the last confirmed save; it runs while
        // currentCache is still set, before it is dropped below.
        this.saveIfChanged();
        if (this.currentCache != null) {
            // Detaching both listeners means later changes to this map, which may still sit in
            // cacheMaps, no longer reach this service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }

        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Starts AudioCacheSaver for fileName unless a save with that name is in flight. The map is
     * registered first because the intent carries only the file name. A save of a different name
     * while one is pending replaces pendingSaveName and pendingSaveTime, so if a.cache is pending
     * and b.cache starts, the later SAVED for a.cache is ignored.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(this.pendingSaveName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(fileName, map);
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
                    this.pendingSaveName = fileName;
                    this.pendingSaveTime = System.currentTimeMillis();
                    // ContextCompat uses startForegroundService on API 26 and later and
                    // startService on older versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void saveCache(String fileName) {
        this.startSave(fileName, this.currentCache);
    }

    /**
     * Starts AudioCacheLoader for fileName unless a load with that name is pending. If the name
     * was also queued behind a save, the queue entry is cleared so the saver receiver does not
     * start it a second time.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
                this.pendingLoadName = fileName;
                this.startService(intent);
                if (fileName.equals(this.queuedLoadName)) {
                    this.queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Stores map under fileName, or removes the entry when map is null; a null or empty name
     * changes nothing.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges it with the current map and deletes the file. fileName must not be
     * null, since length() is called on it directly. Names recorded by markNotFound and the
     * current file are skipped.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // The preference key is the prefix plus the name, so old.cache is looked up as
                    // notfound_old.cache, the same key markNotFound writes.
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
                intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }

    }

    // Remembers that this cache file is gone so it is not loaded for merging again.
    private static void markNotFound(Context context, String fileName) {
        // apply() writes to disk asynchronously, but the in-memory value is visible at once to the
        // getBoolean in loadAndMerge.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Makes fileName's map current and sets currentFileName in both branches. With no registered
     * map, a fresh empty map is wired up, registered and a load is started; the LOADED reply for
     * the current file calls this again with mergeCurrent true. With a registered map, the
     * listeners are moved onto it and, if mergeCurrent is set, the previous current map is merged
     * into it.
     */
    private void selectCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap map = findCacheMap(fileName);
        if (map == null) {
            this.currentCache = new AudioCacheMap(1024, this.deleteListener);
            this.currentCache.statusListener = this.cacheListener;
            registerCacheMap(fileName, this.currentCache);
            this.startLoad(fileName);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.cacheListener;
            // The identity check keeps a map from being merged into itself when it is already
            // current.
            if (mergeCurrent && this.currentCache != null && map != this.currentCache) {
                map.mergeFrom(this.currentCache);
            }

            this.currentCache = map;
        }

        this.currentFileName = fileName;
    }

    /**
     * Changes the active cache file; fileName must not be null. The same name does nothing. When
     * no file was selected yet, items gathered so far are carried over by merging. Otherwise the
     * old map is registered and saved under its old name, and the new file is selected without
     * merging so the two files stay separate.
     */
    public final void switchCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }

                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.selectCache(fileName, true);
                    return;
                }

                // Registering here keeps the old map findable by name even when startSave skips
                // because a save of that name is already pending.
                registerCacheMap(this.currentFileName, this.currentCache);
                this.saveCache(this.currentFileName);
            }

            // Also reached when currentCache is null, as after onDestroy, so a file can still be
            // selected then.
            this.selectCache(fileName, false);
        }

    }

    /**
     * Example: change at 1000, save started at 1200 and confirmed gives lastSaveTime 1200 and
     * false; another change at 1300 gives true again. Before any change both are 0, so the result
     * is false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void markQueued(String uri) {
        if (this.queuedDownloads == null) {
            // ArraySet is created on first use; the receivers set the field back to null when it
            // empties.
            this.queuedDownloads = new ArraySet<>();
        }

        this.queuedDownloads.add(uri);
    }

    final boolean isQueued(String uri) {
        return this.queuedDownloads != null && uri != null && this.queuedDownloads.contains(uri);
    }

    public final boolean requestDownload(String uri) {
        // A plain request: keep a usable cached file, no autoplay and no intent to send
        // afterwards.
        return this.enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already in flight, when a cached file still exists and
     * overwrite is off, or when a download was just started. Returns false with no current map, a
     * null or empty uri, or no connectivity.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isQueued(uri)) {
            return true;
        } else {
            if (this.currentCache != null && uri != null && uri.length() > 0) {
                // A known item whose file still exists is only re-marked READY and reported as
                // ALREADY_IN_CACHE; if the file is gone, a fresh download follows.
                if (!overwrite && this.currentCache.hasItem(uri)) {
                    String path = this.currentCache.getItemPath(uri);
                    if ((new File(path)).exists()) {
                        this.currentCache.setItemStatus(uri, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }

                // Setting QUEUED first lets observers see the request at once through
                // cacheListener. The file name is assigned before getItemPath is read, so TO_PATH
                // points at the name just generated.
                if (ConnectivityChecker.isAvailable()) {
                    this.currentCache.setItemStatus(uri, CacheItem.Status.QUEUED);
                    (new File(this.currentCache.getCacheDirectory())).mkdirs();
                    String fileName = this.currentCache.generateFileName(uri);
                    this.currentCache.setItemFileName(uri, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI", uri);
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH", this.currentCache.getItemPath(uri));
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY", autoplay);
                    // The cache file name travels with the request and comes back in every reply,
                    // where FileDownloaderReceiver compares it with currentFileName after a
                    // possible switch.
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always sent OVERWRITE false; the overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.zenleren.hamza_namira_song_2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    this.startService(intent);
                    // The foreground count is raised only for a started download, whose DOWNLOADED,
                    // CANCELLED or ERROR lowers it again.
                    this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                    // Marked only after the download was started, so a failed connectivity check
                    // leaves no stale entry.
                    this.markQueued(uri);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Only an item still QUEUED or DOWNLOADING gets a CANCEL request. Status, queue and count are
     * updated later by FileDownloaderReceiver when a CANCELLED reply arrives, not here.
     */
    public final void cancelDownload(String uri) {
        if (this.currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = this.currentCache.getItemStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.zenleren.hamza_namira_song_2020.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI", uri);
                intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }

        }
    }

    /**
     * Deletes the item's file and, on success, unpins it and resets it to READY. Returns true
     * whenever the map has the key and connectivity is available, even when the path is empty and
     * nothing happens. Deletion runs in FileDeleteTask and reports through its callback; a file
     * already gone is unpinned and reset at once with no broadcast.
     */
    public final boolean deleteCached(final String key) {
        if (this.currentCache != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isAvailable() && this.currentCache.hasItem(key)) {
                final String path = this.currentCache.getItemPath(key);
                // The map is kept for the callback, which may come after onDestroy has dropped it.
                final AudioCacheMap cache = this.currentCache;
                if (path != null && path.length() > 0) {
                    // The existence check decides between the asynchronous delete and the
                    // immediate status reset below.
                    if ((new File(path)).exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cache.setItemPinned(key, false);
                                    cache.setItemStatus(key, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(key, path);
                                } else {
                                    // On failure the item keeps its pin and status, and only an
                                    // ERROR broadcast with the path in its message is sent.
                                    AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        })).execute(path);
                    } else {
                        this.currentCache.setItemPinned(key, false);
                        this.currentCache.setItemStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * This and the delegates below fall back to an empty string, false, CacheItem.errorItem() or
     * no action when currentCache is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getCacheDirectory() : "";
    }

    public final CacheItem getCacheItem(String key) {
        return this.currentCache != null ? this.currentCache.getCacheItem(key) : CacheItem.errorItem();
    }

    public final boolean isItemActive(String key) {
        return this.currentCache != null ? this.currentCache.isItemActive(key) : false;
    }

    public final boolean hasItem(String key) {
        return this.currentCache != null ? this.currentCache.hasItem(key) : false;
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (this.currentCache != null) {
            this.currentCache.setItemPinned(key, pinned);
        }

    }

    public final void setItemSize(String key, int size) {
        if (this.currentCache != null) {
            this.currentCache.setItemSize(key, size);
        }

    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setItemStatus(key, status);
        }

    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setItemSizeAndStatus(key, size, status);
        }

    }

    public final String getItemPath(String key) {
        return this.currentCache != null ? this.currentCache.getItemPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return this.currentCache != null ? this.currentCache.getItemTempPath(key) : "";
    }

    static int getDefaultCacheSize() {
        // Same value passed to every AudioCacheMap constructor in this class.
        return 1024;
    }

    final void broadcastDownloaded(String uri, String path) {
        // Each broadcast below goes only through LocalBroadcastManager, so only receivers in this
        // app process get it, and carries the DEFAULT category like the filters registered in
        // onCreate.
        Intent intent = new Intent();
        intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI", uri);
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        // Sent when enqueueDownload finds a usable cached file; TO_PATH is that file's path.
        Intent intent = new Intent();
        intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI", uri);
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Sent after a load of the current file and after a merge, with the name of the file that
        // was read.
        Intent intent = new Intent();
        intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Used for both a cancelled load and a cancelled save, so listeners cannot tell them apart
        // by action alone.
        Intent intent = new Intent();
        intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI", uri);
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // FILE is empty and no ERROR_MESSAGE is set; used for failed loads and saves and for
        // download errors without a message.
        Intent intent = new Intent();
        intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String message) {
        // Unlike broadcastError, this names the item under FILE and adds a readable message.
        Intent intent = new Intent();
        intent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. SAVED may fire the autoplay intent and always broadcasts
     * DOWNLOADED; only for a key still in queuedDownloads does it drop the key and lower
     * activeDownloads. CANCELLED and ERROR do only that bookkeeping, for queued keys, with no
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner throws here; autoplay is
                                // then just skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.queuedDownloads != null) {
                            AudioCacheService.this.queuedDownloads.remove(key);
                            // Setting the set back to null keeps isQueued cheap and lets
                            // markQueued rebuild it on the next download.
                            if (AudioCacheService.this.queuedDownloads.isEmpty()) {
                                AudioCacheService.this.queuedDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        // Clamping at zero keeps replies for downloads this instance never counted
                        // from driving the count negative; the save runs before the notification
                        // is removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedDownloads != null) {
                        AudioCacheService.this.queuedDownloads.remove(key);
                        if (AudioCacheService.this.queuedDownloads.isEmpty()) {
                            AudioCacheService.this.queuedDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedDownloads != null) {
                        AudioCacheService.this.queuedDownloads.remove(key);
                        if (AudioCacheService.this.queuedDownloads.isEmpty()) {
                            AudioCacheService.this.queuedDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE set, the loaded file is
     * merged with the current map, deleted and marked not found, and errors stay silent. Otherwise
     * a LOADED reply is applied only if its file is still current, and CANCELLED, FILE_NOT_FOUND
     * and ERROR are reported only when they match pendingLoadName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop its file.
                        boolean merged = false;
                        AudioCacheMap loadedMap = AudioCacheService.findCacheMap(fileName);
                        // Nothing is merged when the reply names the current file or when no map
                        // was registered under that name.
                        if (!fileName.equals(AudioCacheService.this.currentFileName) && loadedMap != null) {
                            loadedMap.deleteListener = AudioCacheService.this.deleteListener;
                            loadedMap.statusListener = AudioCacheService.this.cacheListener;
                            if (loadedMap != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                // The direction is: items of the current map are merged into the
                                // loaded map, which then becomes current and is registered under
                                // currentFileName, not under the loaded file's name.
                                loadedMap.mergeFrom(AudioCacheService.this.currentCache);
                            }

                            AudioCacheService.this.currentCache = loadedMap;
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the callback ignores whether the delete succeeded.
                            File file = AudioCacheService.this.getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean deleted) {
                                    }
                                })).execute(path);
                            }

                            // Recording the name keeps loadAndMerge from requesting it again, and
                            // removing it from the registry drops the last reference kept here.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(fileName);
                            }

                            merged = true;
                        }

                        if (merged) {
                            // Stamping the change means the next saveIfChanged writes the merged
                            // result under currentFileName.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }

                    } else {
                        // A reply for a file that is no longer current is dropped without changing
                        // the map.
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // mergeCurrent true carries items added to the fresh placeholder map
                            // while the load ran into the loaded map, when the two differ.
                            AudioCacheService.this.selectCache(fileName, true);
                            // Cleared here as well, so the saver receiver does not start a second
                            // load of a file already loaded.
                            if (fileName.equals(AudioCacheService.this.queuedLoadName)) {
                                AudioCacheService.this.queuedLoadName = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            AudioCacheService.this.pendingLoadName = "";
                        }

                    }
                }
            } else if ("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
                // Only the load this service is waiting for is reported; a stale reply for another
                // name is ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.pendingLoadName = "";
                }

            } else if ("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
                // In merge mode a missing file is only recorded, so loadAndMerge skips it from
                // then on; otherwise a missing current load becomes a generic ERROR broadcast.
                if (intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadName = "";
                }

            } else {
                if ("com.zenleren.hamza_namira_song_2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
                    // Merge-mode failures stay silent and leave pendingLoadName as it is.
                    if (!intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.pendingLoadName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }

            }
        }
    }

    /**
     * Completes the save named in pendingSaveName; replies for any other name, such as an earlier
     * save that was replaced, are ignored. Every outcome clears pendingSaveName and then starts
     * queuedLoadName if set, so a load queued behind the save starts only after the save has
     * reported.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    // The start time, not the current time, becomes lastSaveTime, so changes made
                    // while the save was writing still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.pendingSaveTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME", fileName);
                    // Re-sent as the service's own SAVED action, so listeners need only the
                    // AudioCache actions.
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.pendingSaveName = "";
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        // startLoad clears queuedLoadName only when it actually starts a load; the
                        // next line clears it also when the same name was already being loaded.
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }

            } else if ("com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    // A cancelled save does not touch lastSaveTime, so hasUnsavedChanges stays
                    // true and a later saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.pendingSaveName = "";
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }

            } else {
                if ("com.zenleren.hamza_namira_song_2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    fileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FILENAME");
                    if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveName)) {
                        // As with cancellation, lastSaveTime is unchanged, so the changes still
                        // count as unsaved.
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.pendingSaveName = "";
                        if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                            AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadName);
                            AudioCacheService.this.queuedLoadName = "";
                        }
                    }
                }

            }
        }
    }

    /**
     * Tracks FileDownloader replies. A reply updates the current map when its AUDIO_CACHE_FILENAME
     * equals currentFileName or the map reports the uri as active. DOWNLOADED, CANCELLED and ERROR
     * lower activeDownloads when the uri was tracked, and DOWNLOADED tagged with another cache
     * file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.AUDIO_CACHE_FILENAME");
            // False for a missing tag and for requests made before a switch of cache file.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            String uri;
            if ("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isItemActive(uri))) {
                    String toPath = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Also recording the uri here means a repeat enqueueDownload for it returns
                    // true without starting another download.
                    AudioCacheService.this.markQueued(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            String toPath;
            // DOWNLOADED pins the item so it stays cached, sets its status, may fire the autoplay
            // intent, and broadcasts DOWNLOADED with the saved path.
            if ("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.isItemActive(uri)) {
                        toPath = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setItemPinned(uri, true);
                        AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenleren.hamza_namira_song_2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the uri is removed below, because removal would make
                        // isQueued false.
                        boolean wasTracked = isCurrentCache || AudioCacheService.this.isQueued(uri);
                        if (AudioCacheService.this.queuedDownloads != null) {
                            AudioCacheService.this.queuedDownloads.remove(uri);
                            if (AudioCacheService.this.queuedDownloads.isEmpty()) {
                                AudioCacheService.this.queuedDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        // Clamped at zero; the last finished download triggers a save and removes
                        // the foreground notification.
                        if (wasTracked) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrentCache) {
                        // This also runs when the item was updated in the current map above,
                        // because isItemActive can match while the tag names another file.
                        String downloadedPath = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && downloadedPath != null && !downloadedPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.zenleren.hamza_namira_song_2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first, then the cache file name, KEY and PATH are set
                                // for the updater.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.KEY", uri);
                            updateIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.PATH", downloadedPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else {
                String extraText;
                // PROGRESS only updates the notification; the item's status and the counts are not
                // touched.
                if ("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isItemActive(uri))) {
                        long progressBytes = intent.getLongExtra("com.zenleren.hamza_namira_song_2020.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.zenleren.hamza_namira_song_2020.extra.TOTAL_BYTES", 0L);
                        extraText = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.TO_PATH");
                        toPath = "";
                        if (extraText != null) {
                            toPath = extraText;
                            // Shows the last path segment: /files/cache/a1 gives a1, a path with
                            // only backslashes is split on the last one, and a path with no
                            // separator is shown whole.
                            int separator = extraText.lastIndexOf('/');
                            if (separator < 0) {
                                separator = extraText.lastIndexOf('\\');
                            }

                            if (separator >= 0) {
                                toPath = extraText.substring(separator + 1);
                            }
                        }

                        // The long byte counts are cast to int, so counts above Integer.MAX_VALUE
                        // wrap.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(toPath).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of posting a new one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                } else {
                    if ("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
                        if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isItemActive(uri))) {
                            // Status becomes CANCELLED even for an active item that this instance
                            // never counted; only tracked uris lower activeDownloads below.
                            AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                            if (isCurrentCache || AudioCacheService.this.isQueued(uri)) {
                                if (AudioCacheService.this.queuedDownloads != null) {
                                    AudioCacheService.this.queuedDownloads.remove(uri);
                                    if (AudioCacheService.this.queuedDownloads.isEmpty()) {
                                        AudioCacheService.this.queuedDownloads = null;
                                    }
                                }

                                AudioCacheService.this.activeDownloads--;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }

                    } else {
                        if ("com.zenleren.hamza_namira_song_2020.FileDownloader.broadcast.ERROR".equals(action)) {
                            uri = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.FROM_URI");
                            if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isItemActive(uri))) {
                                // The status is set first, so listeners see ERROR before the error
                                // broadcast.
                                AudioCacheService.this.currentCache.setItemStatus(uri, CacheItem.Status.ERROR);
                                // A non-empty message is sent in the ERROR_MESSAGE extra of the
                                // ERROR broadcast, with the uri as FILE. Without one, broadcastError
                                // sends FILE as "".
                                extraText = intent.getStringExtra("com.zenleren.hamza_namira_song_2020.extra.ERROR_MESSAGE");
                                if (extraText != null && extraText.length() > 0) {
                                    Intent errorIntent = new Intent();
                                    errorIntent.setAction("com.zenleren.hamza_namira_song_2020.AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory("android.intent.category.DEFAULT");
                                    errorIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.ERROR_MESSAGE", extraText);
                                    errorIntent.putExtra("com.zenleren.hamza_namira_song_2020.extra.FILE", uri);
                                    AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                                } else {
                                    AudioCacheService.this.broadcastError();
                                }

                                // Same bookkeeping as for CANCELLED: untracked uris leave the
                                // count and the foreground state unchanged.
                                if (isCurrentCache || AudioCacheService.this.isQueued(uri)) {
                                    if (AudioCacheService.this.queuedDownloads != null) {
                                        AudioCacheService.this.queuedDownloads.remove(uri);
                                        if (AudioCacheService.this.queuedDownloads.isEmpty()) {
                                            AudioCacheService.this.queuedDownloads = null;
                                        }
                                    }

                                    AudioCacheService.this.activeDownloads--;
                                    if (AudioCacheService.this.activeDownloads <= 0) {
                                        AudioCacheService.this.activeDownloads = 0;
                                        AudioCacheService.this.saveIfChanged();
                                        AudioCacheService.this.stopForeground(true);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }
}
