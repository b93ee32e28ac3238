package com.solvevik.KimLoaiza;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * Checks of what this device allows.
 */
public final class DeviceCheck {
    private DeviceCheck() {
    }

    /**
     * @return true when this user may not change the wallpaper
     */
    public static boolean isWallpaperBlocked() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !WallpaperManager.getInstance(AndromoApplication.getAppContext()).isSetWallpaperAllowed();
    }
}
