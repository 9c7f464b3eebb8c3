// Stand-in for Facebook Audience Network: a full-screen ad that shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialLoadAdConfig last;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {}
    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() { return new InterstitialAdLoadConfigBuilder(); }

    public void loadAd(InterstitialLoadAdConfig config) {
        last = config;
        loaded = true;
        if (config.listener != null) {
            config.listener.onAdLoaded(this);
        }
    }

    public void loadAd() {
        if (last != null) {
            loadAd(last);
        }
    }

    public boolean isAdLoaded() { return loaded; }
    /**
     * Shows nothing, so onInterstitialDisplayed and onInterstitialDismissed never fire, unlike
     * Audience Network.
     */
    public void show() {}

    public static class InterstitialAdLoadConfigBuilder {
        private final InterstitialLoadAdConfig config = new InterstitialLoadAdConfig();

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            config.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() { return config; }
    }

    public static class InterstitialLoadAdConfig {
        InterstitialAdListener listener;
    }
}
