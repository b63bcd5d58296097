/*
 * Runs an Android service that keeps a map from audio URIs to cached files, hands the real work to
 * separate downloader, saver, loader and updater services, and reports every outcome as a local
 * broadcast. Requests arrive through onStartCommand actions or through the AudioCacheController
 * methods reached via the binder. startDownload queues a URI with FileDownloader and tracks it,
 * and the inner receivers turn the replies into map updates, notification progress and client
 * broadcasts. finishDownload drops the foreground notification and saves the map once the last
 * counted download ends. The fields cacheMap, currentFile, pendingDownloads, activeDownloads,
 * pendingSaveFile and loadingFilename are shared by all these paths, and a static registry maps
 * cache filenames to maps. onCreate must run before any request, because it sets up the broadcast
 * manager and the receivers.
 */
package com.solvira.arrahman.beserta.artinya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//
//  Downloads audio files into a cache map and keeps the map saved and loaded
//

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Size argument given to every AudioCacheMap this service constructs; defaultCacheSize exposes
     * it to other classes in the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry shared by every service instance and by static callers, keyed by cache
     * filename. It stays null until the first registerCacheMap call, so lookupCacheMap must treat
     * null as empty.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName = null;

    /**
     * Set in onCreate; every broadcast helper and receiver registration depends on it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Stamped by statusListener and by the loader receiver whenever the map changes; compared with
     * lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the pending file; cancelled or failed saves
     * leave it alone, so the map still counts as changed.
     */
    private long lastSaveTime;

    /**
     * Number of downloads holding the foreground notification; raised by
     * showForegroundNotification, lowered by finishDownload and clamped at zero.
     */
    private int activeDownloads = 0;
    /**
     * URIs whose download this service started or saw starting. An empty set is replaced by null,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Created once and reused, so progress updates rewrite the same notification instead of
     * building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the loader is working on; the empty string means none. It blocks a
     * second load of the same name and filters loader replies.
     */
    private String loadingFilename;
    /**
     * Name of the cache file the saver is writing; the empty string means none. It blocks a
     * duplicate save and lets the saver receiver ignore replies for other files.
     */
    private String pendingSaveFile;
    /**
     * Cache filename the active cacheMap belongs to, empty until switchCache runs. It is the
     * default name for save and load, and each download request carries it so replies can be
     * matched.
     */
    String currentFile = "";
    /**
     * Cache file waiting to be loaded after a save finishes. Each saver outcome starts that load
     * and clears it, and startLoader also clears it when it starts that same name.
     */
    private String nextFile = "";

    /**
     * Active map; switchCache and mergeCacheMap replace it, and onDestroy sets it to null, which
     * is why the public accessors all test for null.
     */
    AudioCacheMap cacheMap;

    // Listener that is also told about status changes
    private StatusListener clientListener;

    /**
     * Given to each map this service builds or adopts; turns a delete result into a DELETED
     * broadcast or an ERROR broadcast carrying the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onDeleteResult(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Attached to the active map so each item status change is stamped, broadcast to clients and
     * forwarded to clientListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {

            // This stamp makes hasUnsavedChanges true, so the next finished download or onDestroy
            // writes the map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as the enum constant's name string, so receivers must convert it
            // back with valueOf.
            intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.STATUS", status.name());
            intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILE", uri);

            localBroadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(uri, status);
            }
        }
    };

    static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Builds the notification lazily on the "audio_cache" channel that onCreate registers on API
     * 26 and later. Ongoing and alert-once settings let repeated progress updates refresh it
     * silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * startForeground with the same id replaces the one notification, so several downloads share
     * it while the counter records how many must finish before it is removed.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Removes the URI and resets the set to null once it is empty, keeping the rule that null
     * means nothing is pending.
     */
    private void removePendingDownload(String uri) {

        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads= null;
            }
        }
    }

    /**
     * Releases one counted download. With two downloads the count is 2; the first finish leaves 1
     * and keeps the notification, and the second reaches 0, saves a changed map and calls
     * stopForeground. The DOWNLOADING branch can add URIs to pendingDownloads without raising the
     * count, so this can run more often than showForegroundNotification; the clamp keeps the count
     * from going negative.
     */
    private void finishDownload() {

        activeDownloads--;

        if (activeDownloads <= 0) {

            activeDownloads = 0;

            saveIfChanged();

            // Remove the foreground notification
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/' or, only when there is no '/', after the last backslash;
     * null gives "". Examples: "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", "a\\b/c" gives
     * "c" because '/' is checked first, and "dir/" gives "".
     */
    static String stripDirectory(String pathname) {

        if (pathname == null) {
            return "";
        }

        int index = pathname.lastIndexOf('/');

        if (index < 0) {
            index = pathname.lastIndexOf('\\');
        }

        String fileName = pathname;

        if (index >= 0) {
            fileName = fileName.substring(index + 1);
        }

        return fileName;
    }

    /**
     * Creates the set on first use; adding a URI that is already there leaves the set unchanged,
     * so each URI is tracked once.
     */
    private void trackDownload(String uri) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Hands a finished download for a cache file other than the current one to AudioCacheUpdater.
     * It does nothing unless filename, uri and filePath are all non-empty.
     */
    private void startUpdater(String filename, String uri, String filePath, Intent inIntent) {

        if (filename != null && !filename.isEmpty()) {
            if (uri != null && !uri.isEmpty()) {
                if (filePath != null && !filePath.isEmpty()) {
                    Intent intent = new Intent("com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                    // The downloader's extras are copied first, so the three puts below override
                    // any values with the same keys.
                    if (inIntent != null) {
                        // Forward the extras from the file downloader
                        intent.putExtras(inIntent.getExtras());
                    }

                    // Override others
                    intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.KEY", uri);
                    intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.PATH", filePath);

                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED and DELETED broadcasts, so a
     * client can handle all three with one parser.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {

        Intent intent = new Intent();

        intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", uri);
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filePath) {

        Intent intent = new Intent();

        intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", uri);
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {

        Intent intent = new Intent();

        intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", uri);
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message. It is used for saver and
     * loader failures and for download errors that arrive without text.
     */
    final void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast carrying both the URI and a message, for delete failures and download errors
     * that came with text.
     */
    final void broadcastErrorMessage(String uri, String message) {

        Intent intent = new Intent();

        intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();

        intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saver and loader cancellations share this action, so only the FILENAME extra tells clients
     * which file was affected.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();

        intent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only for a non-null URI in a non-null pendingDownloads. startDownload uses it to accept
     * a repeated request for the same URI without starting it again.
     */
    final boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Strict comparison, and both times start at 0, so a fresh service reports no changes.
     * Example: a change at 5000 and a save at 4000 give true; a SAVED reply stamped at 6000 makes
     * it false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the initial map with the delete listener; onCreate attaches the status listener.
     */
    public AudioCacheService() {

        cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NetworkChecker receives the application context through a static field; onCreate sets it
        // before startDownload can consult NetworkChecker.isConnected.
        NetworkChecker.context = getApplicationContext();

        // Notification channels exist only on API 26 and later. This low-importance channel is
        // hidden on the lock screen and has no badge, lights or vibration, and its id must match
        // the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY placeholder, with a fresh one that this
        // service can safely change.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // Without this listener, status changes on the map would be neither stamped nor broadcast.
        cacheMap.statusListener = statusListener;

        // Listen for file downloader status (downloading, progress, downloaded, cancelled, error)
        if (downloaderReceiver == null) {

            // Each of the four receivers is registered only when its field is null, so repeated
            // setup never registers one twice. onDestroy unregisters them and resets the fields.
            IntentFilter filter = new IntentFilter("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Listen for the cache saver status (saved, cancelled, error)
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, filter);

            // No save can be in flight for a newly registered receiver, so the guard starts empty.
            pendingSaveFile = "";
        }

        // Listen for the cache loader status (loaded, file not found, cancelled, error)
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, filter);

            loadingFilename = "";
        }

        // Listen for audio cache updater (saved, cancelled, error)
        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Tears down in a set order. The guards are cleared before saveIfChanged so a stale
     * pendingSaveFile cannot block the final save, and the save runs before cacheMap is set to
     * null because startSaver returns early on a null map. Detaching the listeners afterwards
     * stops the map left in the registry from calling back into this destroyed service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives in-process clients a LocalBinder wrapping this service, so they can call the
        // AudioCacheController methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means the
     * system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.solvira.arrahman.beserta.artinya.AudioCache.action.START")) {

        } else if (action.equals("com.solvira.arrahman.beserta.artinya.AudioCache.action.SAVE_CACHE")) {

            // An empty or missing name falls back to currentFile, and if both are empty startSaver
            // returns without saving. With ONLY_IF_CHANGED set, a change at 100 and a save at 200
            // skip the save; without the flag, the save always goes ahead.
            String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            if (!intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);       // This operates on current cache map
            }

        } else if (action.equals("com.solvira.arrahman.beserta.artinya.AudioCache.action.LOAD_CACHE")) {

            // Uses the same filename fallback as a save. Loading does not change currentFile, so a
            // LOADED reply for another name is ignored unless it carries the merge flag.
            String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            startLoader(filename);

        } else if (action.equals("com.solvira.arrahman.beserta.artinya.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.solvira.arrahman.beserta.artinya.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is forwarded to the downloader and sent when the download
            // completes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.solvira.arrahman.beserta.artinya.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Always writes the active map, and startSaver registers it under the given name first.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public final boolean downloadFile(String filePath) {
        // The argument is passed as the URI, with no overwrite, no autoplay and no autoplay
        // intent.
        return startDownload(filePath, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * sent to FileDownloader. Returns false for no map, an empty URI or no connectivity. A cached
     * hit is marked READY and reported as ALREADY_IN_CACHE without any download.
     */
    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            if (cacheMap.isCached(uri)) {
                String filePath = cacheMap.getFilePath(uri);
                // If the map marks the URI as cached but the file is gone, the request falls
                // through and downloads it again.
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(uri, filePath);

                    return true;
                }
            }
        }

        // Check connectivity
        if (!NetworkChecker.isConnected()) {
            // Going offline returns false without changing the item's status or sending a
            // broadcast.
            return false;
        }

        // The count goes up before the request is sent, so each accepted download must reach
        // finishDownload through a downloader or updater reply, or the notification stays in the
        // foreground.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        // mkdirs also returns false when the directory already exists, so its result is not used.
        File directory = new File(cacheMap.getDirectory());
        directory.mkdirs();

        // The entry is pointed at a temporary path before the download starts, and the downloader
        // is told to write there.
        String filePath = cacheMap.getTempPath(uri);

        cacheMap.setFilePath(uri, filePath);

        // Start downloading
        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", uri);
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH", cacheMap.getFilePath(uri));
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads this back from the downloader's broadcasts to decide
        // whether a reply belongs to the active map. If the active cache changes in the meantime,
        // the finished download goes to AudioCacheUpdater for this older name.
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader always gets false here; the caller's overwrite flag only controls whether
        // the cache check above is skipped.
        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.OVERWRITE", false);

        ArrayList<String> mimeTypes = new ArrayList<>();

        mimeTypes.add("text/html");

        // HTML responses are listed as unacceptable, and the downloader receives this list with
        // the request.
        intent.putStringArrayListExtra("com.solvira.arrahman.beserta.artinya.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // Send the download request
        startService(intent);

        trackDownload(uri);

        return true;
    }

    /**
     * Returns false for no map, an empty URI or an uncached URI. Otherwise it returns true, even
     * when the stored path is empty and nothing is done. An existing file is deleted in the
     * background, with the outcome broadcast later. A file that is already missing only has its
     * flag cleared and its status set to READY, with no broadcast.
     */
    @Override
    public final boolean deleteCachedFile(String uri) {

        if (cacheMap == null) {
            return false;
        }

        // Check input
        if (uri == null || uri.length() <= 0) {
            return false;
        }

        if (cacheMap.isCached(uri)) {

            final String filePath = cacheMap.getFilePath(uri);

            if (filePath != null && filePath.length() > 0) {

                File file = new File(filePath);

                if (file.exists()) {

                    // uri and filePath are captured for the callback, which runs after the
                    // delete finishes.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        // Runs after the background delete; success clears the flag, sets READY
                        // and broadcasts DELETED, while failure sends an error that names the
                        // path.
                        @Override public final void onResult(boolean success) {

                            if (success) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);

                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    // With no file on disk, there is nothing to delete, so the entry is reset at
                    // once and no DELETED broadcast is sent.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * These item setters forward to the active map and do nothing once onDestroy has set cacheMap
     * to null.
     */
    @Override
    public final void setItemProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress, status);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    @Override
    public final void setItemSize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * These getters forward to the active map, and with no map they return "", CacheItem.empty()
     * or false instead of failing.
     */
    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String uri) {

        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }

        return false;
    }

    @Override
    public final boolean isCached(String uri) {

        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }

        return false;
    }

    @Override
    public final String getFilePath(String uri) {

        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }

        return "";
    }

    @Override
    public final String getFileName(String uri) {

        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }

        return "";
    }

    /**
     * Makes filename the current cache. A map already in the registry is adopted at once;
     * otherwise an empty map is registered and a load is started. When that load reports LOADED
     * for currentFile, the loader receiver calls this again with merge true and takes the registry
     * branch.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.lookupCacheMap(filename);

        if (newCache == null) {
            // Create an empty cache for now
            // The cache map is loaded by AudioCacheLoader
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

            // Set the status listener
            cacheMap.statusListener = statusListener;

            // Registering the empty map means the later call from the loader receiver finds a map
            // under this name.
            registerCacheMap(filename, cacheMap);

            // Begin loading the cache
            startLoader(filename);

        } else {
            // An adopted map may still hold another instance's listeners, so they are replaced
            // with this service's.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            // Update existing items
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }

            cacheMap = newCache;
        }

        currentFile = filename;
    }

    /**
     * Ignores an empty name or a null map, and ignores a second request for the name already being
     * saved. Saving "a" twice runs once until a reply for "a" arrives. Saving "b" while "a" is
     * pending replaces pendingSaveFile, so the later reply for "a" is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }

        if (filename.equals(pendingSaveFile)) {
            // Already saving
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Only the filename goes in the intent; the map itself is placed in the static registry
        // under that name just before the saver starts.
        registerCacheMap(filename, cache);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME", filename);

        // Set before the service starts, so the saver receiver already accepts the reply for this
        // name when it comes.
        pendingSaveFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ignores an empty name or the name already loading. The guard is cleared by the loader
     * receiver's LOADED reply for currentFile and by CANCELLED, FILE_NOT_FOUND and ERROR replies
     * for the loading name.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFilename)) {
            // Already loading
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    // Cache map registry, keyed by file name
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {

        // An empty name is ignored, and a null map removes the entry because ConcurrentHashMap
        // rejects null values; a put replaces any earlier map with that name.
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMapsByName == null) {
            cacheMapsByName = new ConcurrentHashMap<>();
        }

        if (cacheMap != null) {
            cacheMapsByName.put(filename, cacheMap);
        } else {
            cacheMapsByName.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an empty registry or an unknown name; callers treat null as
     * "not loaded yet".
     */
    public static AudioCacheMap lookupCacheMap(String filename) {

        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0) {

            if (cacheMapsByName != null) {
                cacheMap = cacheMapsByName.get(filename);
            }
        }

        return cacheMap;
    }

    /**
     * Absorbs the loaded map of another cache file into the current one. Example: with currentFile
     * "main", a merge LOADED for "old" adopts the map for "old" and merges the active items into
     * it. It then registers the result as "main", deletes the private file "old", marks "old" not
     * found and drops "old" from the registry. Returns false for an empty name, the current name
     * or an unregistered name.
     */
    private boolean mergeCacheMap(String nextFilename) {

        if (nextFilename == null || nextFilename.length() <= 0 || nextFilename.equals(currentFile)) {
            return false;
        }

        final AudioCacheMap nextCache = AudioCacheService.lookupCacheMap(nextFilename);
        if (nextCache == null) {
            return false;
        }

        nextCache.deleteListener = deleteListener;
        nextCache.statusListener = statusListener;

        // Update existing items
        if (nextCache != cacheMap && cacheMap != null) {
            nextCache.mergeFrom(cacheMap);
        }

        cacheMap = nextCache;

        // The adopted content now lives under the current name, so later saves and lookups for
        // currentFile find it.
        registerCacheMap(currentFile, cacheMap);

        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs in the background, and its result is not used.
        File pendingFile = getFileStreamPath(nextFilename);
        String pendingPath = pendingFile.getAbsolutePath();

        if (pendingFile.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override public final void onResult(boolean success) {
                    // Nop
                }
            });

            deleteTask.execute(pendingPath);
        }

        // The not-found mark is written before the background delete finishes; isMarkedNotFound
        // reports true for this name from then on.
        markNotFound(this, nextFilename);

        if (cacheMapsByName != null) {
            cacheMapsByName.remove(nextFilename);
        }

        return true;
    }

    /**
     * Reads the boolean "notfound_" plus the name from the private "AudioCacheService"
     * preferences. An empty name returns false without reading them, and the callers here pass
     * cache filenames.
     */
    static boolean isMarkedNotFound(Context context, String filePathHash) {

        boolean notFound = false;

        if (filePathHash.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filePathHash, false);
            }
        }

        return notFound;
    }

    /**
     * Ignores a null or empty name; apply updates the in-memory preferences at once and writes
     * them to disk in the background.
     */
    private static void markNotFound(Context context, String filePathHash) {

        if (filePathHash == null || filePathHash.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean("notfound_" + filePathHash, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves under currentFile only when hasUnsavedChanges is true; with currentFile empty,
     * startSaver returns without saving.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {
            saveFile(currentFile);
        }
    }

    /**
     * Tracks FileDownloader broadcasts for items of the current cache
     * and reports them to the clients.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each branch needs a non-empty FROM_URI. A reply is handled when its cache filename
         * matches currentFile, or when the active map tracks the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.AUDIO_CACHE_FILENAME");
            // A missing cache filename makes current false, so such replies depend only on
            // isTracked.
            boolean current = (filename != null && filename.equals(currentFile));

            // Marks the item DOWNLOADING and adds it to pendingDownloads even if another caller
            // started it, then relays the event as this service's own DOWNLOADING broadcast.
            if ("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (current || cacheMap.isTracked(uri)) {
                    String filePath = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    trackDownload(uri);

                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadingIntent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH", filePath);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

                return;
            }

            // Sets the item's flag and DOWNLOADED status, and sends the autoplay intent when one
            // was requested; a cancelled PendingIntent is ignored.
            if ("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (current || cacheMap.isTracked(uri)) {
                    String filePath = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH");

                    cacheMap.setFlag(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException cE) {
                                // Nop
                            }
                        }
                    }

                    // Read before removePendingDownload, because isDownloading is false afterwards
                    // and finishDownload would otherwise be skipped.
                    boolean downloading = current || isDownloading(uri);

                    removePendingDownload(uri);
                    broadcastDownloaded(uri, filePath);

                    if (downloading) {
                        finishDownload();
                    }
                }

                // A download for another cache file goes to AudioCacheUpdater, whether or not the
                // active map handled it above; startUpdater ignores replies with no cache
                // filename.
                if (!current) {

                    // Let AudioCacheUpdater mark the item as downloaded in its own cache
                    String filePath = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH");
                    startUpdater(filename, uri, filePath, intent);
                }

                return;
            }

            // Updates only the shared notification, not the map. For example, 512000 of 1024000
            // bytes to "/x/y.tmp" shows "y.tmp" with a half-filled bar.
            if ("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (current || cacheMap.isTracked(uri)) {

                    long bytesReceived = intent.getLongExtra("com.solvira.arrahman.beserta.artinya.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.solvira.arrahman.beserta.artinya.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.TO_PATH");
                    String displayName = "";

                    if (filePath != null) {
                        displayName = stripDirectory(filePath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)totalBytes, (int)bytesReceived, false)
                            .build();

                    // Reusing the foreground notification's id updates it in place rather than
                    // posting a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // Marks the item CANCELLED and releases the foreground count only when the reply is
            // for the current cache or the URI is pending.
            if ("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (current || cacheMap.isTracked(uri)) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    if (current || isDownloading(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }

                return;
            }

            // Marks the item ERROR, forwards the downloader's message when it is non-empty and
            // otherwise sends the generic error, then releases the count like a cancellation.
            if ("com.solvira.arrahman.beserta.artinya.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FROM_URI");

                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (current || cacheMap.isTracked(uri)) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (current || isDownloading(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }

                return;
            }
        }
    }

    /**
     * Accepts saver replies only for pendingSaveFile. Each outcome clears that guard and starts
     * any load waiting in nextFile, but only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    // Not our message
                    return;
                }

                // Cached file has been updated
                lastSaveTime = System.currentTimeMillis();

                // Broadcast to clients
                Intent savedIntent = new Intent();

                savedIntent.setAction("com.solvira.arrahman.beserta.artinya.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(savedIntent);

                // Cleared after the broadcast, so the next save of the same name is no longer
                // blocked.
                pendingSaveFile = "";

                if (nextFile != null && nextFile.length() > 0) {
                    // Load the cache that was waiting for the save
                    startLoader(nextFile);

                    nextFile = "";
                }

                return;
            }

            // lastSaveTime is left alone, so hasUnsavedChanges stays true and the next
            // saveIfChanged tries again.
            if ("com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    // Not our message
                    return;
                }

                // Broadcast to clients
                broadcastCancelled(filename);

                pendingSaveFile = "";

                if (nextFile != null && nextFile.length() > 0) {
                    // Load the cache that was waiting for the save
                    startLoader(nextFile);

                    nextFile = "";
                }

                return;
            }

            // As with a cancellation, the map still counts as changed, and clients get only the
            // generic error.
            if ("com.solvira.arrahman.beserta.artinya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    // Not our message
                    return;
                }

                // Broadcast to clients
                broadcastError();

                pendingSaveFile = "";

                if (nextFile != null && nextFile.length() > 0) {
                    // Load the cache that was waiting for the save
                    startLoader(nextFile);

                    nextFile = "";
                }

                return;
            }
        }
    }

    /**
     * Handles loader replies. A MERGE_AND_DELETE LOADED reply merges another file into the active
     * map; a plain LOADED reply for currentFile adopts the loaded map. Failure replies clear the
     * loading guard and notify clients.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // Warning: This is called on the main thread
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // The merge path does not need the name to match currentFile or loadingFilename. A
                // successful merge is stamped as a change so it gets saved, and a failed merge
                // broadcasts nothing.
                if (intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.MERGE_AND_DELETE", false)) {

                    if (mergeCacheMap(filename)) {
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast to clients
                        broadcastLoaded(filename);
                    }

                    return;
                }

                // Replies for names other than currentFile are ignored. For the current file,
                // switchCache with merge true adopts the registered map and merges the previous
                // active items into it.
                if (!filename.equals(currentFile)) {
                    // Not our message
                    return;
                }

                // Update existing items
                switchCache(filename, true);

                if (nextFile != null && filename.equals(nextFile)) {
                    nextFile = "";
                }

                // Stamped so the combined map is written by the next saveIfChanged.
                lastChangeTime = System.currentTimeMillis();

                // Broadcast to clients
                broadcastLoaded(filename);

                loadingFilename = "";

                return;
            }

            // A cancelled load clears the guard and tells clients; the active map is left as it
            // was.
            if ("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    // Not our message
                    return;
                }

                // Broadcast to clients
                broadcastCancelled(filename);

                loadingFilename = "";

                return;
            }

            if ("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");

                // For a merge source that does not exist, the name is marked not found and nothing
                // is broadcast; markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);

                    return;
                }

                if (filename == null || !filename.equals(loadingFilename)) {
                    // Not our message
                    return;
                }

                // Broadcast to clients
                broadcastError();

                loadingFilename = "";

                return;
            }

            // Errors from merge loads are dropped; other errors for the loading name clear the
            // guard and send the generic error.
            if ("com.solvira.arrahman.beserta.artinya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.FILENAME");

                if (intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.MERGE_AND_DELETE", false)) {
                    // Intentional Nop
                    return;
                }

                if (filename == null || !filename.equals(loadingFilename)) {
                    // Not our message
                    return;
                }

                // Broadcast to clients
                broadcastError();

                loadingFilename = "";

                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file. A
     * reply frees the foreground count only when its key is still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.PATH");

                // Same autoplay handling as the DOWNLOADED branch of FileDownloaderReceiver.
                if (intent.getBooleanExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.solvira.arrahman.beserta.artinya.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException cE) {
                            // Nop
                        }
                    }
                }

                // Clients always get DOWNLOADED, but only a pending key is removed and releases
                // the foreground count.
                if (isDownloading(key)) {
                    removePendingDownload(key);

                    broadcastDownloaded(key, path);

                    finishDownload();
                } else {
                    broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.KEY");

                // A cancelled update sends no broadcast and only releases a pending key.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removePendingDownload(key);

                    finishDownload();
                }

                return;
            }

            if ("com.solvira.arrahman.beserta.artinya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.solvira.arrahman.beserta.artinya.extra.KEY");
                // A failed update is handled like a cancellation and sends no broadcast.
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    removePendingDownload(key);

                    finishDownload();
                }

                return;
            }
        }
    }
}
