/*
 * Runs the purchase screen for a single premium item. It switches between a purchase layout and a
 * purchased layout based on a stored flag, shows a cached price, and starts purchase or restore
 * requests through BillingManager. The static helpers accept any Activity and write their results
 * to SharedPrefsUtil, and they refresh views only when the caller is a StoreActivity. onResume
 * registers a connectivity receiver and onPause removes it; while registered, it re-fetches the
 * price whenever a network is present.
 */
package com.mellarix.collagemaker.others

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.SkuDetailsResponseListener
import com.mellarix.collagemaker.BaseActivity
import com.mellarix.collagemaker.R
import com.mellarix.collagemaker.util.BillingManager
import com.mellarix.collagemaker.util.CheckNetwork
import com.mellarix.collagemaker.util.SharedPrefsUtil
import com.mellarix.collagemaker.util.Utility
import com.mellarix.collagemaker.util.toast

class StoreActivity : BaseActivity(), BillingManager.BillingUpdateListener {

    /**
     * Holds the receiver registered between onResume and onPause, and is null while none is
     * registered.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Set in onCreate with this activity as its listener, so purchase results arrive in
     * onPurchasesUpdated; clickEvent depends on onCreate having run first.
     */
    private lateinit var billingManager: BillingManager

    companion object {

        /**
         * Asks the store for the premium SKU alone and saves the price of each returned detail
         * whose sku matches it. An error code, a null list or an empty list leaves the saved price
         * unchanged.
         */
        @JvmStatic
        fun loadAndSavePrice(activity: Activity) {
            // Uses its own BillingManager with no listener, apart from the field, so that a caller
            // without one can still fetch the price.
            val billingManager = BillingManager(activity, null)
            billingManager.setNotifyIfSetupFailed(false)
            val skuList = ArrayList<String>()
            skuList.add(activity.getString(R.string.purchase_premium_sku))
            billingManager.querySkuDetailsAsync(skuList, SkuDetailsResponseListener { responseCode, skuDetailsList ->
                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null
                        && skuDetailsList.size > 0) {
                    for (skuDetails in skuDetailsList) {
                        val sku = skuDetails.sku
                        if (sku != null && sku == activity.getString(R.string.purchase_premium_sku)) {
                            val price = skuDetails.price
                            SharedPrefsUtil.saveAppPrice(activity, price)

                            // Only a StoreActivity has a price view to update, so other callers
                            // just refresh the cached value for later screens.
                            if (activity is StoreActivity)
                                activity.setPrice()
                        }
                    }
                }
            })
        }

