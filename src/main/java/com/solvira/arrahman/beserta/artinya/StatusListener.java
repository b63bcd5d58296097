/*
 * Receives an uri's new status each time AudioCacheMap.setStatus or setProgress runs.
 */
package com.solvira.arrahman.beserta.artinya;

public interface StatusListener {

    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
