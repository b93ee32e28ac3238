/*
 * Saves a registered audio cache as a foreground service. onStartCommand enters the foreground
 * before handing the intent to the IntentService worker, which writes the map through
 * AudioCacheMap.save and reports the outcome as a local broadcast whose action ends in the result
 * word. AudioCacheUpdater calls the same startForeground, so both use one notification id and one
 * channel.
 */
package com.solvevik.KimLoaiza;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Runs in the foreground and writes the audio cache registered under FILENAME to the app's files,
 * answering SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Both services that call startForeground post their notification under this one id.
   */
  private static final int NOTIFICATION_ID = 2;

  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * A service started with startForegroundService must enter the foreground at once.
   */
  static void startForeground(Service service) {
    service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setOnlyAlertOnce(true)
        .build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.findMap(filename);
    // ERROR stays the answer when findMap finds no map for the name or when save throws.
    String result = "ERROR";
    if (map != null) {
      try {
        // Checked once, before the write; a destroy that comes during save does not stop it.
        if (cancelled) {
          result = "CANCELLED";
        }
        else {
          map.save(this, filename);
          result = "SAVED";
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    Intent i = new Intent("com.solvevik.KimLoaiza.AudioCacheSaver.broadcast." + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
