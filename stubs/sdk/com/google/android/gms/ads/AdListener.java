// Stand-in for Google AdMob: ad callbacks, all empty by default.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdLeftApplication() {}
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
}
