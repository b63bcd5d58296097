/*
 * Runs on the IntentService worker thread. It reads the saved cache file named by the FILENAME
 * extra from the app's private files into a fresh AudioCacheMap of the default size, hands that
 * map to AudioCacheService.registerCacheMap and answers with exactly one local broadcast. The
 * broadcast is FILE_NOT_FOUND, LOADED or ERROR, and it echoes FILENAME and the request's
 * MERGE_AND_DELETE flag.
 */
package com.solvira.arrahman.beserta.artinya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

//
//  Reads the app's private file FILENAME into a new map and registers it under that name
//

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // The default answer, kept when the file does not exist.
        String action = "com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                // The map has no delete listener, so an entry dropped for size while loading still
                // has its file deleted, but no one is told the result.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                cacheMap.load(in);

                // Registration happens only after load returns, so a map whose load failed partway
                // is never registered.
                AudioCacheService.registerCacheMap(filename, cacheMap);

                action = "com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | RuntimeException e) {
                action = "com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent();

        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        // The service reads the flag back to tell merge-and-delete loads apart
        result.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME", filename);
        result.putExtra("com.solvira.arrahman.beserta.artinya.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
