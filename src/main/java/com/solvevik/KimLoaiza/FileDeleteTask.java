package com.solvevik.KimLoaiza;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its listener on the main thread whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface Listener {
    void onDeleted(boolean result);
  }

  private final Listener listener;

  public FileDeleteTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = paths.length > 0;
    for (String path : paths)
      result &= new File(path).delete();
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (listener != null)
      listener.onDeleted(result);
  }
}
