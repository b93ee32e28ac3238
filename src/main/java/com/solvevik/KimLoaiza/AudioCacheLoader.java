/*
 * Loads a saved audio cache on the IntentService worker thread, which handles one intent at a
 * time, and reports the outcome as a local broadcast whose action ends in the result word.
 * onDestroy sets cancelled, which is checked only once the file is read, so a late load is dropped
 * instead of registered.
 */
package com.solvevik.KimLoaiza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache saved under FILENAME, registers it with AudioCacheService.registerMap and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
    String result;
    // A missing or empty name fails without reading; the answer then carries that name as given.
    if (filename == null || filename.length() == 0) {
      result = "ERROR";
    }
    else {
      try {
        AudioCacheMap map = AudioCacheMap.load(this, filename);
        if (cancelled) {
          result = "CANCELLED";
        }
        else {
          AudioCacheService.registerMap(filename, map);
          result = "LOADED";
        }
      } catch (FileNotFoundException e) {
        result = "FILE_NOT_FOUND";
      } catch (IOException | IllegalArgumentException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }

    Intent i = new Intent("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast." + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FILENAME", filename);
    i.putExtra("com.solvevik.KimLoaiza.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
