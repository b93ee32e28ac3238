package com.solvevik.KimLoaiza;

import android.app.Activity;
import android.content.Intent;

/**
 * Chooses how a photo is made the wallpaper: through the "set as" chooser, the system's wallpaper
 * picker as a fallback, or by writing it directly.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    public static boolean useChooser() {
        return true;
    }

    /**
     * @return true when an activity of the system takes the wallpaper picker intent
     */
    public static boolean hasFallback() {
        return new Intent(Intent.ACTION_SET_WALLPAPER)
                .resolveActivity(AndromoApplication.getAppContext().getPackageManager()) != null;
    }

    public static void launchFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
