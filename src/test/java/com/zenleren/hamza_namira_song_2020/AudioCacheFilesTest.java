/*
 * Checks how AudioCacheService keeps its cache map in files in the app's private storage. The
 * tests cover saving the current map, loading a file and merging in what was added meanwhile,
 * switching files, merging another file in, and recording a download in the file that was current
 * when it began. The server, app and helpers come from AudioCacheDownloadTest through the static
 * import, so prepare must run before each test and the server must be stopped after it. Maps are
 * read back from disk with AudioCacheMap.readFrom, so the assertions see what was actually
 * written.
 */
package com.zenleren.hamza_namira_song_2020;

import static com.zenleren.hamza_namira_song_2020.AudioCacheDownloadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Extra that holds a map's file name, both in save requests and in the broadcasts that report
     * on them.
     */
    static final String FILE = P + "extra.FILENAME";

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static AudioCacheMap read(String name) throws Exception {
        // getFileStreamPath resolves the name in the app's files directory, where the service
        // writes its maps.
        return AudioCacheMap.readFrom(app.getFileStreamPath(name));
    }

    @Test
    public void saveWritesCurrentMapAndNoMapIsError() throws Exception {
        AudioCacheApi api = bind();
        api.switchCurrentFile("save.json");
        ((AudioCacheService) api).setItemStatus("k", CacheItem.Status.READY);
        List<String> seen = record(FILE, "AudioCache.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR");
        // An empty FILENAME saves to the current file, and SAVED reports that file's real name;
        // setItemStatus above needs the cast because it isn't part of AudioCacheApi.
        start("SAVE_CACHE", FILE, "");
        ServiceRunner.runStartedServices();
        assertEquals(CacheItem.Status.READY, read("save.json").getItemStatus("k"));

        // A saver started directly for a file that isn't current reports ERROR and creates
        // nothing.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(FILE, "none.json"));
        ServiceRunner.runStartedServices();
        assertEquals(List.of("SAVED save.json", "ERROR none.json"), seen);
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void loadAdoptsFileAndMissingOrUnreadableIsError() throws Exception {
        // One DOWNLOADED, pinned item with file name k.mp3; bad.json below isn't JSON at all.
        Files.writeString(app.getFileStreamPath("load.json").toPath(),
                "[{\"key\":\"k\",\"fileName\":\"k.mp3\",\"size\":3,\"status\":\"DOWNLOADED\",\"pinned\":true}]");
        Files.writeString(app.getFileStreamPath("bad.json").toPath(), "not json");
        AudioCacheApi api = bind();
        List<String> seen = record(FILE, "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR");
        api.switchCurrentFile("load.json");
        // Added while the load runs: merged into the loaded map.
        ((AudioCacheService) api).setItemStatus("new", CacheItem.Status.QUEUED);
        ServiceRunner.runStartedServices();
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem("k").status);
        assertTrue(api.getCacheItem("k").pinned);
        // The stored fileName resolves under the audio_cache folder.
        assertTrue(api.getItemPath("k").endsWith("/audio_cache/k.mp3"));
        assertEquals(CacheItem.Status.QUEUED, api.getCacheItem("new").status);

        api.switchCurrentFile("missing.json");
        ServiceRunner.runStartedServices();
        api.switchCurrentFile("bad.json");
        ServiceRunner.runStartedServices();
        // A missing file yields FILE_NOT_FOUND and an unreadable one ERROR with its name. The
        // AudioCache and AudioCacheLoader ERROR actions both shorten to "ERROR", and each failure
        // also brings one ERROR without a FILENAME extra.
        assertEquals(List.of("LOADED load.json", "FILE_NOT_FOUND missing.json", "ERROR null", "ERROR bad.json", "ERROR null"), seen);
    }

    @Test
    public void switchKeepsEachFilesDownloads() throws Exception {
        AudioCacheApi api = bind();
        String a = url("/a.mp3"), b = url("/b.mp3");
        api.switchCurrentFile("a.json");
        api.requestDownload(a);
        ServiceRunner.runStartedServices();
        // After this switch the service's map holds only b, while each file keeps only its own
        // download.
        api.switchCurrentFile("b.json");
        api.requestDownload(b);
        ServiceRunner.runStartedServices();

        assertNull(api.getCacheItem(a));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(b).status);
        assertEquals(CacheItem.Status.DOWNLOADED, read("a.json").getItemStatus(a));
        assertFalse(read("a.json").hasItem(b));
        assertEquals(CacheItem.Status.DOWNLOADED, read("b.json").getItemStatus(b));
        assertFalse(read("b.json").hasItem(a));
    }

    @Test
    public void mergeTakesInOtherFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemStatus("o", CacheItem.Status.DOWNLOADED);
        other.writeTo(app.getFileStreamPath("other.json"));
        AudioCacheApi api = bind();
        AudioCacheService service = (AudioCacheService) api;
        api.switchCurrentFile("main.json");
        service.setItemStatus("m", CacheItem.Status.READY);
        List<String> seen = record(FILE, "AudioCache.broadcast.LOADED");
        // loadAndMerge reads other.json into the current map, which already holds m.
        service.loadAndMerge("other.json");
        ServiceRunner.runStartedServices();
        // ONLY_IF_CHANGED saves only a changed map; the merge changed it, so main.json is written
        // with both items.
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        ServiceRunner.runStartedServices();

        assertEquals(List.of("LOADED other.json"), seen);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem("o").status);
        assertEquals(CacheItem.Status.DOWNLOADED, read("main.json").getItemStatus("o"));
        assertEquals(CacheItem.Status.READY, read("main.json").getItemStatus("m"));
        // The merged file is deleted, so a second merge of it has nothing to load and starts no
        // service.
        assertFalse(app.getFileStreamPath("other.json").exists());
        service.loadAndMerge("other.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsFile() throws Exception {
        AudioCacheApi api = bind();
        String uri = url("/late.mp3");
        api.switchCurrentFile("u1.json");
        api.requestDownload(uri);
        // The download is requested while u1.json is current but only runs after the switch to
        // u2.json.
        api.switchCurrentFile("u2.json");
        List<String> seen = record(URI, "AudioCache.broadcast.DOWNLOADED");
        ServiceRunner.runStartedServices();

        // The result goes to u1.json, pinned and with its file at u1's path, while the current map
        // never gets the item.
        AudioCacheMap first = read("u1.json");
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItemStatus(uri));
        assertTrue(first.getCacheItem(uri).pinned);
        assertArrayEquals(SONG, Files.readAllBytes(new File(first.getItemPath(uri)).toPath()));
        assertNull(api.getCacheItem(uri));
        assertEquals(List.of("DOWNLOADED " + uri), seen);
        assertFalse(inForeground());
    }
}
