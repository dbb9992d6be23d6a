/*
 * Decides what to do for one fixed set of permissions and request code: report them granted, ask
 * the listener to show a rationale, launch the system request, or report that no dialog will
 * appear. act() combines the live grant and rationale checks with the stored "denied at least
 * once" flag. Listener callbacks are silently skipped when no listener is set.
 */
package com.mellarix.collagemaker.util

import android.app.Activity
import androidx.annotation.IntRange
import androidx.fragment.app.Fragment

class PermissionActor(private val activity: Activity, val permissions: Array<out String>, @IntRange(from = 0, to = 255) val requestCode: Int) {
    var permissionActionListener: PermissionActionListener? = null

    /**
     * The order of the branches matters. On the first call nothing is granted, no rationale is due
     * and no flag is set, so the request is launched. After a denial the rationale branch records
     * the flag. Once the system stops asking for a rationale ("don't ask again"), the stored flag
     * routes to willNotShowPermissionDialog instead of a request that would never be shown.
     */
    fun act() {
        if (activity.arePermissionsGranted(permissions))
            permissionActionListener?.permissionGranted(permissions, requestCode)
        else if (activity.shouldShowRequestPermissionRationale(permissions)) {
            activity.setPermissionDeniedAtLeastOnce(permissions)
            permissionActionListener?.shouldShowRequestPermissionRationale(permissions, requestCode)
        }
        else if (!activity.isPermissionDeniedAtLeastOnce(permissions))
            requestForPermission()
        else
            permissionActionListener?.willNotShowPermissionDialog(permissions, requestCode)
    }

    fun requestForPermission() {
        activity.requestForPermission(permissions, requestCode)
    }

    fun requestForPermission(fragment: Fragment) {
        fragment.requestForPermission(permissions, requestCode)
    }

    interface PermissionActionListener {
        fun permissionGranted(permissions: Array<out String>, @IntRange(from = 0, to = 255) requestCode: Int)
        fun shouldShowRequestPermissionRationale(permissions: Array<out String>, @IntRange(from = 0, to = 255) requestCode: Int)
        fun willNotShowPermissionDialog(permissions: Array<out String>, @IntRange(from = 0, to = 255) requestCode: Int)
    }
}