        /**
         * Shows a non-cancelable dialog, which either a setup failure or the history reply
         * dismisses. The outcome is toasted as restored, no purchase, or unsuccessful.
         */
        @JvmStatic
        fun restorePurchase(activity: Activity) {
            val progressDialog = ProgressDialog(activity)
            progressDialog.setMessage(activity.getString(R.string.purchase_restoring_message))
            progressDialog.setCancelable(false)
            progressDialog.show()

            val billingManager = BillingManager(activity, null)

            billingManager.setBillingSetupFailedListener(object : BillingManager.BillingSetupFailedListener {
                override fun onFailed(responseCode: Int) {
                    progressDialog.dismiss()
                }
            })

            billingManager.queryPurchaseHistory(PurchaseHistoryResponseListener { responseCode, purchaseHistoryRecordList ->
                progressDialog.dismiss()
                val message: String
                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Any history record counts as the premium purchase, because records are not
                    // compared with the SKU. For example, OK with two records marks the app
                    // purchased, while OK with an empty list reports no purchase.
                    if (purchaseHistoryRecordList != null && purchaseHistoryRecordList.size > 0) {
                        SharedPrefsUtil.setAppPurchased(activity)
                        message = activity.getString(R.string.purchase_restore_successful_message)
                        if (activity is StoreActivity)
                            activity.setPurchaseView()
                    } else {
                        message = activity.getString(R.string.purchase_restore_no_purchase_message)
                    }
                } else {
                    message = activity.getString(R.string.purchase_restore_unsuccessful_message)
                }
                activity.toast(message)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        val restorePurchaseTxtView = findViewById<TextView>(R.id.restore_purchase_btn)
        // Underlines the text so these TextViews read as links; the same is done for the two views
        // below.
        restorePurchaseTxtView.paintFlags = restorePurchaseTxtView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val termsOfUseTxtView = findViewById<TextView>(R.id.terms_of_use_btn)
        termsOfUseTxtView.paintFlags = termsOfUseTxtView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val privacyPolicyTxtView = findViewById<TextView>(R.id.privacy_policy_btn)
        privacyPolicyTxtView.paintFlags = privacyPolicyTxtView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        billingManager = BillingManager(this, this)
        // Draws the views from the stored flag and the cached price first, before the asynchronous
        // query in loadAndSavePrice possibly replaces the price.
        setPurchaseView()
        setPrice()
        loadAndSavePrice(this)
    }

    fun setPurchaseView() {
        val purchaseLayout = findViewById<View>(R.id.view_for_purchasing)
        val purchasedLayout = findViewById<View>(R.id.view_for_purchased)
        if (SharedPrefsUtil.isAppPurchased(this)) {
            purchaseLayout.visibility = View.INVISIBLE
            purchasedLayout.visibility = View.VISIBLE
        } else {
            purchaseLayout.visibility = View.VISIBLE
            purchasedLayout.visibility = View.INVISIBLE
        }
    }

    fun setPrice() {
        val priceTxtView = findViewById<TextView>(R.id.price_text_view)
        priceTxtView.text = SharedPrefsUtil.getAppPrice(this)
    }

    /**
     * Dispatches on view id. Purchase and restore both check connectivity first and show the
     * no-internet alert instead of calling billing when offline.
     */
    fun clickEvent(v: View) {
        when (v.id) {
            R.id.cross_btn -> finish()
            R.id.purchase_btn -> {
                if (CheckNetwork.isConnected(this)) {
                    billingManager.initiatePurchaseFlow(getString(R.string.purchase_premium_sku),
                            null, BillingClient.SkuType.INAPP)
                } else {
                    Utility.showNoInternetAlert(this)
                }
            }
            R.id.restore_purchase_btn -> {
                if (CheckNetwork.isConnected(this)) {
                    restorePurchase(this)
                } else {
                    Utility.showNoInternetAlert(this)
                }
            }
        }
    }


    override fun onBillingClientSetupFinished() {
        TODO("Not yet implemented")
    }

    override fun onConsumeFinished(token: String, result: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Treats ITEM_ALREADY_OWNED the same as OK, so an item bought earlier still unlocks the app.
     * The purchase list must also be non-null and non-empty; any other code, such as a user
     * cancel, shows the unsuccessful toast.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (purchases != null && purchases.size > 0 && (responseCode == BillingClient.BillingResponseCode.OK ||
                        responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {
            SharedPrefsUtil.setAppPurchased(this)
            setPurchaseView()
        } else {
            toast(getString(R.string.purchase_unsuccessful_message))
        }
    }

    override fun onResume() {
        super.onResume()
        registerInternetBroadCastReceiver()
    }

    override fun onPause() {
        super.onPause()
        unregisterInternetBroadcastReceiver()
    }

    private fun registerInternetBroadCastReceiver() {
        // Removes any earlier receiver first, so repeated onResume calls never leave two
        // registered.
        unregisterInternetBroadcastReceiver()
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Ignores the sticky broadcast delivered at registration and any ordered
                // broadcast, so the price is fetched only on later connectivity changes.
                if (isInitialStickyBroadcast || isOrderedBroadcast) {
                    return
                }
                if (CheckNetwork.isConnected(this@StoreActivity)) {
                    loadAndSavePrice(this@StoreActivity)
                }
            }
        }
        val filter = IntentFilter()
        // Listens for the platform connectivity-change action by its string name.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(broadcastReceiver, filter)
    }

    private fun unregisterInternetBroadcastReceiver() {
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver)
                broadcastReceiver!!.abortBroadcast()
            } catch (e: Exception) {
            }

            // Cleared even when unregistering threw, so the next registration starts from null.
            broadcastReceiver = null
        }
    }

}
