package com.solvevik.KimLoaiza;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An audio cache: the cached items keyed by their download URI. A file that the map replaces with
 * another is deleted by the map and reported to its deleteListener; each state change is reported
 * to its statusListener. Saved to and loaded from the app's files by name, in one format.
 */
public class AudioCacheMap {
  private static final int FILE_VERSION = 1;

  /** A shared placeholder for no cache. */
  public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

  public interface DeleteListener {
    void onDeleteResult(String key, String path, boolean result);
  }

  CacheBinding.Listener statusListener;
  DeleteListener deleteListener;
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.path : "";
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * @return true when the key's file has been downloaded and is kept
   */
  public synchronized boolean isDownloaded(String key) {
    CacheItem item = items.get(key);
    return item != null && item.persistent && item.path.length() > 0;
  }

  public void setState(String key, CacheItem.CacheState state) {
    CacheBinding.Listener listener;
    synchronized (this) {
      CacheItem item = item(key);
      if (item.state == state)
        return;
      item.state = state;
      listener = statusListener;
    }
    if (listener != null)
      listener.onStatusChanged(key, state);
  }

  public synchronized void setProgress(String key, int value) {
    item(key).progress = value;
  }

  public synchronized void setPersistent(String key, boolean value) {
    item(key).persistent = value;
  }

  public void setPath(String key, String path) {
    String oldPath;
    synchronized (this) {
      CacheItem item = item(key);
      oldPath = item.path;
      item.path = path;
    }
    deleteReplaced(key, oldPath, path);
  }

  /**
   * Takes in every item of the other map; an item of this map that it replaces loses its file when
   * the file differs.
   */
  public void mergeFrom(AudioCacheMap other) {
    List<Map.Entry<String, CacheItem>> entries;
    synchronized (other) {
      entries = new ArrayList<>(other.items.entrySet());
    }
    for (Map.Entry<String, CacheItem> entry : entries) {
      CacheItem old;
      synchronized (this) {
        old = items.put(entry.getKey(), entry.getValue());
      }
      if (old != null)
        deleteReplaced(entry.getKey(), old.path, entry.getValue().path);
    }
  }

  private void deleteReplaced(String key, String oldPath, String newPath) {
    if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
      boolean result = new File(oldPath).delete();
      DeleteListener listener = deleteListener;
      if (listener != null)
        listener.onDeleteResult(key, oldPath, result);
    }
  }

  /**
   * @return the folder that holds the downloaded files
   */
  public String getDirectory() {
    return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
  }

  /**
   * @return a new file path in the directory, with the extension of the key's URL
   */
  public String generateFileName(String key) {
    String extension = MimeTypeMap.getFileExtensionFromUrl(key);
    String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
    return new File(getDirectory(), name).getAbsolutePath();
  }

  /**
   * Reads a map saved by save from the app's files.
   *
   * @throws java.io.FileNotFoundException when no such file is saved
   */
  public static AudioCacheMap load(Context context, String filename) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
      if (in.readInt() != FILE_VERSION)
        throw new IOException("Unknown audio cache format: " + filename);
      AudioCacheMap map = new AudioCacheMap(null);
      for (int count = in.readInt(); count > 0; count--) {
        CacheItem item = CacheItem.empty();
        String key = in.readUTF();
        item.path = in.readUTF();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.persistent = in.readBoolean();
        map.items.put(key, item);
      }
      return map;
    }
  }

  public synchronized void save(Context context, String filename) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      out.writeInt(FILE_VERSION);
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.path);
        out.writeUTF(item.state.name());
        out.writeInt(item.progress);
        out.writeBoolean(item.persistent);
      }
    }
  }
}
