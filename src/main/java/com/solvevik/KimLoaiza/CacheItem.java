package com.solvevik.KimLoaiza;

/**
 * One entry of an audio cache: where its file is, its state, its download progress and whether
 * its file is kept.
 */
public class CacheItem {

  public enum CacheState {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String path = "";
  public CacheState state = CacheState.READY;
  public int progress;
  public boolean persistent;

  /**
   * @return a new item with no file, READY
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
