/*
 * Checks AudioCacheMap on its own for eviction, merging and the saved form. It then checks
 * deleting and eviction through the bound service and the broadcasts it sends. Tests that use the
 * service serve files through Host and read the broadcasts it records. Host.await waits on a
 * condition, because file deletes finish on a background task.
 */
package com.solvira.arrahman.beserta.artinya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Prefix of every extra key used in the broadcast checks.
     */
    private static final String EXTRA = "com.solvira.arrahman.beserta.artinya.extra.";

    @Test
    public void oldestEntryIsDroppedAndItsFileDeleted() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 2, so the third uri overflows. The listener records the uri and success of each
        // file delete.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> reports.add(uri + " " + success));
        File file = File.createTempFile("audio", ".mp3");

        map.setFilePath("a", file.getPath());
        map.setStatus("b", CacheItem.CacheStatus.READY);
        // A change to an entry does not make it newer
        map.setSize("a", 5);
        // c is the third uri. a was inserted first, so a is dropped and its file deleted, even
        // though a was changed after b.
        map.setFlag("c", true);

        // Waits, since the delete result comes back from a FileDeleteTask.
        Host.await(() -> !reports.isEmpty());
        assertEquals(Arrays.asList("a true"), reports);
        assertFalse(file.exists());
        assertFalse(map.isTracked("a"));
        assertTrue(map.isTracked("b") && map.isCached("c"));
    }

    @Test
    public void mergeReplacesEntriesOfTheSameUri() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setSize("a", 1);
        map.setSize("b", 2);
        other.setSize("b", 20);
        other.setFlag("c", true);

        map.mergeFrom(other);
        // Changing other after the merge must not reach map, which shows that the items were
        // copied.
        other.setSize("b", 30);

        // a is untouched, b takes the other map's value of 20, and c is new.
        assertEquals(1, map.getItem("a").size);
        assertEquals(20, map.getItem("b").size);
        assertTrue(map.isCached("c"));
    }

    @Test
    public void saveThenLoadGivesBackEveryField() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // setProgress creates b before setStatus creates a, so b is saved first; that order is
        // part of the bytes compared below.
        map.setProgress("b", 50, CacheItem.CacheStatus.DOWNLOADING);
        map.setFilePath("b", "/sdcard/b.mp3");
        map.setFlag("b", true);
        map.setSize("b", 9);
        map.setStatus("a", CacheItem.CacheStatus.ERROR);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        map.save(saved);

        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(new ByteArrayInputStream(saved.toByteArray()));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        loaded.save(again);

        // getFileName strips the folder from the loaded path.
        assertEquals("b.mp3", loaded.getFileName("b"));
        // Saving the loaded map again gives identical bytes, so every field and the order survive
        // the round trip.
        assertArrayEquals(saved.toByteArray(), again.toByteArray());
    }

    // Downloads a small file through the service and returns its uri
    private static String download(Host host, String path) throws IOException {
        String uri = host.serve(path, 200, "audio/mpeg", new byte[10]);
        // No target path is given, so tests read the path back with getFilePath.
        host.bind().downloadFile(uri);
        host.run();
        return uri;
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        Host host = new Host();
        AudioCacheService controller = host.bind();
        String uri = download(host, "/d.mp3");
        String path = controller.getFilePath(uri);

        // Asks for the delete through a DELETE intent. The DELETED broadcast then names the
        // removed path in TO_PATH.
        host.send("DELETE", "FROM_URI", uri);
        Host.await(() -> host.last("DELETED") != null);
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || controller.isCached(uri));
        // The item goes back to READY and is no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, controller.getItem(uri).status);

        // A folder with a file in it cannot be deleted
        controller.downloadFile(uri);
        host.run();
        File folder = new File(controller.getFilePath(uri));
        // Replaces the downloaded file with a folder of the same name that has a file inside, so
        // the delete must fail.
        assertTrue(folder.delete() && new File(folder, "inside").mkdirs());
        // deleteCachedFile returns true even though the delete fails later; the failure arrives as
        // an ERROR broadcast.
        assertTrue(controller.deleteCachedFile(uri));
        Host.await(() -> host.last("ERROR") != null);
        assertEquals("Unable to delete " + folder, host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A file already gone only resets the entry
        assertTrue(new File(folder, "inside").delete() && folder.delete());
        host.broadcasts.clear();
        // With nothing on disk, the call still returns true, but no DELETED broadcast follows.
        assertTrue(controller.deleteCachedFile(uri));
        host.run();
        assertFalse(controller.isCached(uri) || host.actions().contains("DELETED"));
        host.close();
    }

    @Test
    public void serviceMapPastItsSizeDropsOldestFile() throws Exception {
        Host host = new Host();
        AudioCacheService controller = host.bind();
        String uri = download(host, "/e.mp3");
        File file = new File(controller.getFilePath(uri));

        // Adds 1024 uris after the download's item. For only that item to be dropped, as asserted
        // below, the service map must hold exactly 1024 entries.
        for (int i = 0; i < 1024; i++) {
            controller.setItemSize("u" + i, i);
        }

        Host.await(() -> host.last("DELETED") != null);
        // The DELETED broadcast carries the dropped item's uri in FROM_URI.
        assertEquals(uri, host.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists() || controller.isTracked(uri));
        assertTrue(controller.isTracked("u0"));
        host.close();
    }
}
