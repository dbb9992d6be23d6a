package com.android.billingclient.api;

/** Test code only: puts a product on sale in the billing stand-in, so that buying it answers paid. */
public final class PaidBilling {
    private PaidBilling() {
    }

    public static void sell(String sku, String price) {
        BillingClient.products.add(new SkuDetails(sku, price));
    }

    /** Back to the stand-in's unpaid answers. */
    public static void reset() {
        BillingClient.products.clear();
        BillingClient.purchases.clear();
    }
}
