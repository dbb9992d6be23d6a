package com.mellarix.photo.photo_edit.Utils;

import android.content.Context;

import com.mellarix.collagemaker.util.SharedPrefs;

/**
 * The photo editor's own purchase flag; the collage SharedPrefsUtil sets it on every purchase.
 */
public class SharedPrefsUtil {
    private static final String PREFS_NAME = "photo_edit_preference";
    private static final String APP_PURCHASED_KEY = "app_purchased";

    public static void setAppPurchased(Context context) {
        new SharedPrefs(context, PREFS_NAME).putBoolean(APP_PURCHASED_KEY, true);
    }

    public static boolean isAppPurchased(Context context) {
        return new SharedPrefs(context, PREFS_NAME).getBoolean(APP_PURCHASED_KEY, false);
    }
}
