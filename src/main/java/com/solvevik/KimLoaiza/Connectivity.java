/*
 * Reads the active network through the ConnectivityManager of the app's context, so
 * AndromoApplication.onCreate must have run first.
 */
package com.solvevik.KimLoaiza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class Connectivity {
  private Connectivity() {
  }

  public static boolean isConnected() {
    ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // No manager or no active network counts as offline.
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }
}
