package com.ixlevan.usarock;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. Ads are a service that is not rebuilt here: no ad is requested or
 * shown, and the ad container stays hidden so it takes no room on the screen.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a content ad into the container. The stand-in only hides the container.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would refresh the ads when a screen restarts. The stand-in has nothing to refresh.
     */
    public static void refresh() {
    }
}
