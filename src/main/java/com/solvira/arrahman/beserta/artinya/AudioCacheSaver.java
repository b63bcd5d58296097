/*
 * On a worker thread, writes the map registered under the FILENAME extra into the app's private
 * file of that name, replacing its content. It answers with a SAVED or ERROR local broadcast that
 * echoes FILENAME. As a ForegroundIntentService, it holds a foreground notification with id 1
 * while it runs.
 */
package com.solvira.arrahman.beserta.artinya;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

//
//  Writes the map registered under FILENAME to the app's private file of that name
//

public class AudioCacheSaver extends ForegroundIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.lookupCacheMap(filename);
        // Stays ERROR when no map is registered under the name, and in that case nothing is
        // written.
        String action = "com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.ERROR";

        if (cacheMap != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.save(out);
                action = "com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | RuntimeException e) {
                // Told as ERROR
            }
        }

        Intent result = new Intent();

        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
