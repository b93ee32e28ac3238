// Stand-in for the ad service that the screens call; no ads are fetched or shown. It leaves the ad
// area empty so that the screen runs without the service.
package com.solvevik.KimLoaiza;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
