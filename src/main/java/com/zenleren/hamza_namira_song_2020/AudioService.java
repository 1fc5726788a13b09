/*
 * Plays at most one track at a time: each PLAY intent releases the current MediaPlayer, then
 * either stops the service, when it names the key already playing, or builds a new player for the
 * given path. The player prepares asynchronously; onPrepared starts it, and onCompletion releases
 * it and stops the service. While a player exists the service runs in the foreground, with a
 * notification whose text is the title of the playlist last stored in the static field by the
 * playlist managers. Binding is refused, so control comes only through started intents.
 */
package com.zenleren.hamza_namira_song_2020;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer, in the foreground with a notification that shows the
 * track and the title of the playlist that the playlist managers told about.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    private static final String ACTION_PREFIX = "com.zenleren.hamza_namira_song_2020.AudioService.";
    private static final String CHANNEL_ID = "audio_player";

    static final String ACTION_PLAY = ACTION_PREFIX + "action.PLAY";
    static final String EXTRA_PREFIX = "com.zenleren.hamza_namira_song_2020.AudioService.extra.";
    static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";

    /**
     * Written by the playlist managers on their worker threads: the loaded or the expanded
     * playlist.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;
    private String playingKey;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * A track is played from EXTRA_PATH (the downloaded file or the track's uri); a second PLAY of
     * the track that plays, by its EXTRA_KEY, stops it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_PLAY.equals(intent.getAction())) {
            final String key = intent.getStringExtra(EXTRA_KEY);
            // same is worked out before stopPlaying clears playingKey; a null key never matches,
            // so a PLAY without a key always starts playback.
            final boolean same = null != player && null != key && key.equals(playingKey);
            stopPlaying();
            if (same) {
                stopSelf();
            } else {
                // Example: tapping track A twice stops A; tapping A and then B releases A's player
                // and plays B.
                play(key, intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
            }
        }
        return START_NOT_STICKY;
    }

    private void play(String key, String path, String title) {
        player = new MediaPlayer();
        // The service is the listener for every player it makes, so each prepare or end lands in
        // onPrepared or onCompletion.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            // Releases the new player; playingKey is still null from the earlier stopPlaying.
            stopPlaying();
            stopSelf();
            return;
        }
        // playingKey is set only once the data source is accepted.
        playingKey = key;
        // prepareAsync returns at once, so the service enters the foreground before the track
        // starts in onPrepared.
        player.prepareAsync();
        // Creating a channel whose id already exists only updates it, so this can run on every
        // play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The volatile field is read once, so the null check and the text use the same playlist.
        final Playlist current = playlist;
        startForeground(R.id.audio_play_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(null != current ? current.title : "")
                .setOngoing(true)
                .build());
    }

    private void stopPlaying() {
        if (null != player) {
            player.release();
            player = null;
            playingKey = null;
            // Passing true removes the notification along with the foreground state.
            stopForeground(true);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlaying();
        // The service stops when the track ends; the next PLAY starts it again.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding.
        return null;
    }
}
