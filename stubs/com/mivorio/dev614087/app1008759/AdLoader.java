package com.mivorio.dev614087.app1008759;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of this project, so a banner request leaves
 * its layout empty.
 */
final class AdLoader {

    static void loadBanner(Activity activity, LinearLayout layout, AdPlacement.Area area) {
    }

    /** Called when a screen comes back, so that its banner is requested anew. */
    static void reset() {
    }
}
