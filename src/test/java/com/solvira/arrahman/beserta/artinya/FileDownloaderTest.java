/*
 * Drives the download path end to end. A request to AudioCacheService starts the FileDownloader
 * service, which fetches from the local HTTP server run by Host and writes into the cache
 * directory. Its broadcasts are turned by the service into status changes, a saved cache file and
 * optional autoplay. Each test gets a new Host and service in setUp, and tearDown stops the
 * server. The tests cover a full download, answering from the cache unless overwrite is asked for,
 * failures, and cancelling by destroying the downloader mid-transfer; each checks that the service
 * leaves the foreground afterwards.
 */
package com.solvira.arrahman.beserta.artinya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private Host host;
    private AudioCacheService controller;
    /**
     * 100000 bytes, filled with 7 in setUp, so the slow handler can stop after the first 1000
     * bytes and the file can be compared byte for byte.
     */
    private final byte[] body = new byte[100000];

    @Before
    public void setUp() {
        host = new Host();
        controller = host.bind();
        Arrays.fill(body, (byte)7);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void downloadCachesFileAndPlays() throws Exception {
        String uri = host.serve("/a.mp3", 200, "audio/mpeg", body);
        controller.switchCache("download.cache", false);
        host.run();
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.broadcasts.clear();

        host.app.startService(new Intent("com.solvira.arrahman.beserta.artinya.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", uri)
                .putExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY", true)
                .putExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY_INTENT", play));
        // Runs only the DOWNLOAD intent, so the foreground notification can be checked before
        // host.run runs the downloader it queued.
        host.start(shadowOf(host.app).getNextStartedService());
        assertEquals("Downloading", shadowOf(shadowOf(controller).getLastForegroundNotification()).getContentTitle());
        host.run();

        // Exact order: two status changes, DOWNLOADING, a final status change, DOWNLOADED, and
        // then SAVED for download.cache.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"), host.actions());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, controller.getItem(uri).status);
        assertTrue(controller.isCached(uri));
        String path = controller.getFilePath(uri);
        assertEquals(path, host.last("DOWNLOADED").getStringExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH"));
        // The file lands in the service's cache directory under a .mp3 name, like the uri it came
        // from.
        assertEquals(controller.getCacheDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The autoplay PendingIntent fires as a normal app broadcast, the first one the shadow
        // application recorded.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        assertTrue(shadowOf(controller).isForegroundStopped());
        assertTrue(host.app.getFileStreamPath("download.cache").exists());
    }

    @Test
    public void cachedFileIsDownloadedAgainOnlyWithOverwrite() throws Exception {
        String uri = host.serve("/b.ogg", 200, "audio/ogg", body);
        // The first download fills the cache; its path is kept to compare against the overwrite
        // below.
        controller.downloadFile(uri);
        host.run();
        String first = controller.getFilePath(uri);
        host.broadcasts.clear();

        // Returns true even though nothing is fetched; the item goes to READY and ALREADY_IN_CACHE
        // is broadcast.
        assertTrue(controller.downloadFile(uri));
        host.run();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
        assertEquals(CacheItem.CacheStatus.READY, controller.getItem(uri).status);
        // An answer from the cache does not bring the service back into the foreground
        assertTrue(shadowOf(controller).isForegroundStopped());

        // Overwrite true, no autoplay and no intent: the file is fetched again to a new path even
        // though it is cached.
        assertTrue(controller.startDownload(uri, true, false, null));
        host.run();
        assertEquals("DOWNLOADED", host.actions().get(host.actions().size() - 1));
        assertNotEquals(first, controller.getFilePath(uri));
        assertArrayEquals(body, Files.readAllBytes(new File(controller.getFilePath(uri)).toPath()));
    }

    @Test
    public void failedDownloadsReportError() throws Exception {
        // An HTML page, a 404 and a uri with an unknown scheme must each end as ERROR with no file
        // left at the item's path.
        String page = host.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String missing = host.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);

        for (String uri : new String[] {page, missing, "nothing://host/bad.mp3"}) {
            host.broadcasts.clear();
            assertTrue(controller.downloadFile(uri));
            host.run();
            assertEquals(uri, CacheItem.CacheStatus.ERROR, controller.getItem(uri).status);
            assertTrue(uri, host.actions().contains("ERROR"));
            assertFalse(uri, new File(controller.getFilePath(uri)).exists());
            assertTrue(shadowOf(controller).isForegroundStopped());
        }

        // The downloader keeps a file that is already there
        File kept = new File(controller.getCacheDirectory(), "kept.mp3");
        // With a file already at the target path, the downloader must refuse with a File exists
        // message and leave the old content.
        Files.write(kept.toPath(), "old".getBytes());
        // Started directly with an explicit TO_PATH and an empty cache filename, instead of
        // through the service.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", page.replace("page", "a"))
                .putExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH", kept.getPath())
                .putExtra("com.solvira.arrahman.beserta.artinya.extra.AUDIO_CACHE_FILENAME", ""));
        host.run();
        assertTrue(host.last("ERROR").getStringExtra("com.solvira.arrahman.beserta.artinya.extra.ERROR_MESSAGE").contains("File exists"));
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));

        ConnectivityManager manager = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile returns false instead of starting a download.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(controller.downloadFile(page + "?offline"));
    }

    @Test
    public void stoppingDownloaderCancels() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Sends the first 1000 bytes, signals sent, then holds the rest until release or 5
        // seconds, so the transfer is mid-way when the downloader is destroyed.
        String uri = host.serve("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                sent.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        controller.downloadFile(uri);
        // Starts only the downloader's queued intent, outside host.run, so the test holds the
        // controller it will destroy.
        ServiceController<?> downloader = host.start(shadowOf(host.app).getNextStartedService());
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        // Destroying the downloader mid-transfer is what cancels the download.
        downloader.destroy();
        // Removed so that a later Host.start would build a new downloader instead of reusing the
        // destroyed one.
        host.services.remove(FileDownloader.class.getName());
        // Lets the handler finish, so its server thread does not wait out the full 5 seconds.
        release.countDown();

        // The cancel reaches the service asynchronously, so the status is polled until it reads
        // CANCELLED.
        Host.await(() -> controller.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(controller.getFilePath(uri)).exists());
        assertTrue(shadowOf(controller).isForegroundStopped());
    }
}
