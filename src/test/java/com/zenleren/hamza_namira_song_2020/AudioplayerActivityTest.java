/*
 * Runs AudioplayerActivity under Robolectric with a local HTTP server on port 8765 that serves
 * files from stubs/songs. The tests check the track grid, its span count at two screen widths,
 * playback through AudioService, caching a track, and reading a track's tag info. launch binds
 * AudioCacheService before the activity is built and runs the started services after setup, so the
 * grid reflects the cache's state. Each test begins from ServiceRunner.reset and a fresh server,
 * which is stopped after it.
 */
package com.zenleren.hamza_namira_song_2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Base of the track URIs that the tests build, such as HOST + "track1.mp3".
     */
    private static final String HOST = "http://localhost:8765/";
    private HttpServer songHost;

    /** The stand-in song host of stubs/, on the port that the app's string array names. */
    @Before
    public void startSongHost() throws Exception {
        ServiceRunner.reset();
        AudioCacheService.registerCacheMap("audio_cache.json", null);
        songHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        songHost.createContext("/", exchange -> {
            // The request path is looked up under stubs/songs; a missing file gets a 404 with
            // length -1, which tells HttpServer there is no body.
            File file = new File("stubs/songs", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        songHost.start();
    }

    @After
    public void stopSongHost() {
        songHost.stop(0);
    }

    private static AudioplayerActivity launch() {
        // The cache service is bound first, then the activity is taken through setup, then the
        // started services run.
        ServiceRunner.bind(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        ServiceRunner.runStartedServices();
        return activity;
    }

    private static RecyclerView grid(AudioplayerActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.track_list);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoadsAndTheGridFollowsTheWidth() {
        RecyclerView grid = grid(launch());
        // The first launch shows four tracks over 2 columns and saves the playlist, so the status
        // is SAVED.
        assertEquals(4, grid.getChildCount());
        assertEquals("Dawn", text(grid.getChildAt(0), R.id.track_title));
        assertEquals("Silence", text(grid.getChildAt(3), R.id.track_title));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("playlist.json").exists());
        assertEquals(LoadStatus.SAVED, PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // With the current playlist cleared, the next launch loads it again and reports FRESH.
        PlaylistManager.setCurrentPlaylist(null);
        // The second launch gets a screen 1080dp wide.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp");
        grid = grid(launch());
        assertEquals(LoadStatus.FRESH, PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        assertEquals(4, grid.getChildCount());
        // A 300 px cell over 2 columns aims at 150 px columns: 1080 / 7 is the closest.
        assertEquals(7, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the grid keeps the span count worked out for this width.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(7, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTapPlaysTheTrackAndASecondTapStopsIt() {
        // ShadowMediaPlayer needs media info for a data source before it can be prepared: here a
        // duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "track2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RecyclerView grid = grid(launch());
        // The second cell plays track2.mp3, and the foreground notification shows "Noon" and
        // "Songs 2020".
        grid.getChildAt(1).performClick();
        ServiceRunner.runStartedServices();
        AudioService service = ServiceRunner.get(AudioService.class);
        // player is private to AudioService, so it is read by reflection.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "player")).isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Noon", shadowOf(notification).getContentTitle().toString());
        assertEquals("Songs 2020", shadowOf(notification).getContentText().toString());

        // Tapping the playing cell again stops playback, and the service goes away.
        grid.getChildAt(1).performClick();
        ServiceRunner.runStartedServices();
        assertNull(ServiceRunner.get(AudioService.class));
    }

    @Test
    public void aCellDownloadsItsTrackIntoTheCacheAndDeletesIt() throws Exception {
        AudioplayerActivity activity = launch();
        View cell = grid(activity).getChildAt(0);
        // The cell's download button starts the download; the cell is looked up again afterwards
        // so the asserts read the view the grid now shows.
        cell.findViewById(R.id.track_download).performClick();
        ServiceRunner.runStartedServices();
        cell = grid(activity).getChildAt(0);
        assertEquals("DOWNLOADED", text(cell, R.id.track_status));
        assertEquals("Delete", text(cell, R.id.track_download));
        File file = new File(ServiceRunner.get(AudioCacheService.class).getItemPath(HOST + "track1.mp3"));
        // The cached file is as long as the stub file it came from.
        assertTrue(Files.readAllBytes(file.toPath()).length == new File("stubs/songs/track1.mp3").length());

        // Now labelled Delete, the same button removes the file and the label returns to Download.
        cell.findViewById(R.id.track_download).performClick();
        ServiceRunner.runStartedServices();
        assertFalse(file.exists());
        assertEquals("Download", text(grid(activity).getChildAt(0), R.id.track_download));
    }

    /** Dialog 2's text once the wait (dialog 3) is gone, or "" without it. */
    private static String trackInfo(AudioplayerActivity activity, int position) throws Exception {
        grid(activity).getChildAt(position).findViewById(R.id.track_info).performClick();
        // A tap first shows a progress dialog while the info is fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so
        // results posted to it get handled, until the progress dialog is gone or another dialog
        // has replaced it.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An AlertDialog's message is the info, and "" is returned when none is showing.
        return dialog.isShowing() && !(dialog instanceof ProgressDialog) ? shadowOf((AlertDialog) dialog).getMessage().toString() : "";
    }

    @Test
    public void trackInfoShowsEachTagOrTheTracksOwnFieldsOrSaysItCant() throws Exception {
        AudioplayerActivity activity = launch();
        String first = trackInfo(activity, 0);
        String second = trackInfo(activity, 1);
        // The first track has every field filled in, while the fourth has none, so each of its
        // fields prints blank.
        assertEquals("Track: 1\nArtist: Anna Berg\nAlbum: Café Nights\nPublisher: Northlight Records\nDiscs: 1", first);
        assertTrue(second, second.startsWith("Track: 2\nArtist: Omar Reyes\nAlbum: Paper Boats"));
        assertEquals("Track: 4\nArtist: \nAlbum: \nPublisher: \nDiscs: 1", trackInfo(activity, 3));

        // With the server stopped the fetch fails, so no info dialog shows and a toast says the
        // info couldn't be got.
        songHost.stop(0);
        assertEquals("", trackInfo(activity, 2));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
