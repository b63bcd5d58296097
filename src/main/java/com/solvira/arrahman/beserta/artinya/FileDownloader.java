/*
 * Handles each request intent in turn on the IntentService worker thread. It fetches FROM_URI over
 * HttpURLConnection into TO_PATH, with an optional Accept header and a list of MIME types to
 * refuse. Every reply is built by reply, which copies all request extras, and ERROR_MESSAGE or
 * byte counts are added where needed. A request goes to DOWNLOADING, then any number of PROGRESS
 * broadcasts, then one of DOWNLOADED, CANCELLED or ERROR. A refusal before the connection sends
 * only ERROR. onDestroy sets stopped so the copy loop ends early.
 */
package com.solvira.arrahman.beserta.artinya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

//
//  Downloads one file after another off the main thread and tells how it goes through local
//  broadcasts, each carrying the request's extras
//

public class FileDownloader extends IntentService {

    // Bytes between two PROGRESS broadcasts
    private static final long PROGRESS_STEP = 65536;

    // Set when the service is stopped, so the running download ends as CANCELLED
    private volatile boolean stopped = false;

    /**
     * Fetched once in onCreate and used for every reply.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker thread sees this at its next loop check, once the read in progress returns.
        stopped = true;
        super.onDestroy();
    }

    private Intent reply(Intent request, String action) {

        // Each reply carries every request extra, such as FROM_URI and TO_PATH, so a receiver can
        // tell which download it belongs to.
        Intent intent = new Intent();

        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtras(request);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");
        String acceptHeader = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.solvira.arrahman.beserta.artinya.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH"));

        // Without OVERWRITE, an existing target is left untouched and the request ends with ERROR
        // before any connection is opened.
        if (!intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.OVERWRITE", false) && file.exists()) {
            localBroadcastManager.sendBroadcast(reply(intent, "com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.ERROR")
                    .putExtra("com.solvira.arrahman.beserta.artinya.extra.ERROR_MESSAGE", "File exists: " + file));
            return;
        }

        HttpURLConnection connection = null;

        // Only a file this download began to write is removed on failure
        boolean writing = false;

        try {
            // A uri that is not a valid URL throws MalformedURLException, an IOException, and ends
            // as ERROR. A non-HTTP scheme fails the cast with a RuntimeException and also ends as
            // ERROR.
            connection = (HttpURLConnection)new URL(uri).openConnection();

            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request, and only a 2xx code continues; a 404 becomes
            // ERROR with the message HTTP 404 for the uri.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }

            // "text/html; charset=utf-8" is text/html
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null) {
                // Example: Audio/MPEG; charset=x becomes audio/mpeg, so the refused types must be
                // listed in lower case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
                }
            }

            // An unknown length, reported as -1, is sent as TOTAL_BYTES 0.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);

            localBroadcastManager.sendBroadcast(reply(intent, "com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.DOWNLOADING"));

            // Set just before the file is opened, so a failure before this point never deletes a
            // file that was already at TO_PATH.
            writing = true;

            // FileOutputStream creates or truncates the file. Both streams are closed before the
            // stopped check below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {

                byte[] buffer = new byte[8192];
                long bytesReceived = 0;
                long bytesReported = 0;
                int count;

                // stopped is checked before each read, so a cancel takes effect as soon as the
                // current chunk of up to 8192 bytes is written.
                while (!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytesReceived += count;

                    // Example: with full 8192-byte reads, broadcasts go out at 65536, 131072 and
                    // so on. The step counts from the last reported total, so a short read shifts
                    // the later reports. A file under 65536 bytes sends no PROGRESS at all.
                    if (bytesReceived - bytesReported >= PROGRESS_STEP) {
                        bytesReported = bytesReceived;

                        localBroadcastManager.sendBroadcast(reply(intent, "com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.solvira.arrahman.beserta.artinya.extra.PROGRESS_BYTES", bytesReceived)
                                .putExtra("com.solvira.arrahman.beserta.artinya.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }

            // The partial file is removed, so a cancelled download leaves nothing at TO_PATH.
            if (stopped) {
                file.delete();
                localBroadcastManager.sendBroadcast(reply(intent, "com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.CANCELLED"));
                return;
            }

            localBroadcastManager.sendBroadcast(reply(intent, "com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.DOWNLOADED"));

        } catch (IOException | RuntimeException e) {
            // Removes the partial or truncated file, including one that OVERWRITE allowed this
            // download to replace.
            if (writing) {
                file.delete();
            }

            localBroadcastManager.sendBroadcast(reply(intent, "com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.ERROR")
                    .putExtra("com.solvira.arrahman.beserta.artinya.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return after a cancel.
                connection.disconnect();
            }
        }
    }
}
