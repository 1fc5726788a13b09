/*
 * Exercises AudioCacheMap on its own: how it drops items once over capacity, how mergeFrom settles
 * keys that both maps hold, and how generateFileName picks a file name for a URI.
 */
package com.zenleren.hamza_namira_song_2020;

import static com.zenleren.hamza_namira_song_2020.CacheItem.Status.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void dropsLeastRecentlyUsedItemThatIsNeitherPinnedNorActive() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2; the callback records each dropped key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> told.add(key + " " + deleted));
        map.setItemStatus("a", READY);
        map.setItemFileName("a", "a.mp3");
        File file = new File(map.getItemPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setItemStatus("b", READY);
        // Reading a makes it more recent than b, so b becomes the least recently used item.
        map.getCacheItem("a");
        // Three items exceed capacity 2, so b, the least recent one, is dropped and a stays.
        map.setItemStatus("c", QUEUED);
        assertFalse(map.hasItem("b"));
        // Now a, c and d are held; c (QUEUED) and d (DOWNLOADING) count as active, so a goes and
        // its file is deleted.
        map.setItemStatus("d", DOWNLOADING);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), told);
        map.setItemPinned("c", true);
        map.setItemStatus("c", DOWNLOADED);
        // c is pinned and d still downloading, so the new READY e is the only item that can be
        // dropped.
        map.setItemStatus("e", READY);
        assertTrue(map.hasItem("c") && map.hasItem("d"));
        assertFalse(map.hasItem("e"));
    }

    @Test
    public void mergeTakesInOtherItemsWithOthersWinning() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemStatus("x", READY);
        map.setItemStatus("y", READY);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemStatus("y", DOWNLOADED);
        other.setItemStatus("z", ERROR);
        // Keys held by both maps take the other map's value, so y becomes DOWNLOADED.
        map.mergeFrom(other);
        assertEquals(READY, map.getItemStatus("x"));
        assertEquals(DOWNLOADED, map.getItemStatus("y"));
        assertEquals(ERROR, map.getItemStatus("z"));
    }

    @Test
    public void fileNameKeepsExtensionAndAvoidsNamesInUse() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String uri = "http://host/dir/song.mp3";
        assertEquals("song.mp3", map.generateFileName(uri));
        new File(map.getCacheDirectory()).mkdirs();
        // song.mp3 exists on disk and song_1.mp3 belongs to an item, so numbering skips both and
        // lands on song_2.mp3.
        assertTrue(new File(map.getCacheDirectory(), "song.mp3").createNewFile());
        map.setItemStatus("other", READY);
        map.setItemFileName("other", "song_1.mp3");
        assertEquals("song_2.mp3", map.generateFileName(uri));
        // The query is left out of the name, and a URI with no file name falls back to "track".
        assertEquals("a.ogg", map.generateFileName("http://host/a.ogg?x=1"));
        assertEquals("track", map.generateFileName("http://host/"));
    }
}
