/*
 * Base for intent services that post a notification on the audio_cache channel on each start,
 * before the intent is queued; onDestroy removes it. Each subclass passes its id to the
 * constructor, as the saver with 1 and the updater with 2, so their notifications stay apart.
 */
package com.solvira.arrahman.beserta.artinya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

//
//  An IntentService started with startForegroundService: it is in the foreground, under its own
//  notification id, from each start until it is destroyed
//

public abstract class ForegroundIntentService extends IntentService {

    private final int notificationId;

    protected ForegroundIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Started with startForegroundService, so it enters the foreground at once
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        // The super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
