package com.solvevik.KimLoaiza;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheBinding {

  /**
   * Told of each state change of a cached item.
   */
  interface Listener {
    void onStatusChanged(String key, CacheItem.CacheState newState);
  }

  boolean deleteFile(String fromUri);

  boolean isDownloaded(String key);

  boolean isCached(String key);

  String getPath(String key);

  CacheItem getItem(String key);

  void setProgress(String key, int value);

  void setStatus(String key, CacheItem.CacheState status);

  void setPersistent(String key, boolean value);

  boolean queueDownload(String fromUri);

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
