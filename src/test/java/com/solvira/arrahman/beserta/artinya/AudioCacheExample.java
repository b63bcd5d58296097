/*
 * Has no assertions: it shows the flow by printing, so it fails only on an exception.
 */
package com.solvira.arrahman.beserta.artinya;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start example: mvn -B test -Dtest=AudioCacheExample
// Starts the service, binds to it, opens a cache file, downloads a file it serves on 127.0.0.1 and
// prints every broadcast the service sends and the item's final state.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        AudioCacheService service = host.bind();

        // The cache file is chosen first, so the download below is recorded in example.cache.
        service.switchCache("example.cache", false);
        host.run();

        // 200000 bytes is more than three blocks of 65536, so some PROGRESS broadcasts appear.
        // Multiplying by 31 gives varied bytes for the comparison at the end.
        byte[] body = new byte[200000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte)(i * 31);
        }
        String uri = host.serve("/example.mp3", 200, "audio/mpeg", body);

        // Only FROM_URI is given; no target path is passed in the request.
        host.app.startService(new Intent("com.solvira.arrahman.beserta.artinya.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", uri));
        host.run();

        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                // Keys are shortened to the part after the last dot, so the prefix shared by all
                // extra keys is not printed.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }

        CacheItem item = service.getItem(uri);
        // item.filePath is where the file landed; the last check compares that file byte for byte
        // with the served body.
        File file = new File(item.filePath);
        System.out.println("item " + uri + ": status=" + item.status + " cached=" + item.flag + " path=" + item.filePath
                + " bytes=" + file.length() + " same as served=" + Arrays.equals(body, Files.readAllBytes(file.toPath())));
        host.close();
    }
}
