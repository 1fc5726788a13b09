/*
 * Shows the playlist as a grid and ties it to three services: the bound AudioCacheService for each
 * track's cache state, PlaylistManager for loading or building the playlist, and AudioService for
 * playback through started intents. onCreate registers both local receivers before starting any
 * service, so replies from the start are caught; the playlist receiver shows, builds or reports
 * the playlist, and the cache receiver redraws every cell. Each cell reads its cache status live
 * on bind, so the grid is only as fresh as the last notifyDataSetChanged. Track info comes through
 * Fetcher, whose callbacks fill the activity's fields and open a dialog.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The app's screen: the playlist's tracks in a grid. A tap on a cell plays its track, its button
 * downloads, cancels or deletes the track's file in the cache, and its info button shows the
 * track's tag.
 */
public class AudioplayerActivity extends Activity {
    private static final String CACHE_PREFIX = "com.zenleren.hamza_namira_song_2020.AudioCache.";
    private static final String EXTRA_PREFIX = "com.zenleren.hamza_namira_song_2020.extra.";
    /**
     * Ids for showDialog; onCreateDialog builds each dialog on first use and the activity keeps it
     * until removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING = 3;

    // Set by the track info callbacks (TrackFetchCallback, ShowTrackInfo and ShowEmptyTrackInfo).
    String fetchStatusMessage;
    int trackNumber;
    String artist;
    String album;
    String publisher;
    String publisherSuffix;
    int audioDiscCount;
    boolean trackInfoShown;

    private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    private RecyclerView.Adapter<TrackHolder> adapter;
    /**
     * Null until the service connects and after it disconnects; location calls it only after
     * cacheStatus, which needs a connection, has returned DOWNLOADED.
     */
    private AudioCacheApi audioCache;
    /**
     * Set by showTrackInfo and cleared by releaseFetcher when track info is shown.
     */
    private Fetcher fetcher;
    private String trackInfoText = "";

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getService gives the service's AudioCacheApi, which the activity then calls directly
            // on the main thread.
            audioCache = ((ServiceBinder<AudioCacheApi>) service).getService();
            // The app's cache file keeps what is downloaded across starts.
            audioCache.switchCurrentFile(getString(R.string.audio_cache_file_name));
            // Cells drawn before the connection had no status, so all are redrawn once the cache
            // is there.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // NOT_LOADED means there is no saved playlist, so one is built; LOADED and
                // EXPANDED both fall to the last branch and show PlaylistManager's current
                // playlist.
                expandPlaylist();
            } else if (PlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(AudioplayerActivity.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
            } else {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((CACHE_PREFIX + "broadcast.ERROR").equals(intent.getAction())) {
                String message = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                // Only ERROR is read for a message; a missing or empty one shows no toast.
                if (null != message && message.length() > 0) {
                    Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // Every cache broadcast, errors included, redraws all cells, since the intent's key is
            // not used to find one.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        // The column count comes from resources, so it can differ by screen configuration.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.column_count)));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        // A broadcast carrying the DEFAULT category matches only filters that list it, so both
        // filters add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        filter = new IntentFilter(CACHE_PREFIX + "broadcast.STATUS_CHANGE");
        filter.addAction(CACHE_PREFIX + "broadcast.DOWNLOADED");
        filter.addAction(CACHE_PREFIX + "broadcast.DELETED");
        filter.addAction(CACHE_PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);

        // The cache service is started as well as bound, so it keeps running after unbindService
        // in onDestroy.
        startService(new Intent(CACHE_PREFIX + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The playlist load goes last, after playlistReceiver exists, so its reply is received.
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file_name)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the plan is expanded from the app's string arrays and saved for the next
     * start.
     */
    private void expandPlaylist() {
        // The current playlist is first set to an empty one with the app's id and title; the
        // expand request then names the four string arrays by resource id and asks for the result
        // to be saved to the playlist file.
        PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file_name));
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the grid empty.
        if (null != playlist) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private CacheItem.Status cacheStatus(AudioItem item) {
        // Null when the cache is not connected or has no item for the track's uri; a null status
        // shows an empty label and a Download button.
        CacheItem cacheItem = null != audioCache ? audioCache.getCacheItem(item.uri) : null;
        return null != cacheItem ? cacheItem.status : null;
    }

    /**
     * The downloaded file when the cache holds it, else the track's uri.
     */
    private String location(AudioItem item) {
        // A DOWNLOADED track gives its cached file path, such as ".../audio_cache/song.mp3"; any
        // other state, or no connection, gives the uri itself.
        return cacheStatus(item) == CacheItem.Status.DOWNLOADED ? audioCache.getItemPath(item.uri) : item.uri;
    }

    private void play(AudioItem item) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        // The uri is the key, so a second tap on the same cell stops that track in AudioService.
        intent.putExtra(AudioService.EXTRA_KEY, item.uri);
        intent.putExtra(AudioService.EXTRA_PATH, location(item));
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
    }

    private void download(AudioItem item) {
        if (null != audioCache) {
            // The button acts by state: DOWNLOADED deletes, QUEUED or DOWNLOADING cancels, and
            // anything else, null included, requests a download; onBindViewHolder picks the
            // matching label the same way.
            CacheItem.Status status = cacheStatus(item);
            if (status == CacheItem.Status.DOWNLOADED) {
                // The boolean results are not read; cells change when the cache's broadcasts
                // arrive.
                audioCache.deleteCached(item.uri);
            } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                audioCache.cancelDownload(item.uri);
            } else {
                audioCache.requestDownload(item.uri);
            }
        }
    }

    private void showTrackInfo(AudioItem item) {
        // Cleared so a message from an earlier fetch does not carry over.
        fetchStatusMessage = null;
        // The progress dialog stays until a callback removes it.
        showDialog(DIALOG_FETCHING);
        fetcher = new Fetcher();
        // Uses the same location as play, so a downloaded track's tag is read from the cached
        // file.
        fetcher.fetch(location(item), new TrackFetchCallback(this, item));
    }

    /**
     * A fetch that gave nothing ends in ShowFetchFailure, a tag that can't be read in
     * ShowEmptyTrackInfo, and a tag, or none, in ShowTrackInfo.
     */
    private void onTrackFetched(AudioItem item, FetchResult result) {
        if (null == result) {
            // runOnUiThread runs the Runnable at once when called on the main thread and otherwise
            // posts it there.
            runOnUiThread(new ShowFetchFailure(this));
            return;
        }
        TrackInfo trackInfo;
        try {
            trackInfo = TrackInfo.read(result.data);
        } catch (IOException e) {
            runOnUiThread(new ShowEmptyTrackInfo(this, item));
            return;
        }
        new ShowTrackInfo(this, item).onTrackInfo(trackInfo);
    }

    private void releaseFetcher() {
        fetcher = null;
    }

    private void updateTrackInfoText() {
        // Arguments in order: track number, artist, album, publisher joined with its suffix, and
        // disc count; a publisher "X" with suffix "" gives "X" in fourth place.
        trackInfoText = getString(R.string.track_info_text, trackNumber, artist, album,
                publisher + publisherSuffix, audioDiscCount);
    }

    /**
     * The track info dialog is built once from trackInfoText; it is removed before each showing so
     * that it is built anew for the next track.
     */
    private void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_FETCHING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.fetching_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    static final class TrackFetchCallback implements Fetcher.FetchCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackFetchCallback(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onFetched(final FetchResult fetchResult) {
            // This forwards the result along with the item captured when the fetch started.
            activity.onTrackFetched(item, fetchResult);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only codes -3 and -1 store the message; other codes are ignored.
            if (code == -3 || code == -1) {
                activity.fetchStatusMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowTrackInfo(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog is removed, not just dismissed, so the next fetch builds a fresh
            // one.
            activity.removeDialog(DIALOG_FETCHING);
            activity.releaseFetcher();
            // The item's track number and disc count are copied into the activity before the
            // dialog is shown.
            activity.trackNumber = item.trackNumber;
            // A null TrackInfo gives empty strings, so the text shows blanks rather than "null".
            if (trackInfo != null) {
                activity.artist = trackInfo.artist;
                activity.album = trackInfo.album;
                activity.publisher = trackInfo.publisher;
            } else {
                activity.artist = "";
                activity.album = "";
                activity.publisher = "";
            }
            // The suffix is always empty here, so the fourth argument is the publisher alone.
            activity.publisherSuffix = "";
            activity.audioDiscCount = item.discCount;
            activity.updateTrackInfoText();
            // This is set before showDialog(DIALOG_TRACK_INFO).
            activity.trackInfoShown = true;
            // updateTrackInfoText has already run, so the rebuilt dialog shows this track.
            activity.removeTrackInfoDialog();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowEmptyTrackInfo implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowEmptyTrackInfo(final AudioplayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The info dialog still opens after an unreadable tag, showing only the track and disc
            // numbers from the playlist.
            activity.removeDialog(DIALOG_FETCHING);
            activity.releaseFetcher();
            activity.removeTrackInfoDialog();
            // Unlike ShowTrackInfo, removeTrackInfoDialog runs here before the fields are set.
            activity.trackNumber = item.trackNumber;
            activity.artist = "";
            activity.album = "";
            activity.publisher = "";
            activity.publisherSuffix = "";
            activity.audioDiscCount = item.discCount;
            activity.updateTrackInfoText();
            activity.trackInfoShown = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowFetchFailure implements Runnable {
        final AudioplayerActivity activity;

        ShowFetchFailure(final AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; no info dialog opens.
            activity.removeDialog(DIALOG_FETCHING);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView status;
        final Button download;
        final Button info;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            status = (TextView) view.findViewById(R.id.track_status);
            download = (Button) view.findViewById(R.id.track_download);
            info = (Button) view.findViewById(R.id.track_info);
            // One listener serves the cell and both buttons, and onClick tells them apart by the
            // view.
            view.setOnClickListener(this);
            download.setOnClickListener(this);
            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows the track the cell shows after
            // rebinding.
            final AudioItem item = tracks.get(getAdapterPosition());
            if (view == download) {
                download(item);
            } else if (view == info) {
                showTrackInfo(item);
            } else {
                // A tap anywhere else on the cell plays the track, or stops it when it is the one
                // playing.
                play(item);
            }
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the cell itself.
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            final CacheItem.Status status = cacheStatus(item);
            holder.title.setText(item.title);
            // The enum name is shown as is, for example DOWNLOADING.
            holder.status.setText(null != status ? status.name() : "");
            if (status == CacheItem.Status.DOWNLOADED) {
                holder.download.setText(R.string.delete);
            } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                holder.download.setText(R.string.cancel);
            } else {
                holder.download.setText(R.string.download);
            }
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
