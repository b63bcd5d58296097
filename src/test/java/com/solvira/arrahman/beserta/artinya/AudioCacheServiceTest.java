/*
 * Checks what the service sets up once started, namely its notification channel and its local
 * receivers. It also checks the controller calls a bound client makes, and which status broadcasts
 * those calls produce.
 */
package com.solvira.arrahman.beserta.artinya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void startMakesChannelAndRegistersReceivers() throws Exception {
        Host host = new Host();

        NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // audio_cache is the channel ForegroundIntentService posts its notifications on.
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        // The test's own receiver and the service's four
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        // Reads the private receiver map of LocalBroadcastManager by reflection, so this check
        // depends on that library field name.
        receivers.setAccessible(true);
        assertEquals(5, ((Map<?, ?>)receivers.get(LocalBroadcastManager.getInstance(host.app))).size());
    }

    @Test
    public void boundClientUsesController() {
        Host host = new Host();
        AudioCacheController controller = host.bind();

        assertFalse(controller.isTracked("u"));
        // Each setter creates u if needed, so status, progress, size and flag all end up on the
        // same item.
        controller.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
        controller.setItemProgress("u", 40, CacheItem.CacheStatus.DOWNLOADING);
        controller.setItemSize("u", 1000);
        controller.setItemFlag("u", true);
        host.run();

        CacheItem item = controller.getItem("u");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertEquals(1000, item.size);
        assertTrue(controller.isTracked("u") && controller.isCached("u"));
        // No path was ever set, so the empty default comes back.
        assertEquals("", controller.getFilePath("u"));
        assertTrue(controller.getCacheDirectory().length() > 0);

        // Only setItemStatus and setItemProgress change the status. The last broadcast is
        // therefore DOWNLOADING with the uri in FILE, and the count of two shows that the size and
        // flag setters sent nothing.
        assertEquals("DOWNLOADING", host.last("STATUS_CHANGE").getStringExtra("com.solvira.arrahman.beserta.artinya.extra.STATUS"));
        assertEquals("u", host.last("STATUS_CHANGE").getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILE"));
        assertEquals(2, host.actions().size());
    }
}
