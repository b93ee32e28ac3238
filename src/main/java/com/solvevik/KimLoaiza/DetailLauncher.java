package com.solvevik.KimLoaiza;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a detail screen from a list or index screen.
 */
public final class DetailLauncher {
    private DetailLauncher() {
    }

    public static void launch(Activity activity, Intent detailIntent) {
        activity.startActivity(detailIntent);
    }
}
