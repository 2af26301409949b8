/*
 * Stand-in for the app's ad service, which is not part of this build: it loads no ads and leaves
 * the ad slot empty.
 */
package com.miritix.bujubanton;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {}

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refreshAds() {
    }
}
