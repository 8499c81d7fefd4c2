/*
 * A no-op ad helper: every method does nothing and isInterstitialShown always returns false.
 * Callers can run the ad lifecycle without any ad being loaded or shown.
 */
package org.privetro.ads;

import android.app.Activity;
import android.content.Context;

import org.privetro.AdsListener;

public class AdsHelper {

    public static void init(Context ctx) {
    }

    public static boolean isInterstitialShown() {
        return false;
    }

    public static void removeAds() {
    }

    public static void attachListeners(AdsListener aListener) {
    }

    public static void detachListeners() {
    }

    public static void loadAd(Activity activity) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onDestroy() {
    }
}
