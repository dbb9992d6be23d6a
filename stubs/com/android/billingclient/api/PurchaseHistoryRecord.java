// Stand-in for the Play Billing client: answers unpaid (see BillingClient).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    PurchaseHistoryRecord() {
    }
}
