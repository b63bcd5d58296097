/*
 * Exercises loading, saving and merging of cache files through AudioCacheService and the
 * AudioCacheLoader service. Files are written with AudioCacheMap.save into app-private storage.
 * Each test then switches the service to a file, runs the queued services with Host.run, and
 * checks the LOADED, SAVED and ERROR broadcasts and the items the service tracks. The cases are:
 * merging edits made while a load is pending, reloading, a new service reading what onDestroy
 * saved, merging an old file into the current one before deleting it, and ignoring results for
 * files the service did not ask for or could not parse.
 */
package com.solvira.arrahman.beserta.artinya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    /**
     * Prefix of every extra key; FILENAME, ONLY_IF_CHANGED and MERGE_AND_DELETE are appended to
     * it.
     */
    private static final String EXTRA = "com.solvira.arrahman.beserta.artinya.extra.";

    private final Host host = new Host();
    private final AudioCacheService controller = host.bind();

    /**
     * Writes a cache file with one entry for uri of size 5, the value the tests later read back
     * through getItem.
     */
    private void writeCache(String filename, String uri) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSize(uri, 5);
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.save(out);
        }
    }

    @Test
    public void switchLoadsCacheFileAndMergesChanges() throws Exception {
        writeCache("open.cache", "saved");

        controller.switchCache("open.cache", false);
        // Set before host.run, while the load of open.cache is still queued; both this flag and
        // the saved entry must survive, so the load merges rather than replaces.
        controller.setItemFlag("meanwhile", true);
        host.run();
        assertEquals("open.cache", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The size 5 comes from writeCache, which shows the entry was read from the file.
        assertEquals(5, controller.getItem("saved").size);
        assertTrue(controller.isCached("meanwhile"));

        // LOAD_CACHE with no name loads the current file again
        writeCache("open.cache", "later");
        // Sent with no FILENAME extra; the entries already in memory stay, so saved and later are
        // both tracked afterwards.
        host.send("LOAD_CACHE");
        assertTrue(controller.isTracked("later") && controller.isTracked("saved"));

        host.broadcasts.clear();
        // No such file exists, so ERROR is the only broadcast and no LOADED follows.
        controller.switchCache("missing.cache", false);
        host.run();
        assertEquals(Arrays.asList("ERROR"), host.actions());
    }

    @Test
    public void savedCacheLoadsInFreshService() throws Exception {
        // Nothing changed yet
        host.app.startService(new Intent("com.solvira.arrahman.beserta.artinya.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "kept.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // ONLY_IF_CHANGED is set and nothing has been edited since start, so the save is skipped
        // and kept.cache is never created.
        host.run();
        assertFalse(host.app.getFileStreamPath("kept.cache").exists());

        // onDestroy saves the current file; a new process then loads it
        controller.switchCache("kept.cache", false);
        controller.setItemStatus("x", CacheItem.CacheStatus.DOWNLOADED);
        controller.setItemSize("x", 7);
        // Destroying the service saves its current file, kept.cache, holding item x with status
        // DOWNLOADED and size 7.
        host.services.get(AudioCacheService.class.getName()).destroy();
        host.run();
        // Clears the in-memory map for kept.cache, so the second host has to read the saved file
        // from disk.
        AudioCacheService.registerCacheMap("kept.cache", null);
        // A second Host resets the broadcast singleton and starts a new service, as a new process
        // would.
        Host second = new Host();
        AudioCacheService fresh = second.bind();
        fresh.switchCache("kept.cache", false);
        second.run();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getItem("x").status);
        assertEquals(7, fresh.getItem("x").size);

        // Again without FILENAME: the current file is saved and its name is reported in SAVED.
        second.send("SAVE_CACHE");
        assertEquals("kept.cache", second.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteTakesOldFileIntoCurrent() throws Exception {
        controller.switchCache("current.cache", false);
        controller.setItemSize("mine", 1);
        writeCache("old.cache", "old");
        host.run();

        // The loader is started directly with a merge request for old.cache, while current.cache
        // stays the service's file.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertEquals("old.cache", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(controller.isTracked("old") && controller.isTracked("mine"));
        // The merged entries live in the current map, the registry drops old.cache, and old.cache
        // is marked not found.
        assertSame(controller.cacheMap, AudioCacheService.lookupCacheMap("current.cache"));
        assertNull(AudioCacheService.lookupCacheMap("old.cache"));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "old.cache"));
        // Deletion runs off the loopers, so the test polls until the file is gone.
        Host.await(() -> !host.app.getFileStreamPath("old.cache").exists());

        // A missing one is only marked
        host.broadcasts.clear();
        // gone.cache never existed: it is marked not found, but nothing is broadcast.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "gone.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "gone.cache"));
        assertEquals(Collections.emptyList(), host.actions());
    }

    @Test
    public void otherFilesAndCorruptFilesAreNotLoaded() throws Exception {
        controller.switchCache("mine.cache", false);
        host.run();
        host.broadcasts.clear();

        // Results for a file the service did not ask for
        for (String action : new String[] {"AudioCacheLoader.broadcast.LOADED", "AudioCacheSaver.broadcast.SAVED"}) {
            // Fakes loader and saver results for other.cache while mine.cache is current; these
            // actions differ from the AudioCache ones the host records, so an empty list means the
            // service did not act on them.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.solvira.arrahman.beserta.artinya." + action)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "FILENAME", "other.cache"));
        }
        host.run();
        assertEquals(Collections.emptyList(), host.actions());

        // Six bytes that do not parse as a cache; switching to this file yields only ERROR.
        try (OutputStream out = host.app.openFileOutput("corrupt.cache", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 0, 0, 3, 0, 1});
        }
        controller.switchCache("corrupt.cache", false);
        host.run();
        assertEquals(Arrays.asList("ERROR"), host.actions());
    }
}
