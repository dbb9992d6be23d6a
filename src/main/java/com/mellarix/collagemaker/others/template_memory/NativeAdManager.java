/*
 * Keeps a pool of up to five native ads, requested one at a time through a single AdLoader that
 * reports back to this class. Each ad that arrives is stored. The listener is told only when no
 * request is still in flight, and then another request is made until the pool holds five.
 * destroy() releases every stored ad and sets a flag that is never cleared, so later loads do
 * nothing and any ad that still arrives is destroyed at once.
 */
package com.mellarix.collagemaker.others.template_memory;

import android.content.Context;

import com.mellarix.collagemaker.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdManager implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    private final int NUMBER_OF_NATIVE_ADS = 5;
    private Listener listener;
    private List<UnifiedNativeAd> nativeAds;
    private AdLoader adLoader;
    private boolean destroyed;

    public NativeAdManager(Context context) {
        nativeAds = new ArrayList();
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        // Video ads start muted, the ad unit id comes from a string resource, and every loaded ad
        // is delivered to onUnifiedNativeAdLoaded on this object.
        adLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.admob_native_id)).forUnifiedNativeAd(this)
                .withNativeAdOptions(adOptions)
                .build();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list rather than a copy, so callers see ads added later and the clearing
     * done by destroy().
     */
    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }

    public void loadAd() {
        if (isDestroyed() || adLoader.isLoading()) return;

        // Example: with 3 ads held, 2 are still wanted and one request is sent; with 5 held the
        // count is 0 and nothing is requested.
        int numberOfAdsToLoad = NUMBER_OF_NATIVE_ADS - nativeAds.size();
        if (numberOfAdsToLoad > 0 && numberOfAdsToLoad <= NUMBER_OF_NATIVE_ADS) {
            AdRequest.Builder builder = new AdRequest.Builder();
            adLoader.loadAd(builder.build());
        }
    }

    public void destroy() {
        listener = null;
        destroyed = true;
        for (int i = 0; i < nativeAds.size(); i++) {
            UnifiedNativeAd ad = nativeAds.get(i);
            if (ad != null)
                ad.destroy();
        }
        nativeAds.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        if (isDestroyed()) {
            unifiedNativeAd.destroy();
            return;
        }

        nativeAds.add(unifiedNativeAd);

        if (!adLoader.isLoading() && listener != null) listener.onNewAdLoaded();

        // Chains the next request, so the pool fills toward five without outside calls.
        loadAd();
    }

    public interface Listener {
        void onNewAdLoaded();
    }
}
