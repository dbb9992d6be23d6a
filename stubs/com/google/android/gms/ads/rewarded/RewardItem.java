// Stand-in for the Google Mobile Ads SDK: no ad ever fills, so no reward is ever earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
