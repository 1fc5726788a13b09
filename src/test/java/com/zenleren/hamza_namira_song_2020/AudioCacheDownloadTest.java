/*
 * Drives AudioCacheService and FileDownloader under Robolectric against a local HTTP server. The
 * tests check downloads, cache hits, cancelling, deletion and refused responses through the files
 * left on disk, the cache items' status and pin, and the local broadcasts recorded along the way.
 * Each test binds the service for its API, starts work through startService or API calls, then
 * calls ServiceRunner.runStartedServices before asserting. prepare builds fresh state before every
 * test and tearDown stops its server, so each test gets its own port and hit count.
 * AudioCacheFilesTest reuses these static helpers.
 */
package com.zenleren.hamza_namira_song_2020;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; every name built here is P
     * plus a short name.
     */
    static final String P = "com.zenleren.hamza_namira_song_2020.";
    static final String URI = P + "extra.FROM_URI";
    /**
     * prepare fills this from a Random with a fixed seed, so its bytes are the same in every test
     * and a downloaded file can be compared byte for byte.
     */
    static final byte[] SONG = new byte[100_000];
    static Application app;
    static HttpServer server;
    /**
     * Counts only the requests served by the "/" context, so it shows how often SONG was actually
     * fetched.
     */
    static AtomicInteger hits;

    @Before
    public void setUp() throws IOException {
        prepare();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Each test's application, no services, and a server: "/page.mp3" and "/gone.mp3" are refused, other paths give SONG. */
    static void prepare() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ServiceRunner.reset();
        hits = new AtomicInteger();
        new Random(1).nextBytes(SONG);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor runs each exchange on its own thread, so a handler that blocks, such
        // as the one in cancelStopsTheRunningDownload, doesn't stop other requests from being
        // served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        // HttpServer hands a request to the context with the longest matching path prefix, so the
        // two contexts below take their paths away from this one.
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            reply(ex, 200, "audio/mpeg", SONG);
        });
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<p>".getBytes()));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "text/plain", "no".getBytes()));
        server.start();
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed length equal to the body, so the client gets exactly body.length bytes, and the
        // 404 reply still carries its short body.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The service's API as the binder that onBind returns hands it over. */
    @SuppressWarnings("unchecked")
    static AudioCacheApi bind() {
        // The binder is cast to ServiceBinder, and getService returns the service object itself,
        // which tests also cast to AudioCacheService for methods beyond AudioCacheApi.
        return ((ServiceBinder<AudioCacheApi>) ServiceRunner.bind(AudioCacheService.class).onBind(null)).getService();
    }

    static void start(String action, String extra, String value) {
        // The action is P + "AudioCache.action." + action, with action being a short name such as
        // "DELETE", and one string extra is attached.
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action).putExtra(extra, value));
    }

    /** Local broadcasts of the given actions (short names), as "ACTION extra". */
    static List<String> record(String extra, String... actions) {
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only the text after the last dot is kept, and a missing extra prints as "null":
                // a DOWNLOADED broadcast without the extra reads "DOWNLOADED null".
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(extra));
            }
        }, filter(actions));
        // The list fills as broadcasts arrive, so assertions read it only after the services have
        // run.
        return seen;
    }

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + action);
        }
        return filter;
    }

    static boolean inForeground() {
        // Robolectric's shadow records a call to stopForeground, so this stays true until the
        // service has made that call.
        return !shadowOf(ServiceRunner.get(AudioCacheService.class)).isForegroundStopped();
    }

    @Test
    public void downloadFetchesFilePinsItemAndAutoplays() throws Exception {
        AudioCacheApi api = bind();
        api.switchCurrentFile("dl.json");
        String uri = url("/song.mp3");
        // Each PROGRESS broadcast samples the progress that the download notification shows at
        // that moment; the last sample must equal SONG.length, so progress is counted in bytes.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Integer> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter("FileDownloader.broadcast.PROGRESS"));
        List<String> seen = record(P + "extra.STATUS", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED");
        // An immutable PendingIntent for the service to fire once the download ends; the test
        // finds its broadcast by action.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.DOWNLOAD").putExtra(URI, uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        ServiceRunner.runStartedServices();

        // The file at the item's path must hold exactly SONG, and the item ends DOWNLOADED and
        // pinned because AUTOPLAY was asked for.
        assertArrayEquals(SONG, Files.readAllBytes(new File(api.getItemPath(uri)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(uri).status);
        assertTrue(api.getCacheItem(uri).pinned);
        // Each status change comes as a STATUS_CHANGE carrying the new status, and DOWNLOADING and
        // DOWNLOADED are each followed by their own broadcast with no status extra.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING null", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED null"), seen);
        assertEquals(SONG.length, (int) shown.get(shown.size() - 1));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The last download's end saves the current file and leaves the foreground.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.readFrom(app.getFileStreamPath("dl.json")).getItemStatus(uri));
        assertFalse(inForeground());
    }

    @Test
    public void secondRequestIsAlreadyInCacheAndEmptyOrOfflineIsRefused() {
        AudioCacheApi api = bind();
        api.switchCurrentFile("again.json");
        String uri = url("/song.mp3");
        // An empty URI is refused at once.
        assertFalse(api.requestDownload(""));
        assertTrue(api.requestDownload(uri));
        ServiceRunner.runStartedServices();
        // The finished download saved the current file even though no save was asked for.
        assertTrue(app.getFileStreamPath("again.json").exists());
        assertFalse(inForeground());

        List<String> seen = record(P + "extra.TO_PATH", "AudioCache.broadcast.ALREADY_IN_CACHE");
        // A second request for a downloaded URI is answered from the cache with the item's path.
        assertTrue(api.requestDownload(uri));
        ServiceRunner.runStartedServices();
        assertEquals(List.of("ALREADY_IN_CACHE " + api.getItemPath(uri)), seen);
        // hits is still 1, so the second request never reached the server.
        assertEquals(1, hits.get());
        assertFalse(inForeground());

        // With no active network a new download is refused and the service stays out of the
        // foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(api.requestDownload(url("/other.mp3")));
        assertFalse(inForeground());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        AudioCacheApi api = bind();
        String uri = url("/slow.mp3");
        // Android runs the cancel's onStartCommand at once on its main thread, while the test's
        // thread waits for this download: so it is delivered from here, before any byte is sent.
        server.createContext("/slow.mp3", ex -> {
            api.cancelDownload(uri);
            // The next intent passed to startService, which is expected to be the cancel, is taken
            // off Robolectric's list and handed to the running FileDownloader directly.
            ServiceRunner.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1000);
            reply(ex, 200, "audio/mpeg", SONG);
        });
        assertTrue(api.requestDownload(uri));
        ServiceRunner.runStartedServices();

        // A cancelled download leaves neither the final file nor the temporary one.
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(uri).status);
        assertFalse(new File(api.getItemPath(uri)).exists());
        assertFalse(new File(((AudioCacheService) api).getItemTempPath(uri)).exists());
        assertFalse(inForeground());
    }

    @Test
    public void deleteRemovesFileAndReportsFileItCannotRemove() throws IOException {
        AudioCacheApi api = bind();
        String uri = url("/song.mp3");
        api.requestDownload(uri);
        ServiceRunner.runStartedServices();
        String path = api.getItemPath(uri);
        List<String> seen = record(P + "extra.TO_PATH", "AudioCache.broadcast.DELETED");
        start("DELETE", URI, uri);
        ServiceRunner.runStartedServices();
        // Deleting removes the file, unpins the item and returns it to READY rather than dropping
        // it.
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, api.getCacheItem(uri).status);
        assertFalse(api.getCacheItem(uri).pinned);
        assertEquals(List.of("DELETED " + path), seen);

        // A folder that is not empty can't be removed, even by root.
        assertTrue(new File(path, "inside").mkdirs());
        // The failure comes as an AudioCache ERROR broadcast whose message names the path.
        List<String> errors = record(P + "extra.ERROR_MESSAGE", "AudioCache.broadcast.ERROR");
        assertTrue(api.deleteCached(uri));
        ServiceRunner.runStartedServices();
        assertEquals(List.of("ERROR Unable to delete " + path), errors);

        // The service may go before the deletion ends.
        assertTrue(new File(path, "inside").delete());
        assertTrue(api.deleteCached(uri));
        // onDestroy runs before the queued deletion, and the file is removed all the same.
        ServiceRunner.get(AudioCacheService.class).onDestroy();
        ServiceRunner.runStartedServices();
        assertFalse(new File(path).exists());
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() {
        AudioCacheApi api = bind();
        List<String> seen = record(P + "extra.ERROR_MESSAGE", "FileDownloader.broadcast.ERROR");
        // An HTML body and a 404 each end as an ERROR item with no file.
        for (String uri : List.of(url("/page.mp3"), url("/gone.mp3"))) {
            assertTrue(api.requestDownload(uri));
            ServiceRunner.runStartedServices();
            assertEquals(CacheItem.Status.ERROR, api.getCacheItem(uri).status);
            assertFalse(new File(api.getItemPath(uri)).exists());
        }
        // The type message quotes the whole Content-Type header, and the HTTP error gives its code
        // and reason.
        assertEquals(List.of("ERROR Unacceptable type text/html; charset=utf-8", "ERROR 404 Not Found"), seen);
        assertFalse(inForeground());
    }
}
