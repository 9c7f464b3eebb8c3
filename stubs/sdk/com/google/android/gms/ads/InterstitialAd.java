// Stand-in for Google AdMob: a full-screen ad that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** How many times an interstitial was asked to show. */
    public static int shows;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}
    public void setAdUnitId(String adUnitId) {}
    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() { return loaded; }
    /**
     * Only counts; no ad opens, so onAdOpened and onAdClosed never fire.
     */
    public void show() { shows++; }
}
