/*
 * Manages a set of audio cache maps and one selected map, through which every lookup, status
 * change and download of this service goes. Loading, saving, downloading and updating run in
 * helper services started by intent, and their results return as local broadcasts to four inner
 * receivers, which update the selected map and re-broadcast under this service's own actions.
 * Downloads hold the service in the foreground: activeDownloads counts them and pendingDownloads
 * holds their URIs, and when the count reaches zero the map is saved if it changed and the
 * foreground notification is removed. The loadingFilename and savingFilename fields stop a second
 * load or save of the same file from starting while one runs, and queuedFilename is loaded once a
 * save ends. Change tracking compares lastChangeTime, stamped by the status listener, with
 * lastSaveTime, set when a save completes.
 */
package com.solvevik.KimLoaiza;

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

/**
 * Implements CacheBinding by delegating each call to currentMap, returning a fallback value
 * (false, "" or an empty item) while currentMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheBinding {
  private static final String TAG = "AudioCacheService";

  /**
   * Static, so the registry outlives any one service instance; registerMap creates it on first
   * use, and until then findMap returns null.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null; // The registered cache maps, keyed by cache file name.

  String currentFilename = "";        // This is the file name of the currently selected cache.
  private String loadingFilename;     // The file name of the cache currently being loaded.
  private String savingFilename;      // The file name of the AudioCacheMap currently being saved.
  private String queuedFilename = "";             // The file name of a map to be loaded when the current one is saved.
  private long lastChangeTime;                    // A timestamp of the latest change in the current map.
  private long lastSaveTime;                      // When the current map was last saved.
  private long saveStartTime;                     // When the save now running was started.
  private Set<String> pendingDownloads;           // The file downloads this service is waiting for.
  private int activeDownloads;                    // A count of concurrent downloads.
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  LocalBroadcastManager localBroadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Given to each map this service creates or selects, so deletions the map performs itself report
   * back as a DELETED broadcast, or as an error broadcast whose message is the
   * unable_to_delete_file string formatted with the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleteResult(String key, String path, boolean result) {
      if (result)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };
  AudioCacheMap currentMap = new AudioCacheMap(deleteListener); // The currently selected cache map; all cache lookups and changes go through it.
  /**
   * Attached to the selected map. Each state change stamps lastChangeTime, which needsSave
   * compares with lastSaveTime, then goes out as a STATUS_CHANGE broadcast and to the listener
   * field when that is not null.
   */
  private CacheBinding.Listener statusListener = new CacheBinding.Listener() {

    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState newState) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChanged(key, newState);
      if (listener != null)
        listener.onStatusChanged(key, newState);
    }

  };
  private CacheBinding.Listener listener;


  /**
   * Reads the flag that markNotFound writes into the preferences file named after TAG, under
   * "notfound_" plus the key. An empty key returns false without a lookup; the key must not be
   * null.
   */
  static boolean isNotFound(Context context, String key) {

    if (key.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);
      if (sp != null)
        return sp.getBoolean("notfound_"+key, false);
    }

    return false;
  }

  /**
   * Sets the "notfound_" flag for a key; apply writes it asynchronously. Null or empty keys are
   * ignored, and nothing in this class clears the flag again.
   */
  private static void markNotFound(Context context, String key) {

    if (key != null && key.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor.apply();
        }
      }
    }

  }

  /**
   * A null map removes the entry instead, as ConcurrentHashMap takes no null values; registering a
   * second map under the same path replaces the first. A null or empty path does nothing.
   */
  public static void registerMap(String path, AudioCacheMap cache) {

    if (path != null && path.length() > 0) {

      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();

      if (cache != null)
        cacheMaps.put(path, cache);
      else
        cacheMaps.remove(path);

    }

  }

  /**
   * Returns null for a null or empty path, before any map has been registered, or when nothing is
   * registered under that name.
   */
  public static AudioCacheMap findMap(String path) {
    if (path != null && path.length() > 0 && cacheMaps != null)
      return cacheMaps.get(path);
    return null;
  }


  /**
   * True only for URIs added by addPending and not yet removed by a DOWNLOADED, CANCELLED or ERROR
   * result.
   */
  final boolean isPending(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * Gets the downloading notification builder, which is the template for the notification that is
   * shown to the user when a download is in progress.
   * @return The notification builder used to create the notification.
   */
  private NotificationCompat.Builder getNotificationBuilder() {

    // Built once and reused: download resets the content text to "" and PROGRESS sets the file
    // name and bar on the same builder. The channel id "audio_cache" is the one
    // getNotificationManager creates.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")    // disable ticker
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);  // disable timestamp
    }

    return notificationBuilder;
  }

  /**
   * Adds a download to the set of downloads we are waiting for.
   *
   * @param fromUri A download URI we are waiting for.
   */
  private void addPending(String fromUri) {

    // The set is kept null whenever it is empty, because each receiver sets it to null after
    // removing the last URI, so it is created here on demand.
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();

    pendingDownloads.add(fromUri);
  }

  /**
   * Sent with an empty FILE extra, so a receiver of this ERROR broadcast cannot tie it to a key or
   * file.
   */
  final void broadcastError() {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FILE", "");
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * The path argument is sent as the ERROR_MESSAGE extra; callers pass the message text there and
   * the key as FILE.
   */
  final void broadcastErrorMessage(String key, String path) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.ERROR_MESSAGE", path);
    i.putExtra("com.solvevik.KimLoaiza.extra.FILE", key);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDeleted(String key, String path) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", key);
    i.putExtra("com.solvevik.KimLoaiza.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Sent both for downloads that belong to the selected cache and for those finished through the
   * updater.
   */
  final void broadcastDownloaded(String fromUri, String filename) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
    i.putExtra("com.solvevik.KimLoaiza.extra.TO_PATH", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  void broadcastDownloading(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.DOWNLOADING");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
    i.putExtra("com.solvevik.KimLoaiza.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * The state travels as its enum name, so a receiver can turn it back with CacheState.valueOf.
   */
  void broadcastStatusChanged(String key, CacheItem.CacheState status) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.STATUS_CHANGE");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.STATUS", status.name());
    i.putExtra("com.solvevik.KimLoaiza.extra.FILE", key);
    localBroadcastManager.sendBroadcast(i);
  }

  void broadcastSaved(String filename) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastCancelled(String filename) {
    Intent i = new Intent();
    i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.solvevik.KimLoaiza.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Saves the selected map under the given name; saveMap also registers the map under that name.
   */
  final void saveCache(String filename) {
    saveMap(filename, currentMap);
  }

  /**
   * Saves the current map only if it changed since the last SAVED result.
   */
  private void saveIfNeeded() {
    // Called when the last active download ends and from onDestroy; when nothing changed since the
    // last save it starts none.
    if (needsSave()) {
      saveMap(currentFilename, currentMap);
    }
  }

  /**
   * Does nothing for an empty name or for the file already being loaded; loadingFilename is
   * cleared by the loader receiver once a result arrives. A queued name that is started here is
   * taken off the queue, so a later save result does not load it a second time.
   */
  final void startLoading(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.solvevik.KimLoaiza.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(queuedFilename))
        queuedFilename = "";
    }
  }

  /**
   * With no registered map, an empty map is created, registered under the name and selected, and a
   * load is started; the loaded data arrives later through LOADED. With a registered map, both
   * listeners move onto it and, when assignMap is set, the entries of the map selected so far are
   * merged into it. Example: START for "a" with nothing registered gives an empty placeholder map
   * and a load; when LOADED for "a" arrives, selectFile("a", true) runs, and if a different map is
   * registered under "a" by then, the placeholder's entries are merged into it.
   */
  final void selectFile(String filename, boolean assignMap) {
    AudioCacheMap map = findMap(filename);

    if (map == null) {
      currentMap = new AudioCacheMap(deleteListener);
      currentMap.statusListener = statusListener;
      registerMap(filename, currentMap);
      startLoading(filename);
    }
    else {
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      if (assignMap && currentMap != null && map != currentMap)
        map.mergeFrom(currentMap);
      currentMap = map;
    }

    currentFilename = filename;
  }

  /**
   * Example: a save starts at 1000, a status changes at 1200 and SAVED arrives at 1500;
   * lastSaveTime becomes 1000, which is below 1200, so the change made during the save is still
   * saved later.
   */
  private boolean needsSave() {
    return lastChangeTime > lastSaveTime;
  }


  /**
   * On Android O and later, the "audio_cache" channel used by the builder is created first: low
   * importance, hidden on the lock screen, with no badge, lights or vibration. The manager is
   * cached, so this runs once per instance.
   */
  private NotificationManager getNotificationManager() {
    if (notificationManager == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = getString(R.string.audio_manager_notification_channel);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);

        manager.createNotificationChannel(channel);

        notificationManager = manager;
      }
      else
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    return notificationManager;
  }

  /**
   * The map is registered under the file name before the saver starts, because the intent carries
   * only the name. A second save of the name already being saved is skipped. Starting a save of
   * another name replaces savingFilename, and the saver receiver then ignores results for the
   * earlier name. saveStartTime becomes lastSaveTime when SAVED arrives.
   */
  private void saveMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      intent.putExtra("com.solvevik.KimLoaiza.extra.FILENAME", filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Needs connectivity and a cached entry for the URI, or returns false. When the file exists it
   * is deleted asynchronously, and true means only that the deletion started; the outcome comes
   * later as a DELETED or error broadcast. When no file exists at the path, the entry is reset at
   * once without a broadcast. Any cached entry returns true, even one with an empty path.
   */
  @Override
  public final boolean deleteFile(String fromUri) {
    if (currentMap != null && fromUri != null && fromUri.length() > 0 && Connectivity.isConnected() && currentMap.contains(fromUri)) {
      final String path = currentMap.getPath(fromUri);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
            @Override
            public final void onDeleted(boolean result) {
              if (result) {
                // On success the entry is no longer persistent and returns to READY; the status
                // listener stamps and broadcasts that change.
                currentMap.setPersistent(fromUri, false);
                currentMap.setState(fromUri, CacheItem.CacheState.READY);
                broadcastDeleted(fromUri, path);
              }
              else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
          });

          task.execute(path);

          return true;
        }
        else {
          currentMap.setPersistent(fromUri, false);
          currentMap.setState(fromUri, CacheItem.CacheState.READY);
        }
      }

        return true;
    }

    return false;
  }

  @Override
  public final boolean isDownloaded(String key) {
    if (currentMap != null)
      return currentMap.isDownloaded(key);
    return false;
  }

  @Override
  public final boolean isCached(String key) {
    if (currentMap != null)
      return currentMap.contains(key);
    return false;
  }

  @Override
  public final String getPath(String key) {
    if (currentMap != null)
      return currentMap.getPath(key);
    return "";
  }

  @Override
  public final CacheItem getItem(String key) {
    if (currentMap != null)
      return currentMap.getItem(key);
    // Returns an empty item rather than null once currentMap has been cleared.
    return CacheItem.empty();
  }

  @Override
  public final void setProgress(String key, int value) {
    if (currentMap != null)
      currentMap.setProgress(key, value);
  }

  @Override
  public final void setStatus(String key, CacheItem.CacheState status) {
    if (currentMap != null)
      currentMap.setState(key, status);
  }

  @Override
  public final void setPersistent(String key, boolean value) {
    if (currentMap != null)
      currentMap.setPersistent(key, value);
  }

  /**
   * A plain download with no overwrite and no autoplay.
   */
  @Override
  public final boolean queueDownload(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * A URI already pending returns true without starting a second download. Otherwise the service
   * enters the foreground before any checks, and activeDownloads counts this call; a call that
   * starts no download gives its count back at once. The download always goes to a new generated
   * file name. The overwrite flag only decides whether an existing cached file short-circuits the
   * call.
   */
  @Override
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

    // A repeated request for a pending URI adds nothing to activeDownloads, so the count still
    // matches the downloads that will report back.
    if (isPending(fromUri))
      return true;

    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();

    // The count is raised before any checks so that it pairs with this startForeground; every path
    // that starts no download lowers it again.
    activeDownloads++;
    // The PROGRESS handler uses the same notification id, so its updates replace this notification
    // instead of adding a second one.
    startForeground(R.id.audio_download_notification, notification);

    if (currentMap != null && fromUri != null && fromUri.length() > 0) {

      // The shortcut is taken only when the file at the stored path still exists; a missing file
      // falls through and is downloaded again.
      if (!overwrite && currentMap.contains(fromUri)) {
        String path = currentMap.getPath(fromUri);
        if (new File(path).exists()) {
          currentMap.setState(fromUri, CacheItem.CacheState.READY);
          Intent i = new Intent();
          i.setAction("com.solvevik.KimLoaiza.AudioCache.broadcast.ALREADY_IN_CACHE");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
          i.putExtra("com.solvevik.KimLoaiza.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(i);
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
          }
          return true;
        }
      }

      // When offline, nothing is queued and the method falls through to release the count and
      // return false.
      if (Connectivity.isConnected())  {
        // Mark the item as queued for download.
        currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Generate the file name the download is saved to.
        new File(currentMap.getDirectory()).mkdirs();
        String randomPath = currentMap.generateFileName(fromUri);
        // Any earlier path is replaced here, and getPath below reads the new path back for
        // TO_PATH.
        currentMap.setPath(fromUri, randomPath);
        // Start the download.
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
        i.putExtra("com.solvevik.KimLoaiza.extra.TO_PATH", currentMap.getPath(fromUri));
        i.putExtra("com.solvevik.KimLoaiza.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY", autoplay);
        // The receiver compares this name with currentFilename when the result arrives, to tell
        // whether the download belongs to the cache still selected.
        i.putExtra("com.solvevik.KimLoaiza.extra.AUDIO_CACHE_FILENAME", currentFilename);
        i.putExtra("com.solvevik.KimLoaiza.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          i.putExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY_INTENT", autoplayIntent);
        i.putExtra("com.solvevik.KimLoaiza.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        i.putStringArrayListExtra("com.solvevik.KimLoaiza.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(i);
        // The receiver adds the URI again on DOWNLOADING, so a download it tracks is pending even
        // when it was not started here.
        addPending(fromUri);
        return true;
      }
    }

    // Reached with a null map, an empty URI or no connection; the count raised above is given
    // back, and the foreground is left when none remain.
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      stopForeground(true);
    }
    return false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Returning true asks the platform to call onRebind, instead of onBind, when clients bind again
   * later.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Sets up the broadcast manager, the notification channel and the status listener on the
   * selected map, then registers each receiver once. The saving and loading guards are reset to ""
   * so the first save or load is not taken for a duplicate.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = getNotificationManager();

    // EMPTY_MAP is replaced by a new map because the status listener is assigned to the selected
    // map on the next line.
    if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
      currentMap = new AudioCacheMap(deleteListener);

    currentMap.statusListener = statusListener;

    // Downloader receiver start
    if (downloaderReceiver == null) {
      IntentFilter i = new IntentFilter("com.solvevik.KimLoaiza.FileDownloader.broadcast.DOWNLOADED");
      i.addAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.DOWNLOADING");
      i.addAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.PROGRESS");
      i.addAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.CANCELLED");
      i.addAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, i);
    }
    // Downloader receiver end

    // Saver receiver start
    if (saverReceiver == null) {
      IntentFilter i = new IntentFilter("com.solvevik.KimLoaiza.AudioCacheSaver.broadcast.SAVED");
      i.addAction("com.solvevik.KimLoaiza.AudioCacheSaver.broadcast.CANCELLED");
      i.addAction("com.solvevik.KimLoaiza.AudioCacheSaver.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, i);
      savingFilename = "";
    }
    // Saver receiver end

    // Loader receiver start
    if (loaderReceiver == null) {
      IntentFilter i = new IntentFilter("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.LOADED");
      i.addAction("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      i.addAction("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.CANCELLED");
      i.addAction("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, i);
      loadingFilename = "";
    }
    // Loader receiver end

    // Updater receiver start
    if (updaterReceiver == null) {
      IntentFilter i = new IntentFilter("com.solvevik.KimLoaiza.AudioCacheUpdater.broadcast.SAVED");
      i.addAction("com.solvevik.KimLoaiza.AudioCacheUpdater.broadcast.CANCELLED");
      i.addAction("com.solvevik.KimLoaiza.AudioCacheUpdater.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, i);
    }
    // Updater receiver end
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Downloader receiver start
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    // Downloader receiver end

    // Saver receiver start
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    // Saver receiver end

    // Loader receiver start
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    // Loader receiver end

    // Updater receiver start
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Updater receiver end

    saveIfNeeded();

    if (currentMap != null) {
      currentMap.statusListener = null;
      currentMap.deleteListener = null;
    }
    currentMap = null;

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action.equals("com.solvevik.KimLoaiza.AudioCache.action.START")) {
      // START selects the file without merging the previously selected map into it.
      String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
      if (filename != null && filename.length() > 0)
        selectFile(filename, false);
    }
    else if (action.equals("com.solvevik.KimLoaiza.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
      // An empty or missing file name falls back to the selected file; when both are empty,
      // saveMap ignores the request.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;

      // Without ONLY_IF_CHANGED every request saves; with it, a save runs only when needsSave
      // reports changes.
      if (!intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.ONLY_IF_CHANGED", false) || needsSave() )
        saveCache(filename);
    }
    else if (action.equals("com.solvevik.KimLoaiza.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
      // The same fallback to the selected file applies; startLoading ignores a name that is still
      // empty.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length()>0)
        filename = currentFilename;
      startLoading(filename);
    }
    else if (action.equals("com.solvevik.KimLoaiza.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.solvevik.KimLoaiza.AudioCache.action.DOWNLOAD")) {
      // Gives the download result no answer; the outcome reaches listeners only through
      // broadcasts.
      download(intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI"), intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.OVERWRITE", false), intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY", false), intent.getParcelableExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.solvevik.KimLoaiza.AudioCache.action.DELETE")) {
      deleteFile(intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI"));
    }


    return START_NOT_STICKY;
  }

  /**
   * Handles downloader results. Each one is accepted when its cache name is the selected one, or
   * when the selected map already reports the URI as downloaded; anything else is ignored except a
   * finished download for another cache.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.AUDIO_CACHE_FILENAME");

      // Compared at result time, so a download whose cache was deselected while it ran counts as
      // foreign.
      boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

      if ("com.solvevik.KimLoaiza.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI");

        // Marks the item as downloading and makes it pending, which covers downloads this service
        // did not start itself.
        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri))) {
          String toPath = intent.getStringExtra("com.solvevik.KimLoaiza.extra.TO_PATH");
          currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }

      if ("com.solvevik.KimLoaiza.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          boolean finished = false;

          // The item becomes persistent and DOWNLOADED, and an autoplay PendingIntent is sent when
          // requested; a cancelled PendingIntent is ignored.
          if (isCurrentCache || currentMap.isDownloaded(fromUri)) {
            String toPath = intent.getStringExtra("com.solvevik.KimLoaiza.extra.TO_PATH");
            currentMap.setPersistent(fromUri, true);
            currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            if (intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY", false)) {
              PendingIntent pi = intent.getParcelableExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY_INTENT");
              if (pi != null) {
                try {
                  pi.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // Only downloads for the selected cache or pending URIs lower the count, keeping it
            // matched with the increments made in download.
            if (isCurrentCache || isPending(fromUri)) {
              finished = true;
            }

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            if (finished) {
              // One download less; leave the foreground when none is left.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                // The map is saved before leaving the foreground, so the state of the last
                // download is written out.
                saveIfNeeded();
                stopForeground(true);
              }
            }

          }

          // The file belongs to another cache: hand it to the updater.
          if (!isCurrentCache) {
            String toPath = intent.getStringExtra("com.solvevik.KimLoaiza.extra.TO_PATH");

            if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

              // The updater receives every downloader extra plus the cache file name, key and
              // path; its SAVED, CANCELLED and ERROR results come back through
              // AudioCacheUpdaterReceiver. A URI that the selected map also reports as downloaded
              // goes through both branches.
              Intent i = new Intent("com.solvevik.KimLoaiza.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              i.putExtras(intent.getExtras());
              i.putExtra("com.solvevik.KimLoaiza.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              i.putExtra("com.solvevik.KimLoaiza.extra.KEY", fromUri);
              i.putExtra("com.solvevik.KimLoaiza.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }

          }

        }

        return;
      }

      if ("com.solvevik.KimLoaiza.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri))) {
          long completedBytes = intent.getLongExtra("com.solvevik.KimLoaiza.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.solvevik.KimLoaiza.extra.TOTAL_BYTES", 0);
          int maxProgress = (int) totalBytes;
          int currentProgress = (int) completedBytes;

          // The notification title is the last path segment after '/', or after '\\' when no '/'
          // is present; for example "/data/audio/ab12.mp3" gives "ab12.mp3", and a name with
          // neither separator is used whole.
          String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.TO_PATH");
          String title = "";
          if (filename != null) {
            int n = filename.lastIndexOf('/');
            if (n < 0)
              n = filename.lastIndexOf('\\');
            if (n >= 0)
              title = filename.substring(n+1);
            else
              title = filename;
          }

          Notification notification = getNotificationBuilder()
              .setContentText(title)
              .setProgress(maxProgress, currentProgress, false)
              .build();

          // Posted under the foreground notification id, so the foreground notification is updated
          // in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }

        return;
      }

      if ("com.solvevik.KimLoaiza.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri))) {
          // The item is marked CANCELLED; only downloads for the selected cache or pending URIs
          // release their count.
          currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
          if (isCurrentCache || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfNeeded();
              stopForeground(true);
            }
          }
        }

        return;
      }

      if ("com.solvevik.KimLoaiza.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri))) {
          // The item is marked ERROR; a non-empty message goes out with the key, otherwise a
          // generic error without a file is broadcast.
          currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.solvevik.KimLoaiza.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0)
            broadcastErrorMessage(fromUri, errorMessage);
          else
            broadcastError();

          if (isCurrentCache || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfNeeded();
              stopForeground(true);
            }
          }
        }
      }

    }

  }

  /**
   * Results for any name other than savingFilename are ignored. Each matching result, whether
   * saved, cancelled or failed, clears the guard and starts a queued load, if one is waiting.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solvevik.KimLoaiza.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // The time the save started, so a status change made while it ran still needs a save.
          lastSaveTime = saveStartTime;
          broadcastSaved(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.solvevik.KimLoaiza.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.solvevik.KimLoaiza.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * LOADED either merges a map into the selected one, when MERGE_AND_DELETE is set, or completes a
   * load of the selected file; FILE_NOT_FOUND and ERROR with the merge flag broadcast no error.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
        if (filename != null && filename.length() > 0) {

          if (intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.MERGE_AND_DELETE", false)) {
            // On success, lastChangeTime is stamped so the merged entries are saved later; this
            // path returns without touching loadingFilename.
            if (setCurrentCache(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              return;
            }
          }
          else if (filename.equals(currentFilename)) {
            // Only a LOADED for the file still selected is applied; assignMap is true, so the
            // entries gathered while loading are merged into the loaded map.
            selectFile(filename, true);

            if (filename.equals(queuedFilename))
              queuedFilename = "";

            // Stamped after the merge so needsSave reports the merged state as unsaved.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }

        }
      }
      else if ("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

        String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");

        if (intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.MERGE_AND_DELETE", false)) {
          // The map to merge does not exist; remember that it was not found.
          markNotFound(AudioCacheService.this, filename);
          return;
        }

        // A missing file is reported only for the load this service is waiting for.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("com.solvevik.KimLoaiza.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FILENAME");

        if (intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.MERGE_AND_DELETE", false)) {
        }
        else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }

    }

    /**
     * Returns false for an empty name, the selected name, or a name with no registered map.
     * Otherwise the selected map is merged into the loaded one, which becomes currentMap and is
     * registered under currentFilename, left unchanged. The source file is then deleted from app
     * storage without checking the result, the name is marked not found, and its registry entry is
     * removed.
     */
    private boolean setCurrentCache(String filename) {

      if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
        AudioCacheMap map = findMap(filename);
        if (map != null) {
          map.deleteListener = deleteListener;
          map.statusListener = statusListener;

          if (map != currentMap && currentMap != null)
            map.mergeFrom(currentMap);

          currentMap = map;
          registerMap(currentFilename, currentMap);

          // getFileStreamPath resolves the name inside the app's private files directory.
          File rawFile = getFileStreamPath(filename);
          final String path = rawFile.getAbsolutePath();

          if (rawFile.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
              @Override
              public final void onDeleted(boolean result) {}
            });
            task.execute(path);
          }

          markNotFound(AudioCacheService.this, filename);

          AudioCacheService.registerMap(filename, null);
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Handles results of downloads passed to the updater for a cache other than the selected one;
   * only pending URIs release a count here.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solvevik.KimLoaiza.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.KEY");

        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.solvevik.KimLoaiza.extra.PATH");

          if (intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY", false)) {
            PendingIntent pi = intent.getParcelableExtra("com.solvevik.KimLoaiza.extra.AUTOPLAY_INTENT");
            if (pi != null) {
              try {
                pi.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // A pending URI is removed and releases its count; a URI that is not pending still gets
          // the DOWNLOADED broadcast but changes no counters.
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfNeeded();
              stopForeground(true);
            }
          }
          else
            broadcastDownloaded(fromUri, toPath);
        }

        return;
      }

      if ("com.solvevik.KimLoaiza.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.KEY");

        // Nothing is broadcast for a cancelled update; a pending URI only releases its count,
        // saving and leaving the foreground when it was the last one.
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfNeeded();
            stopForeground(true);
          }
        }

        return;
      }

      if ("com.solvevik.KimLoaiza.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.KEY");

        // Like CANCELLED, an update error sends no broadcast and only releases the count of a
        // pending URI.
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfNeeded();
            stopForeground(true);
          }
        }
      }

    }
  }

}
