/*
 * Static helpers that read and write app flags in the preferences file named by APP_PREFS_NAME:
 * the saved rating version, per-permission denial flags, purchase state and price. Each call
 * builds a new SharedPrefs wrapper over that file. Permission keys join a fixed prefix with the
 * permission name, so each permission has its own flag.
 */
package com.mellarix.collagemaker.util

import android.content.Context
import com.mellarix.collagemaker.R

private const val APP_PREFS_NAME = "app_preference"
private const val APP_RATING_VERSION_KEY = "app_rating_version"

private const val PERMISSION_DENIED_AT_LEAST_ONCE_KEY = "permission_denied_at_least_once_"

private const val APP_PURCHASED_KEY = "app_purchased"
private const val APP_PRICE_KEY = "app_price"

class SharedPrefsUtil {
    companion object {
        @JvmStatic
        fun getSavedAppRatingVersion(context: Context): Int {
            // Returns -100 when no rating version has been saved yet.
            return SharedPrefs(context, APP_PREFS_NAME).getInt(APP_RATING_VERSION_KEY, -100)
        }

        @JvmStatic
        fun saveAppRatingVersion(context: Context) = SharedPrefs(context, APP_PREFS_NAME).putInt(APP_RATING_VERSION_KEY, context.resources.getInteger(R.integer.app_rating_version))

        @JvmStatic
        fun isPermissionDeniedAtLeastOnce(context: Context, permissions: Array<out String>): Boolean {
            val sharedPrefs = SharedPrefs(context, APP_PREFS_NAME)
            for (permission in permissions) {
                if (sharedPrefs.getBoolean(PERMISSION_DENIED_AT_LEAST_ONCE_KEY + permission, false))
                    return true
            }
            return false
        }

        @JvmStatic
        fun setPermissionDeniedAtLeastOnce(context: Context, permissions: Array<out String>) {
            val sharedPrefs = SharedPrefs(context, APP_PREFS_NAME)
            for (permission in permissions) {
                sharedPrefs.putBoolean(PERMISSION_DENIED_AT_LEAST_ONCE_KEY + permission, true)
            }
        }

        @JvmStatic
        fun isAppPurchased(context: Context) = SharedPrefs(context, APP_PREFS_NAME).getBoolean(APP_PURCHASED_KEY, false)
        @JvmStatic
        fun setAppPurchased(context: Context) {
            SharedPrefs(context, APP_PREFS_NAME).putBoolean(APP_PURCHASED_KEY, true)
            // Mirror the purchase state into the photo editor module's preferences
            com.mellarix.photo.photo_edit.Utils.SharedPrefsUtil.setAppPurchased(context)
        }
        @JvmStatic
        fun getAppPrice(context: Context): String = SharedPrefs(context, APP_PREFS_NAME).getString(APP_PRICE_KEY, context.getString(R.string.purchase_premium_default_price))
        @JvmStatic
        fun saveAppPrice(context: Context, price: String) = SharedPrefs(context, APP_PREFS_NAME).putString(APP_PRICE_KEY, price)

    }
}
