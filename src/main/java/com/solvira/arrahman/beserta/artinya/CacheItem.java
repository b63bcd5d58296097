/*
 * Holds the mutable state of one cached audio file; AudioCacheMap hands out copies, so an item a
 * caller holds does not change under it.
 */
package com.solvira.arrahman.beserta.artinya;

//
//  One audio file of the cache map
//

public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";

    // true when the file is downloaded into the cache
    public boolean flag;

    public int size;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    /**
     * The item of an unknown uri: no path, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy; every field is a primitive, string or enum value, so the copy shares
     * nothing mutable with the original.
     */
    CacheItem copy() {

        CacheItem item = new CacheItem();

        item.filePath = filePath;
        item.flag = flag;
        item.size = size;
        item.progress = progress;
        item.status = status;

        return item;
    }
}
