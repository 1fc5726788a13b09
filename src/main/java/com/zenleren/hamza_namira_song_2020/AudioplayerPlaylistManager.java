/*
 * Runs playlist loading, expanding and saving on a background worker in response to action
 * intents, and reports each outcome as a local broadcast. A LOAD reads a playlist file through a
 * loader and can reject it when its timestamp is too old. An EXPAND builds a new playlist from the
 * current one plus four string-array resources. A SAVE writes the current playlist to a file. The
 * result is kept in the static currentPlaylist, and each step's status goes both to a volatile
 * field and to shared preferences, so other code can query it through the static helpers without a
 * service instance.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Set in onCreate, so the broadcast helpers must not run before the service is created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each short-lived service instance; broadcastLoaded and
     * broadcastExpanded replace it just before they announce a result.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread running onHandleIntent writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1595489782_915c683dc2_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left to finish, and only a load is marked cancelled; the expander is
        // cancelled whatever the status.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent anIntent, final int aFlags, final int aStartId) {
        if (anIntent != null) {
            final String action = anIntent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent handles queued
            // intents one at a time; a CANCEL queued behind a running LOAD would otherwise be seen
            // only after that work ends.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The intent is still queued by the superclass, so CANCEL also reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(anIntent, aFlags, aStartId);
    }

    @Override
    protected void onHandleIntent(final Intent anIntent) {
        if (anIntent != null) {
            final String action = anIntent.getAction();
            if (LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String fileName = anIntent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is absent.
                final long maxAgeMillisecs = anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_HOURS * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (newPlaylist != null) {
                            broadcastLoaded(newPlaylist, fileName);
                        } else {
                            // Reached on a stale, missing or failed file; the status sent shows
                            // which, since loadPlaylist set it.
                            broadcastNotLoaded(fileName);
                        }
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The shared static is read once, so the playlist expanded and the id reported on
                // error are the same object even if setCurrentPlaylist runs meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String originalPlaylistId = originalPlaylist.id;
                final int filesResId = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = anIntent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing filename leaves the flag to
                // decide, and savePlaylist then reports ERROR_SAVING for the null name.
                final boolean saveAfterExpanding = !"".equals(filename) && anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Catches a CANCEL that arrived before expansion began, when no expander exists
                // yet to cancel.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the original id and title, and the original's
                        // metadata is copied over.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = originalPlaylist.description;
                            expander.creator = originalPlaylist.creator;
                            expander.notes = originalPlaylist.notes;
                            expander.source = originalPlaylist.source;
                            expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as cancelled even if expand returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and it is told before the
                    // broadcast replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    // Saving runs only after the expanded broadcast, and at that point
                    // currentPlaylist already holds the expanded playlist.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, anIntent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String aFileName, final long aMaxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can mark this load cancelled while
        // load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from when the load started.
                final long now = System.currentTimeMillis();
                loader.load(AudioplayerPlaylistManager.this, aFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // a positive max age rejects playlists that are too old or dated in the future
                    if (aMaxAgeMillisecs > 0L && (age < 0L || age > aMaxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(AudioplayerPlaylistManager.this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told here on the worker thread, before broadcastLoaded
                        // replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist aPlaylist, final String aFileName) {
        // Both the SAVE and the EXPAND paths reach this check, so an error broadcast is sent
        // rather than anything being written.
        if (aPlaylist == null || aFileName == null || "".equals(aFileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; because status is SAVING,
            // onDestroy will not mark it cancelled.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(AudioplayerPlaylistManager.this, aFileName);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(aFileName);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(aFileName, null);
                }
            }
        }
    }

    /**
     * Every error broadcast depends on this being called first, since broadcastError and
     * broadcastNotLoaded send the current status name.
     */
    private void setStatus(final LoadStatus aStatus) {
        status = aStatus;
        saveStatus(STATUS, aStatus);
    }

    private void saveStatus(final String aKey, final LoadStatus aStatus) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(aKey, aStatus.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value; this runs on the worker thread except for the first call.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. Otherwise the stored enum name written by
     * saveStatus is turned back into the constant.
     */
    static LoadStatus getStatus(final ContextWrapper aContextWrapper) {
        LoadStatus playlistStatus = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = aContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            playlistStatus = LoadStatus.valueOf(prefs.getString(AudioplayerPlaylistManager.STATUS, LoadStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper aContextWrapper) {
        return getStatus(aContextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last step recorded by any service instance,
     * not only one that is running now.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper aContextWrapper) {
        LoadStatus playlistStatus = getStatus(aContextWrapper);
        return playlistStatus == LoadStatus.LOADING || playlistStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper aContextWrapper) {
        LoadStatus playlistStatus = getStatus(aContextWrapper);
        return playlistStatus == LoadStatus.SAVING || playlistStatus == LoadStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a playlist of any age.
     */
    static Intent createLoadIntent(final Context aContext, final String aFileName) {
        final Intent intent = new Intent(LOAD, null, aContext, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(final Playlist aPlaylist, final String aFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
        currentPlaylist = aPlaylist;
        intent.putExtra(EXTRA_FILENAME, aFileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(final String aFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, aFileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist aPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = aPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either identifier may be null and is then left out; receivers tell failures apart by the
     * STATUS extra.
     */
    private void broadcastError(final String aFileName, final String aPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (aFileName != null) intent.putExtra(EXTRA_FILENAME, aFileName);
        if (aPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(final String aFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, aFileName);
        broadcaster.sendBroadcast(intent);
    }

    private static final String PACKAGE_NAME = "com.exampledev.hamza_namira_song_2020.Audioplayer_1595489782_915c683dc2.";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "PlaylistManager.";
    /**
     * Drops the trailing period from ACTION_PREFIX to form the preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, not ACTION_PREFIX, so senders must build keys from these
     * constants.
     */
    private static final String EXTRA_PREFIX = "com.exampledev.hamza_namira_song_2020.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String STATUS = "STATUS";

    private static final long DEFAULT_MAX_AGE_HOURS = 24;

    /**
     * Gives other code the prefix that every action and broadcast name here begins with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
