/*
 * Adds the app's present and dismiss transitions to every activity built on it, swallows touch
 * input while paused or while touch is turned off, and relaunches the app on configuration change.
 * onPause sets the paused flag and onResume clears it. dispatchTouchEvent reads that flag together
 * with touchEnabled on every event.
 */
package com.mellarix.collagemaker

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import com.mellarix.collagemaker.others.HomeActivity
import kotlin.system.exitProcess

open class BaseActivity : AppCompatActivity(), LifecycleObserver {
    /**
     * Set to false to block all touches on this screen; Java callers see the getter as
     * isTouchEnabled().
     */
    @get:JvmName("isTouchEnabled")
    var touchEnabled = true

    private var paused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.activity_anim_present_dst_enter, R.anim.activity_anim_present_src_exit)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    public override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_present_src_enter, R.anim.activity_anim_present_dst_exit)
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning true marks the event as consumed, so no view receives it while paused or while
        // touchEnabled is false.
        return if (paused || !touchEnabled) {
            true
        } else super.dispatchTouchEvent(ev)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // restartApp ends with exitProcess, so on this path the super call below is not reached.
        restartApp()
        super.onConfigurationChanged(newConfig)
    }

    // Relaunches the app from HomeActivity and kills the current process.
    private fun restartApp() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val listIntent = ArrayList<Intent>()
        // Reading restartIntent throws IllegalStateException when no activity of this package
        // matches, before anything is started.
        listIntent.add(restartIntent)
        intent.putParcelableArrayListExtra("restart_intents", listIntent)
        startActivity(intent)
        finish()
        // finishAffinity closes the other activities of this task with the same affinity before
        // the process is killed.
        finishAffinity()
        exitProcess(0)
    }

    // Intent for the first activity of this package that handles MAIN with the DEFAULT category.
    private val restartIntent: Intent
        get() {
            val packageManager = packageManager
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addCategory(Intent.CATEGORY_DEFAULT)

            val appList = packageManager.queryIntentActivities(intent, 0)
            for (appInfo in appList) {
                val ai = appInfo.activityInfo
                val activityName = ai.name
                val packageName = ai.packageName

                if (packageName == this.packageName) {
                    intent.component = ComponentName(packageName, activityName)
                    return intent
                }
            }
            throw IllegalStateException("Unable to determine default activity.. Does an activity specify the DEFAULT category in its intent filter?")
        }
}
