/*
 * Updates a named audio cache on the IntentService worker thread, after entering the foreground
 * through AudioCacheSaver.startForeground. The map registered under the name is changed in place
 * when there is one; otherwise the saved file is read, or a new empty map is made when no file
 * exists. The result is written back with save and reported as a local broadcast whose action ends
 * in the result word.
 */
package com.solvevik.KimLoaiza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache other than the current one (SET_DOWNLOADED): the
 * cache named by AUDIO_CACHE_FILENAME gets KEY as downloaded at PATH and is saved. Answers SAVED
 * with KEY, PATH and the extras it was given, or CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.startForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped without a broadcast.
    if (!"com.solvevik.KimLoaiza.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;

    String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.solvevik.KimLoaiza.extra.KEY");
    String path = intent.getStringExtra("com.solvevik.KimLoaiza.extra.PATH");
    String result = "ERROR";
    // PATH may be empty, but the filename and key must be non-empty; otherwise the answer is
    // ERROR.
    if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
      try {
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
          try {
            map = AudioCacheMap.load(this, filename);
          } catch (FileNotFoundException e) {
            map = new AudioCacheMap(null);
          }
        }
        if (cancelled) {
          result = "CANCELLED";
        }
        else {
          // setPath deletes the key's old file when it differs and exists; setState also tells the
          // map's status listener.
          map.setPath(key, path);
          map.setPersistent(key, true);
          map.setState(key, CacheItem.CacheState.DOWNLOADED);
          map.save(this, filename);
          result = "SAVED";
        }
      } catch (IOException | IllegalArgumentException e) {
        e.printStackTrace();
      }
    }

    Intent i = new Intent("com.solvevik.KimLoaiza.AudioCacheUpdater.broadcast." + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, then puts KEY and PATH again so they hold the values read
    // above.
    i.putExtras(intent);
    i.putExtra("com.solvevik.KimLoaiza.extra.KEY", key);
    i.putExtra("com.solvevik.KimLoaiza.extra.PATH", path);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
