// Stand-in for Facebook Audience Network: a banner view that shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) { super(context); }
    public AdViewLoadConfigBuilder buildLoadAdConfig() { return new AdViewLoadConfigBuilder(); }

    /**
     * Reports loaded at once and never an error; Audience Network loads over the network
     * asynchronously.
     */
    public void loadAd(AdViewLoadConfig config) {
        if (config.listener != null) {
            config.listener.onAdLoaded(this);
        }
    }

    public void destroy() {}

    public static class AdViewLoadConfigBuilder {
        private final AdViewLoadConfig config = new AdViewLoadConfig();

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            config.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() { return config; }
    }

    public static class AdViewLoadConfig {
        AdListener listener;
    }
}
