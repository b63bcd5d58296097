/*
 * The operations a bound client uses to fetch, delete and inspect cached audio files and to set an
 * item's progress, flag, size and status. Every method is keyed by the uri the file comes from,
 * except downloadFile and getCacheDirectory.
 */
package com.solvira.arrahman.beserta.artinya;

import android.app.PendingIntent;

//
//  What a bound client calls on AudioCacheService (LocalBinder hands out the service)
//

public interface AudioCacheController {

    boolean downloadFile(String filePath);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String uri);

    void setItemProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean flag);

    void setItemSize(String uri, int size);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);
}
