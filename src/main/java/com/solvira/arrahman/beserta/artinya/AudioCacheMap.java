/*
 * Keeps the state of each cached audio file in an insertion-ordered map bounded by a capacity, and
 * persists it in a DataOutputStream form that load reads back. The setters create missing entries
 * through entry, so any write to an unknown uri adds it. Once the map is full, adding an entry
 * drops the oldest one and deletes its file on a FileDeleteTask, reporting through the
 * DeleteListener. Item reads and writes lock on the map, and status listeners are called after
 * that lock is released. mergeFrom copies under the other map's lock, then inserts under this
 * one's.
 */
package com.solvira.arrahman.beserta.artinya;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

//
//  The audio files of one cache file, keyed by uri, oldest first
//

public class AudioCacheMap {

    /**
     * With capacity 0, any entry put into this map is dropped again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    /**
     * Called with every status change made by setStatus and setProgress; may be null.
     */
    StatusListener statusListener;
    /**
     * Told the outcome of each file deleted when an entry is dropped for size; may be null. It is
     * read again when the delete ends, not when the delete starts.
     */
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {

        this.deleteListener = deleteListener;

        // An entry past the capacity drops the oldest one and deletes its file
        items = new LinkedHashMap<String, CacheItem>() {
            // Runs after every put. Order is by insertion only, since the map is not
            // access-ordered, so updating an existing entry never makes it newer. Example with
            // capacity 2: putting a, then b, then c makes size 3, so a is removed and its file
            // deleted.
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

                if (size() <= capacity) {
                    return false;
                }

                // Runs inside the caller's lock; only the delete itself is moved to a background
                // task.
                deleteFile(eldest.getKey(), eldest.getValue().filePath);

                return true;
            }
        };
    }

    private void deleteFile(final String uri, final String filePath) {

        // An empty path or a missing file has nothing to delete, so no result is reported either.
        if (filePath == null || filePath.length() <= 0 || !new File(filePath).exists()) {
            return;
        }

        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override public final void onResult(boolean success) {
                // Read when the delete ends, since the service detaches it in onDestroy
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, filePath, success);
                }
            }
        }).execute(filePath);
    }

    // The caller holds the lock
    private CacheItem entry(String uri) {

        // Creates and inserts a default item for an unknown uri. That insert can drop the oldest
        // entry when the map is full.
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheStatus status) {

        // Copied to a local so that a listener cleared between the check and the call is not
        // called through null.
        StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public final synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Only a tracked item whose flag is set counts as cached.
     */
    public final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag;
    }

    /**
     * Returns a copy, or CacheItem.empty() for an unknown uri.
     */
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gives an empty string, so callers never get null.
        return item != null ? item.filePath : "";
    }

    /**
     * Not synchronized itself; the path is read under the lock inside getFilePath.
     */
    public final String getFileName(String uri) {
        return AudioCacheService.stripDirectory(getFilePath(uri));
    }

    /**
     * The lock is released before the listener runs, so the listener never runs while holding this
     * map's lock.
     */
    public final void setStatus(String uri, CacheItem.CacheStatus status) {

        synchronized (this) {
            entry(uri).status = status;
        }

        statusChanged(uri, status);
    }

    public final void setProgress(String uri, int progress, CacheItem.CacheStatus status) {

        synchronized (this) {
            CacheItem item = entry(uri);
            item.progress = progress;
            item.status = status;
        }

        statusChanged(uri, status);
    }

    public final synchronized void setFlag(String uri, boolean flag) {
        entry(uri).flag = flag;
    }

    public final synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    public final synchronized void setFilePath(String uri, String filePath) {
        entry(uri).filePath = filePath;
    }

    /**
     * The folder the audio files go in, on external storage, the same for every map.
     */
    public final String getDirectory() {
        // Does not depend on this map's entries; every call builds the path again from the
        // external storage root.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory that no file uses yet, with the extension of the uri's file name.
     */
    public final String getTempPath(String uri) {

        // Example: for a uri whose path ends in /a/song.mp3, the name is song.mp3 and the
        // extension is .mp3, giving getDirectory()/<random UUID>.mp3. A name without a dot gets no
        // extension.
        String name = AudioCacheService.stripDirectory(Uri.parse(uri).getPath());
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";

        File file;
        // Draws new random names until one is not already on disk.
        do {
            file = new File(getDirectory(), UUID.randomUUID() + extension);
        } while (file.exists());

        return file.getAbsolutePath();
    }

    /**
     * Copies each entry of other into this map, replacing the entry of the same uri.
     */
    public final void mergeFrom(AudioCacheMap other) {

        // The copies are taken under the other map's lock alone, so the two locks are never held
        // at once, and later changes to other do not reach this map.
        Map<String, CacheItem> copies = new LinkedHashMap<>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }

        synchronized (this) {
            // putAll keeps the other map's order. A uri new to this map goes last, while one
            // already present keeps its place but takes the copy. Any overflow drops this map's
            // oldest entries.
            items.putAll(copies);
        }
    }

    // Saved form: the entry count, then each entry's uri, path, flag, size, progress and status
    public final synchronized void save(OutputStream stream) throws IOException {

        // The stream is buffered, so the flush at the end is what pushes the bytes out. The stream
        // itself is left open for the caller to close.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));

        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();

            out.writeUTF(entry.getKey());
            // writeUTF needs a non-null string; filePath starts as an empty string.
            out.writeUTF(item.filePath);
            out.writeBoolean(item.flag);
            out.writeInt(item.size);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }

        out.flush();
    }

    /**
     * Adds the saved entries in saved order, replacing entries with the same uri. A stream cut
     * short throws EOFException and leaves the entries read so far in place.
     */
    public final synchronized void load(InputStream stream) throws IOException {

        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));

        int count = in.readInt();

        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();

            item.filePath = in.readUTF();
            item.flag = in.readBoolean();
            item.size = in.readInt();
            item.progress = in.readInt();
            // An unknown status name makes valueOf throw IllegalArgumentException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());

            items.put(uri, item);
        }
    }
}
