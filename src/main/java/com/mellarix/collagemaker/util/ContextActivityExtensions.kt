/*
 * Extension helpers on Context, Activity and Fragment for toasts, runtime permission checks and
 * requests, alert dialogs, this app's system settings page, a content chooser and one blocking
 * progress dialog. Whether a permission was ever denied is not kept here but read and written
 * through SharedPrefsUtil, which PermissionActor combines with the grant and rationale checks
 * below. The progress dialog is held in one file-level variable, so at most one exists at a time:
 * each show call first dismisses the previous one, and hideProgressBar clears it.
 */
package com.mellarix.collagemaker.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun Context.toast(text: CharSequence, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, text, length).show()
}

/**
 * Returns true only when every permission is granted; the first missing one returns false, and an
 * empty array yields true.
 */
fun Context.arePermissionsGranted(permissions: Array<out String>): Boolean {
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            return false
    }

    return true
}

/**
 * True only when the system wants a rationale for every permission. Below API 23 (M) this is
 * always false, and on M and above an empty array yields true.
 */
fun Activity.shouldShowRequestPermissionRationale(permissions: Array<out String>): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        permissions.forEach {
            if (!shouldShowRequestPermissionRationale(it))
                return false
        }
        return true
    } else {
        return false
    }
}

fun Context.isPermissionDeniedAtLeastOnce(permissions: Array<out String>): Boolean {
    return SharedPrefsUtil.isPermissionDeniedAtLeastOnce(this, permissions)
}

fun Context.setPermissionDeniedAtLeastOnce(permissions: Array<out String>) {
    SharedPrefsUtil.setPermissionDeniedAtLeastOnce(this, permissions)
}

/**
 * Below API 23 nothing is requested, because permissions there are granted at install time.
 */
fun Activity.requestForPermission(permissions: Array<out String>, @IntRange(from = 0, to = 255) requestCode: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(permissions, requestCode)
    }
}

/**
 * Requesting through the fragment sends the result to the fragment's own
 * onRequestPermissionsResult instead of the activity's.
 */
fun Fragment.requestForPermission(permissions: Array<out String>, @IntRange(from = 0, to = 255) requestCode: Int) {
    requestPermissions(permissions, requestCode)
}

fun Context.createSimpleSingleButtonAlert(title: String?, message: String?, buttonName: String, buttonAction: () -> Unit) {
    val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonName) { dialog, which ->
                buttonAction.invoke()
            }

    builder.create().show()
}

fun Context.createSimpleDoubleButtonAlert(title: String?, message: String?, positiveButtonName: String, negativeButtonName: String, positiveAction: () -> Unit, negativeAction: () -> Unit, @ColorInt positiveButtonColor: Int? = null, @ColorInt negativeButtonColor: Int? = null) {
    val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonName, DialogInterface.OnClickListener { dialog, which ->
                positiveAction.invoke()
            })
            .setNegativeButton(negativeButtonName, DialogInterface.OnClickListener { dialog, which ->
                negativeAction.invoke()
            })

    val alert = builder.create()
    // Colours are applied in the show listener because AlertDialog.getButton returns null until
    // the dialog has been shown.
    alert.setOnShowListener {
        positiveButtonColor?.let { alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(it) }
        negativeButtonColor?.let { alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(it) }
    }
    alert.show()
}

fun Context.openAppSettings() {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    // The package: URI points the settings screen at this app's own details page.
    intent.data = Uri.parse("package:$packageName")

    // NEW_TASK is required when the receiver is not an Activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

    startActivity(intent)
}

fun Activity.startDefaultFileChooserActivityForResult(type: String, @IntRange(from = 0, to = 255) requestCode: Int) {
    val intent = Intent()
    intent.type = type
    intent.action = Intent.ACTION_GET_CONTENT
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivityForResult(intent, requestCode)
}

/**
 * The single shared dialog instance used by both showProgressBar overloads and hideProgressBar.
 */
private var progressDialog: ProgressDialog? = null
fun Context.showProgressBar(message: String?) {
    showProgressBar(message, true)
}
fun Context.showProgressBar(message: String?, dimBehind: Boolean) {
    // Any dialog already showing is dismissed first, so repeated calls never stack dialogs.
    hideProgressBar()
    progressDialog = ProgressDialog(this)
    message?.let { progressDialog!!.setMessage(it) }
    // The dialog cannot be cancelled by the user, so callers must call hideProgressBar to remove
    // it.
    progressDialog!!.setCancelable(false)
    if (!dimBehind)
        // Clearing FLAG_DIM_BEHIND leaves the content behind the dialog undimmed.
        progressDialog!!.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

    progressDialog!!.show()
}
fun hideProgressBar() {
    progressDialog?.let { if (it.isShowing) it.dismiss() }
    // The reference is cleared even if the dialog was not showing, so that later calls start
    // fresh.
    progressDialog = null
}
