// Stand-in for the Google Mobile Ads SDK: no ad ever fills. Every load fails; nothing is shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        // Reported later on the main looper, so the caller is not re-entered inside loadAd.
        new Handler(Looper.getMainLooper()).post(() -> callback.onRewardedAdFailedToLoad(new LoadAdError()));
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
