// Stand-in for the Play Billing client: answers unpaid (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

/** A purchase held. Only test code in this package, or buying a product for sale, makes one. */
public class Purchase {
    Purchase() {
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
