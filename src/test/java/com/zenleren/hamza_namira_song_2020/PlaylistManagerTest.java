/*
 * Runs the same scenarios against two manager classes picked by simple name, reaching their static
 * methods by reflection and starting them with intents that ServiceRunner delivers through
 * onStartCommand. Each test checks two things: the local broadcasts the manager sends, and the
 * status it stores in shared preferences. setUp must reset the runner before it registers the
 * receiver, because the reset replaces the LocalBroadcastManager instance. run turns each
 * broadcast into its action suffix plus any STATUS extra, giving strings such as
 * "[PLAYLIST_NOT_LOADED STALE]". Tests that load a file first save or expand a built playlist to
 * create it.
 */
package com.zenleren.hamza_namira_song_2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Load, expand, save, cancel and status of both playlist managers, each started by its intent as
 * the app starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each row holds a class simple name and the prefix that class's intent extras use, and "{0}"
     * makes the name the row's label. The first prefix is read from the class constant; the second
     * is written out.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return List.of(new Object[] {"PlaylistManager", PlaylistManager.EXTRA_PREFIX},
                new Object[] {"AudioplayerPlaylistManager", "com.exampledev.hamza_namira_song_2020.PlaylistManager.extra."});
    }

    /**
     * Resolved once per row, and every reflective call and every built intent targets it.
     */
    private final Class<?> cls;
    private final String extras;
    private final List<String> seen = new ArrayList<>();
    /**
     * Set in setUp from the manager's own getActionPrefix, so the action names, the broadcast
     * names and the preferences file name all follow whichever class is under test.
     */
    private String actions;
    private Application app;

    public PlaylistManagerTest(String name, String extras) throws Exception {
        // Class.forName throws if no class of that name is in this package, so a bad row fails at
        // construction.
        cls = Class.forName(getClass().getPackageName() + "." + name);
        this.extras = extras;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        actions = (String) call("getActionPrefix");
        // This must come before registerReceiver: reset drops the LocalBroadcastManager singleton,
        // so a receiver registered earlier would sit on a discarded instance and see nothing.
        ServiceRunner.reset();
        // The cast passes null as the one argument; without it invoke would take a null array as
        // no arguments and reject the call.
        call("setCurrentPlaylist", (Object) null);
        // Cleared so the assertSame checks later see only what this test's manager handed over.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // A filter's categories must include every category of the intent, so this keeps
        // broadcasts that carry the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(actions + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extras + "STATUS");
                // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS "STALE" is recorded as
                // "PLAYLIST_NOT_LOADED STALE"; without a status only the suffix is kept.
                seen.add(intent.getAction().substring((actions + "broadcast.").length()) + (null == status ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void expandSavesAndLoadsBackTrackForTrack() throws Exception {
        Playlist plan = plan();
        call("setCurrentPlaylist", plan);
        // Because expand sets SAVE_AFTER_EXPANDING, one start gives two broadcasts, expansion
        // first and then the save.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand("pl.json")));
        assertEquals(LoadStatus.SAVED, status());
        Playlist expanded = current();
        assertSame(expanded, AudioService.playlist);
        // The header fields end in "null" because plan leaves notes unset and String.join prints
        // null that way.
        String want = "p1|Songs|All|host|Hamza|null";
        String[] names = {"Dawn|First song", "Noon|Second song", "Dusk|Third song", "Silence|No tag"};
        // The four expected tracks are numbered 1 to 4, each with disc count 1, with titles and
        // descriptions taken in order from names.
        for (int i = 1; i <= 4; i++) {
            want += ";http://localhost:8765/track" + i + ".mp3|" + names[i - 1] + "|audio/mpeg|" + i + "|1";
        }
        assertEquals(want, describe(expanded));

        // With no current playlist, whatever the load produces can only have come from the file
        // just saved.
        call("setCurrentPlaylist", (Object) null);
        assertEquals("[PLAYLIST_LOADED]", run((Intent) call("createLoadIntent", app, "pl.json")));
        assertEquals(LoadStatus.FRESH, status());
        // A different object with the same description shows that the load parsed the file rather
        // than keeping the expanded playlist.
        assertNotSame(expanded, current());
        assertEquals(want, describe(current()));
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void loadFollowsMaxAgeAndReportsMissingOrBadFiles() throws Exception {
        call("setCurrentPlaylist", plan());
        run(intent("SAVE", "old.json"));
        Path file = app.getFileStreamPath("old.json").toPath();
        JSONObject json = new JSONObject(Files.readString(file));
        // Moves the saved timestamp back 25 hours. A bare LOAD rejects the file as STALE, while a
        // 26-hour MAX_AGE_MILLISECS accepts it.
        json.put("timestamp", json.getLong("timestamp") - 25 * 3600 * 1000L);
        Files.writeString(file, json.toString());
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(intent("LOAD", "old.json")));
        assertEquals(LoadStatus.STALE, status());
        assertEquals("[PLAYLIST_LOADED]", run(intent("LOAD", "old.json").putExtra(extras + "MAX_AGE_MILLISECS", 26 * 3600 * 1000L)));
        // The intent that createLoadIntent builds accepts the same 25-hour-old file.
        assertEquals("[PLAYLIST_LOADED]", run((Intent) call("createLoadIntent", app, "old.json")));
        assertEquals(LoadStatus.FRESH, status());

        // A missing file and an unparsable file both give PLAYLIST_NOT_LOADED with different
        // statuses. A null file name instead gives the ERROR broadcast.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(intent("LOAD", "none.json")));
        Files.writeString(file, "not json");
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(intent("LOAD", "old.json")));
        assertEquals("[ERROR ERROR_LOADING]", run(intent("LOAD", null)));
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWritesCurrentPlaylistAndFailsWithoutPlaylistOrName() throws Exception {
        // setUp cleared the current playlist, so expansion has nothing to expand and reports
        // ERROR_EXPANDING. The save on the next line fails the same way.
        assertEquals("[ERROR ERROR_EXPANDING]", run(expand("s.json")));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
        assertEquals("[ERROR ERROR_SAVING]", run(intent("SAVE", "s.json")));
        call("setCurrentPlaylist", plan());
        // A playlist without a file name also fails, and the file check below shows that neither
        // failed save wrote anything.
        assertEquals("[ERROR ERROR_SAVING]", run(intent("SAVE", null)));
        assertEquals(LoadStatus.ERROR_SAVING, status());
        assertFalse(app.getFileStreamPath("s.json").exists());

        assertEquals("[PLAYLIST_SAVED]", run(intent("SAVE", "s.json")));
        assertEquals(LoadStatus.SAVED, status());
        JSONObject json = new JSONObject(Files.readString(app.getFileStreamPath("s.json").toPath()));
        assertEquals("Songs", json.getString("title"));
        // plan has no tracks, so the saved array is empty.
        assertEquals(0, json.getJSONArray("tracks").length());
    }

    @Test
    public void cancelEndsWaitingLoadOrExpansion() throws Exception {
        call("setCurrentPlaylist", plan());
        run(intent("SAVE", "c.json"));
        assertEquals("[ERROR CANCELLED_LOADING]", cancelAfter(intent("LOAD", "c.json")));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
        // With a null file name the expansion is cancelled before any save could matter.
        assertEquals("[ERROR CANCELLED_EXPANDING]", cancelAfter(expand(null)));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void cancelledLoaderAndExpanderStop() throws Exception {
        call("setCurrentPlaylist", plan());
        // Writes r.json with the four expanded tracks, so the loader below has real content to
        // stop in the middle of.
        run(expand("r.json"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The wrapper flips the loader to CANCELLED when it opens the file, so the cancel lands
        // during load. The loader must then report cancelled and build an empty playlist.
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                return super.openFileInput(name);
            }
        }, "r.json");
        assertTrue(loader.isCancelled());
        assertEquals(0, loader.createPlaylist(app).tracks.size());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Songs");
        // Cancelling before expand makes expand return null whatever tracks were set.
        expander.cancel();
        assertNull(expander.setTracks(new String[] {"a"}, new String[] {"b"}, new String[] {"c"}, new String[] {"d"}).expand());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void statusHelpersAnswerFromStoredStatus() throws Exception {
        assertEquals(LoadStatus.UNKNOWN, status());
        // The preferences file is named by the action prefix without its last character, and the
        // STATUS key holds the enum name. Each status is written with commit, so the helpers read
        // it at once.
        SharedPreferences prefs = app.getSharedPreferences(actions.substring(0, actions.length() - 1), 0);
        // For every stored value, each helper must be true exactly for the states listed in its
        // assertion and false for all others.
        for (LoadStatus s : LoadStatus.values()) {
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            assertEquals(s == LoadStatus.EXPANDING, call("isExpanding", app));
            assertEquals(s == LoadStatus.LOADING || s == LoadStatus.EXPANDING, call("isLoadingOrExpanding", app));
            assertEquals(s == LoadStatus.SAVING || s == LoadStatus.EXPANDING, call("isSavingOrExpanding", app));
        }
    }

    /** Queues the work on a paused worker, cancels through onStartCommand, then lets it run. */
    private String cancelAfter(Intent work) throws Exception {
        // Built here rather than through ServiceRunner so that both onStartCommand calls reach one
        // instance directly, with start ids 1 and 2.
        Service service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
        // mServiceLooper is IntentService's private worker looper. Pausing it keeps the load or
        // expansion queued when the CANCEL start arrives.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(service);
        shadowOf(worker).pause();
        service.onStartCommand(work, 0, 1);
        service.onStartCommand(intent("CANCEL", null), 0, 2);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Broadcasts sent from the worker wait on the main looper. run with no intents clears
        // older entries, then idles the loopers, which delivers and records those broadcasts.
        return run();
    }

    /**
     * Returns the broadcasts of this batch alone, in order, as the list's toString, for example
     * "[PLAYLIST_LOADED]".
     */
    private String run(Intent... intents) {
        seen.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        ServiceRunner.runStartedServices();
        return seen.toString();
    }

    private Intent intent(String action, String fileName) {
        // The action is the prefix plus "action." plus the name. A null file name still adds the
        // FILENAME extra, with a null value.
        return new Intent(actions + "action." + action, null, app, cls).putExtra(extras + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // Adds the four array resource ids the expansion reads, and asks for a save after
        // expanding.
        return intent("EXPAND", fileName).putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A playlist with every header field set except notes, and no tracks.
     */
    private static Playlist plan() {
        Playlist plan = new Playlist("p1", "Songs");
        plan.description = "All";
        plan.source = "host";
        plan.creator = "Hamza";
        return plan;
    }

    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.description, p.source, p.creator, p.notes));
        for (AudioItem t : p.tracks) {
            s.append(';').append(String.join("|", t.uri, t.title, t.description, t.type, "" + t.trackNumber, "" + t.discCount));
        }
        return s.toString();
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private LoadStatus status() throws Exception {
        return (LoadStatus) call("getStatus", app);
    }

    /**
     * Matches by name only and invokes statically with a null receiver. The arguments must
     * therefore fit the first declared method of that name.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
