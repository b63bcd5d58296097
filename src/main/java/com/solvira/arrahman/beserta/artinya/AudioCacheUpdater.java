/*
 * Marks the uri given by KEY as downloaded to PATH in a named cache map, then saves that map to
 * the app's private file of the same name. It uses the registered map when there is one, and
 * otherwise a map loaded from that file or started empty. The reply, SAVED or ERROR, carries every
 * extra of the request.
 */
package com.solvira.arrahman.beserta.artinya;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//
//  Records a finished download in the cache file it was made for, when that file is no longer
//  the service's current one
//

public class AudioCacheUpdater extends ForegroundIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.KEY");
        String action = "com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.ERROR";

        try {
            // The registered map, else the one saved in the file, else a new one
            AudioCacheMap cacheMap = AudioCacheService.lookupCacheMap(filename);

            if (cacheMap == null) {
                // A map built here is not registered, so it lives only for this save and has the
                // default size.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cacheMap.load(in);
                    }
                }
            }

            // setStatus runs last, so any status listener it calls finds the flag and path already
            // set.
            cacheMap.setFlag(key, true);
            cacheMap.setFilePath(key, intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.PATH"));
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            // Rewrites the whole file from the map, including the entries loaded from it above.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.save(out);
            }

            action = "com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | RuntimeException e) {
            // Told as ERROR
        }

        Intent result = new Intent();

        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        // KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and the rest travel back
        result.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
