package com.solvevik.KimLoaiza;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tells how a grid lays out its columns on this screen.
 */
public final class ColumnCounter {
    private ColumnCounter() {
    }

    /**
     * @return 1 in landscape orientation, 0 otherwise
     */
    public static int getColumnMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }
}
