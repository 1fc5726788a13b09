/*
 * Requests arrive as intents and run one after another on the IntentService worker thread, while
 * cancel requests are acted on at once in onStartCommand on the main thread. Every step records a
 * LoadStatus both in a volatile field and in shared preferences, so the static helpers can report
 * progress to other components without a reference to the service. The static currentPlaylist
 * links the actions: a successful load or expand stores its result there, an expand uses it as the
 * plan to expand, and a save writes it out. An expand therefore needs a load or a
 * setCurrentPlaylist call first.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are all built from this prefix, and getActionPrefix exposes it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.zenleren.hamza_namira_song_2020.Audioplayer_1595491301_36ccd0e9fe.PlaylistManager.";
    /**
     * persistStatus writes and getStatus reads this same preferences file, so the status survives
     * the service instance.
     */
    private static final String SHARED_PREFS_GROUP_NAME = "com.zenleren.hamza_namira_song_2020.Audioplayer_1595491301_36ccd0e9fe.PlaylistManager";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, separate from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.zenleren.hamza_namira_song_2020.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_LOAD_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * When this extra is absent, onHandleIntent uses 60 * 60 * 24 * 1000 = 86,400,000 ms, which is
     * one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * This is read only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that the playlist outlives each short-lived service instance and the static
     * accessors can reach it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The loader, expander, status and flag below are volatile because the worker thread writes
     * them while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Load and expand check this flag after their work, so a cancel that arrives mid-run turns the
     * result into a CANCELLED_* status.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {
        super("Audioplayer_1595491301_36ccd0e9fe_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so a write in progress
        // is not cut short by the service stopping.
        if (status != LoadStatus.SAVING) {
            if (null != loader) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != expander) {
            if (expander.isStarted() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel reaches the job that is
        // already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on, so a cancel request also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                // A missing or empty file name ends the request with ERROR_LOADING, and no loader
                // is created.
                if (null == playlistFileName || "".equals(playlistFileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                // After the load returns, a cancel request, or a loader or expander cancelled by
                // onDestroy, turns the outcome into CANCELLED_LOADING, even if a playlist was
                // read.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                if((null != loader && loader.isCancelled())
                        || (null != this.expander && this.expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // A null playlist here means the loader reported NOT_FOUND, STALE or
                // ERROR_LOADING, or it was cancelled or failed; broadcastNotLoaded carries that
                // status name.
                if (null != playlist) {
                    broadcastPlaylistLoaded(playlist, playlistFileName);
                } else {
                    broadcastNotLoaded(playlistFileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The static field is read once, so a change by another component cannot swap the
                // plan partway through the expand.
                final Playlist planPlaylist = currentPlaylist;
                String planPlaylistId = null;
                if (null != planPlaylist) {
                    planPlaylistId = planPlaylist.id;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Callers must supply all four array ids; with the default 0, getStringArray finds
                // no resource and throws.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null file name passes this check, so saving can be requested; savePlaylist
                // then rejects the null name and broadcasts ERROR_SAVING.
                if (!"".equals(playlistFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, planPlaylist.id);
                    return;
                } else if (null != planPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        expander = new Playlist.PlaylistExpander(planPlaylist.id, planPlaylist.title);
                        if (null != expander) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = planPlaylist.description;
                            expander.source = planPlaylist.source;
                            expander.creator = planPlaylist.creator;
                            expander.notes = planPlaylist.notes;
                            expandedPlaylist = expander.setTracks(fileNames, titles, descriptions, trackTypes)
                                    .expand();
                        }
                    }
                }
                // expand() can be cancelled from the main thread while it runs; that takes
                // precedence over any partial result.
                if (null != expander && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, planPlaylistId);
                    return;
                }
                // On success the expanded playlist replaces currentPlaylist in the broadcast, and
                // the optional save writes that same object.
                if (null != expandedPlaylist) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which the broadcast also makes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, planPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Never called because onStartCommand handles the cancel action
            }
        }
    }

    /**
     * Returns a playlist only when the saved data is fresh enough. Example: with a maximum age of
     * 86,400,000 ms, data saved 2 hours earlier (elapsed 7,200,000) is FRESH and returned, and
     * data saved 30 hours earlier (elapsed 108,000,000) is STALE and gives null. A timestamp later
     * than now makes elapsed negative, which also counts as STALE unless the maximum age is zero
     * or less.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigning the field lets onDestroy and a cancel request reach this loader while load()
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before the file is read, so the reading time is not counted in the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                long elapsed = 0;
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    elapsed = now - loader.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before IOException because FileNotFoundException is a subclass
                // of it; a missing file is reported as NOT_FOUND, not as an error.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The field is replaced with a loader built from the playlist, so a cancel request
            // during the write reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or a failed write; all report
        // ERROR_SAVING with the file name.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadStatus loaderStatus) {
        this.status = loaderStatus;
        // The status is stored twice: the field feeds the broadcasts of this instance and the
        // preference feeds getStatus.
        persistStatus(PREF_STATUS, loaderStatus);
    }

    private void persistStatus(String statusPrefName, LoadStatus loaderStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_GROUP_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPrefName, loaderStatus.name());
                // commit writes synchronously, so getStatus elsewhere sees the new value as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; a stored name that is not a LoadStatus
     * constant makes valueOf throw.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_GROUP_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // The helpers below read the persisted value, so they report the last step recorded, even
        // after the service has stopped.
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept saved data of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFileName) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
            // this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a missing file (NOT_FOUND) from out-of-date data
        // (STALE) or a read error.
        intent.putExtra(EXTRA_LOAD_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name is always included; file name and playlist id are added only when known, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_LOAD_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
