// Stand-in for the Play Billing client: answers unpaid (see BillingClient).
package com.android.billingclient.api;

/** A product for sale. Only test code in this package makes one. */
public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
