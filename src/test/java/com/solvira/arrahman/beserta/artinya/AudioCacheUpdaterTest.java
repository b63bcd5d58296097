/*
 * Checks a download that finishes after the service has switched to another cache file. The helper
 * starts a download while first.cache is current and switches to second.cache before the queued
 * work runs. The first test then requires the result to land in first.cache: autoplay fires, the
 * foreground ends, and the current map knows nothing of the uri. The second test overwrites
 * first.cache with bytes the updater fails on, and requires the download to end without a
 * DOWNLOADED broadcast and the file to be left as written.
 */
package com.solvira.arrahman.beserta.artinya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheUpdaterTest {

    private final Host host = new Host();
    /**
     * The service the host started in its constructor, reached the way a bound client would; both
     * tests call it directly.
     */
    private final AudioCacheService controller = host.bind();

    @After
    public void tearDown() {
        host.close();
    }

    // Starts a download for first.cache and switches to second.cache before it runs
    private String downloadThenSwitch() throws Exception {
        // Fifty zero bytes with an audio type are enough for the download to succeed; the content
        // is never checked here.
        String uri = host.serve("/u.mp3", 200, "audio/mpeg", new byte[50]);
        controller.switchCache("first.cache", false);
        // Runs the switch to first.cache, so the download below is started while that file is
        // current.
        host.run();
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        controller.startDownload(uri, false, true, play);
        // The switch happens before host.run, so the queued download has not yet run when
        // second.cache becomes current.
        controller.switchCache("second.cache", false);
        // Drops the setup's broadcasts so each test sees only what the download produces.
        host.broadcasts.clear();
        return uri;
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsCacheFile() throws Exception {
        String uri = downloadThenSwitch();
        host.run();

        String path = host.last("DOWNLOADED").getStringExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH");
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller).isForegroundStopped());
        // The current map is now second.cache, which never saw this uri.
        assertFalse(controller.isTracked(uri));

        // With null registered for first.cache, switching back must read the file itself, so the
        // asserts below prove the download was written there.
        AudioCacheService.registerCacheMap("first.cache", null);
        controller.switchCache("first.cache", false);
        host.run();
        assertTrue(controller.isCached(uri));
        assertEquals(path, controller.getFilePath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, controller.getItem(uri).status);
    }

    @Test
    public void updaterFailureEndsDownloadUntold() throws Exception {
        downloadThenSwitch();
        AudioCacheService.registerCacheMap("first.cache", null);
        // Replaces first.cache, after its in-memory map is cleared, with bytes the updater fails
        // on.
        try (OutputStream out = host.app.openFileOutput("first.cache", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 0, 0, 3});
        }
        host.run();

        assertFalse(host.actions().contains("DOWNLOADED"));
        assertTrue(shadowOf(controller).isForegroundStopped());
        // The length stays 4, so the failed update left the file exactly as written above.
        assertEquals(4, host.app.getFileStreamPath("first.cache").length());
    }
}
