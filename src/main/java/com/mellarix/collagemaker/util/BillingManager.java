/*
 * Wraps the billing client for one activity. Each request is packed into a Runnable and handed to
 * executeServiceRequest, which runs it at once when connected; otherwise it opens the connection
 * first and runs the request only if setup succeeds. Purchase results from both the purchase flow
 * and queryPurchases reach the caller through BillingUpdateListener.onPurchasesUpdated. Product
 * details fetched by querySkuDetailsAsync are cached in a static map that initiatePurchaseFlow
 * reads, so a product's details must be queried before its purchase flow starts.
 */
package com.mellarix.collagemaker.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    private final String TAG = "BillingManager";
    private BillingClient billingClient;
    private Activity activity;
    private BillingUpdateListener billingUpdateListener;
    /**
     * Set to true on successful setup and to false on disconnect; after a disconnect, the next
     * request reconnects.
     */
    private boolean isServiceConnected = false;
    /**
     * Controls only the failure toast; the setup-failed listener is called either way.
     */
    private boolean notifyIfSetupFailed = true;

    /**
     * Static, so details cached by one instance are visible to all instances. Entries are keyed by
     * product id and overwritten when the same id is fetched again.
     */
    private static Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    public BillingManager(Activity activity, BillingUpdateListener billingUpdateListener) {
        this.activity = activity;
        this.billingUpdateListener = billingUpdateListener;
        // Registers this object as the purchase listener, so purchase flow results arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }

    public void setNotifyIfSetupFailed(boolean notifyIfSetupFailed) {
        this.notifyIfSetupFailed = notifyIfSetupFailed;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On failure the pending request is dropped and not retried; the caller hears of
                // it only through the toast and the failure listener.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if (notifyIfSetupFailed) {
                        Toast.makeText(activity, "Unable to connect with Google Play billing service", Toast.LENGTH_LONG).show();
                    }
                    if (billingSetupFailedListener != null) {
                        billingSetupFailedListener.onFailed(billingResult.getResponseCode());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Forwards only the response code; the purchases list is passed through unchanged.
        if (billingUpdateListener != null)
            billingUpdateListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    public interface BillingSetupFailedListener {
        void onFailed(int code);
    }

    public interface BillingUpdateListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int responseCode);
    }

    /**
     * Optional. Set it before a request triggers setup in order to hear of failures.
     */
    private BillingSetupFailedListener billingSetupFailedListener;

    public void setBillingSetupFailedListener(BillingSetupFailedListener billingSetupFailedListener) {
        this.billingSetupFailedListener = billingSetupFailedListener;
    }

    private void executeServiceRequest(Runnable executeOnSuccess) {
        if (isServiceConnected) {
            executeOnSuccess.run();
        } else {
            // Not connected yet: connect first and run the request once setup succeeds.
            startServiceConnection(executeOnSuccess);
        }
    }

    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // In-app purchases are queried first. Subscription purchases are appended to the
                // same list only when subscriptions are supported and their query succeeded, so a
                // failed subscription query still reports the in-app results.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchasesResult.getPurchasesList().addAll(
                                subscriptionResult.getPurchasesList());
                    }
                }
                onQueryPurchasesFinished(purchasesResult);
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Results with a non-OK code are logged and dropped, so listeners hear nothing when the in-app
     * query fails.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad – quitting");
            return;
        }
        Log.d(TAG, "Query inventory was successful.");
        // Re-enters the normal purchase callback with a newly built BillingResult rather than the
        // query's own, so listeners receive stored purchases through the same path as a purchase
        // flow.
        onPurchasesUpdated(BillingResult.newBuilder().build(), result.getPurchasesList());

    }


    /**
     * Logs a warning when the feature check fails, and returns true only for an OK response.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void initiatePurchaseFlow(String skuId, String oldSku, String purchaseToken) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    // The flow is built from the details cached for skuId.
                    BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder()
                            .setSkuDetails(mSkuDetailsMap.get(skuId));

                    BillingFlowParams purchaseParams = purchaseParamsBuilder.build();
                    billingClient.launchBillingFlow(activity, purchaseParams);
                } catch (Exception e) {
                    Log.e(TAG, "run: Bill Launch failed =  " + e.getMessage());
                    Toast.makeText(activity, "Try Later", Toast.LENGTH_LONG).show();
                }
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    public void querySkuDetailsAsync(final List<String> skuList, final SkuDetailsResponseListener skuListener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                // Only in-app product details are requested.
                skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {

                                // Each returned entry is cached under its product id before the
                                // caller's listener runs, so a purchase flow started from that
                                // listener finds it. The listener is called even when the list is
                                // null.
                                if (skuDetailsList != null) {
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        SkuDetails skuDetails = skuDetailsList.get(i);
                                        mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                    }
                                }
                                skuListener.onSkuDetailsResponse(billingResult, skuDetailsList);

                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    public void queryPurchaseHistory(PurchaseHistoryResponseListener purchaseListener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Only in-app history is queried, and the result is handed straight to the
                // caller's listener.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {

                                purchaseListener.onPurchaseHistoryResponse(billingResult, purchaseHistoryRecordList);
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }
}
