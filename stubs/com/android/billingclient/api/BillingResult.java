// Stand-in for the Play Billing client: answers unpaid (see BillingClient).
package com.android.billingclient.api;

public class BillingResult {
    /**
     * This stub holds only a response code, while the library's BillingResult also carries a debug
     * message.
     */
    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int responseCode = BillingClient.BillingResponseCode.OK;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode);
        }
    }
}
