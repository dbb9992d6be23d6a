// Stand-in for the Play Billing client: answers unpaid. It connects, knows no products and holds
// no purchases, so a price query finds nothing, a purchase flow ends unpaid and a restore finds
// nothing. Only test code in this package can put a product or a purchase in its store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Products for sale. Empty: only test code in this package adds to it. */
    static final List<SkuDetails> products = new ArrayList<>();
    /** In-app purchases held. Empty: only test code in this package, or buying a product for sale, adds to it. */
    static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    // Every answer arrives later on the main looper, as from the service.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        // Nothing is sold by subscription here.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : products) {
            if (params.skus.contains(skuDetails.getSku())) found.add(skuDetails);
        }
        handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> held = SkuType.INAPP.equals(skuType) ? new ArrayList<>(purchases) : new ArrayList<>();
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), held);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            for (Purchase purchase : purchases) records.add(new PurchaseHistoryRecord());
        }
        handler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult;
        List<Purchase> bought = null;
        if (products.contains(params.skuDetails)) {
            Purchase purchase = new Purchase();
            purchases.add(purchase);
            bought = new ArrayList<>();
            bought.add(purchase);
            billingResult = result(BillingResponseCode.OK);
        } else {
            billingResult = result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final List<Purchase> updated = bought;
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, updated));
        return billingResult;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }
}
