/*
 * Static helpers the screens call for unit conversion, duration text, storage permissions,
 * external links, store pages, sharing and email. openUrl with a package and openAppInStore check
 * their intent with resolveActivity and fall back when nothing handles it: one drops the package
 * restriction, the other swaps to a web link. Permission checks and requests go through the Kotlin
 * extension functions. The storage pair is held in one array, so checking and requesting always
 * use the same permissions.
 */
package com.mellarix.collagemaker.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.WindowManager;

import com.mellarix.collagemaker.R;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers shared by the screens: units, durations, permissions, links, store pages and
 * sharing.
 */
public class Utility {

    /**
     * Used both for the grant check and for the request, so the two always cover the same pair.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Page types: 0 = Facebook, 1 = Instagram, 2 = Twitter, 3 = YouTube.
     */
    private static final String[] PAGE_TYPE_APP_PACKAGES = {"com.facebook.katana", "com.instagram.android", "com.twitter.android", "com.google.android.youtube"};

    public static void showNoInternetAlert(Context context) {
        // Single-button alert with no title. The lambda given for the button returns null and does
        // no work of its own.
        ContextActivityExtensionsKt.createSimpleSingleButtonAlert(context, null,
                context.getString(R.string.no_internet_message), context.getString(android.R.string.ok), () -> null);
    }

    public static int convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline and rounds, so 10 dp at 480 dpi gives 10
        // * 480 / 160 = 30 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float convertPixelToDp(float px, Context context) {
        // Inverse of convertDpToPixel without rounding, so 30 px at 480 dpi gives 10.0 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static void scanToGallery(Context context, File file) {
        // Asks the media scanner to index the file so it shows in gallery apps. No MIME type or
        // callback is passed.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * m:ss below an hour, h:mm:ss from an hour on.
     */
    public static String stringForDuration(long ms) {
        // Only whole seconds are kept and the milliseconds are dropped. For 3,725,000 ms this
        // gives 3725 s, hours 1, minutes 62 % 60 = 2 and seconds 5, so the text is 1:02:05; 65,000
        // ms gives 1:05.
        long totalSeconds = ms / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static boolean isStoragePermissionGranted(Context context) {
        return arePermissionsGranted(context, STORAGE_PERMISSIONS);
    }

    public static void requestForStoragePermission(Activity activity, int requestCode) {
        ContextActivityExtensionsKt.requestForPermission(activity, STORAGE_PERMISSIONS, requestCode);
    }

    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        return ContextActivityExtensionsKt.arePermissionsGranted(context, permissions);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        return ContextActivityExtensionsKt.shouldShowRequestPermissionRationale(activity, permissions);
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static void shareThisAppThroughIntent(Context context) {
        shareAppThroughIntent(context, context.getPackageName());
    }

    public static void shareVimoryThroughIntent(Context context) {
        shareAppThroughIntent(context, context.getString(R.string.vimory_package));
    }

    private static void shareAppThroughIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the store web link formatted with the package name, and the chooser
        // has no title.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.store_web_link, packageName));
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the url in the given app when it is installed, else in the default handler.
     */
    public static void openUrl(Context context, String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(packageName);
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent.setPackage(null);
        context.startActivity(intent);
    }

    /**
     * The page's deep link when its app is installed, else pageUrl.
     */
    public static String getValidPageUrl(Context context, String pageUrl, String pageId, int pageType) {
        // The installed check looks up the package at pageType's index, so pageType must be 0 to 3
        // or the array lookup throws before the switch is reached.
        if (!isAppInstalled(context, getAppPackageForPageType(pageType)))
            return pageUrl;
        switch (pageType) {
            case 0:
                return "fb://page/" + pageId;
            case 1:
                return "http://instagram.com/_u/" + pageId;
            case 2:
                return "twitter://user?user_id=" + pageId;
            // Type 3 has no deep link and keeps pageUrl even when its app is installed.
            default:
                return pageUrl;
        }
    }

    public static String getAppPackageForPageType(int pageType) {
        return PAGE_TYPE_APP_PACKAGES[pageType];
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The store app's page when a store app is there, else the store's web page.
     */
    public static void openAppInStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.store_app_link, packageName)));
        // When nothing handles the store app link, the data is swapped for the web link formatted
        // with the same package.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent.setData(Uri.parse(context.getString(R.string.store_web_link, packageName)));
        context.startActivity(intent);
    }

    public static void contactCompanyThroughEmail(Context context) {
        // ACTION_SENDTO with a mailto: uri limits the choice to email apps, and the subject is the
        // app name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.company_contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getAppName(context));
        context.startActivity(intent);
    }
}
