// Stand-in for the Google Mobile Ads SDK: no ad ever fills. Callers override what they need.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
