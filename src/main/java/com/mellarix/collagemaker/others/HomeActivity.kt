/*
 * Home screen that hosts a slider, a product grid and three action buttons. The collage and
 * freestyle buttons record the chosen mode in freeStyleCollage and then run the storage permission
 * actor. On a grant, a photo and video chooser opens, capped at a per-mode item limit. The picked
 * files come back in onActivityResult, become file URIs and are passed to CollageActivity together
 * with the collage type. The mode flag is therefore shared state between the tap, the permission
 * callbacks and the chooser result, and the last tap decides it.
 */
package com.mellarix.collagemaker.others

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mellarix.collagemaker.BaseActivity
import com.mellarix.collagemaker.R
import com.mellarix.collagemaker.collage.CollageActivity
import com.mellarix.collagemaker.collage.CollageUtil
import com.mellarix.collagemaker.others.template_memory.MemoryActivity
import com.mellarix.collagemaker.util.PermissionActor
import com.mellarix.collagemaker.util.createSimpleDoubleButtonAlert
import com.mellarix.collagemaker.util.openAppSettings
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.model.MediaFile
import java.io.File
import java.util.ArrayList

private val STORAGE_PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
private const val REQUEST_CODE_CHOOSE_MEDIA = 1000
private const val REQUEST_CODE_STORAGE_PERMISSION = 101

class HomeActivity : BaseActivity(), PermissionActor.PermissionActionListener {

    private lateinit var slider: Slider
    private lateinit var productList: ProductList

    /**
     * onCreate reassigns this to the activity, the value it already holds. The click listeners use
     * it as the launch context.
     */
    var context = this
    /**
     * The collage and freestyle buttons set this before asking for storage access.
     * permissionGranted and onActivityResult read it later to pick the item limit and the collage
     * type.
     */
    var freeStyleCollage = false
    /**
     * Covers both storage permissions under REQUEST_CODE_STORAGE_PERMISSION and reports back to
     * this activity through the listener assigned in onCreate.
     */
    val storagePermissionActor = PermissionActor(this, STORAGE_PERMISSIONS, REQUEST_CODE_STORAGE_PERMISSION)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        context = this

        slider = Slider(findViewById(R.id.slider_pager))
        productList = ProductList(findViewById(R.id.product_grid_recycler))

        setupActionButtons()
        storagePermissionActor.permissionActionListener = this


        findViewById<View>(R.id.premium_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent(context, StoreActivity::class.java)
                startActivity(i)
            }
        })

        findViewById<View>(R.id.settings_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent(context, SettingsActivity::class.java)
                startActivity(i)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Auto sliding is turned on and started only while the activity is resumed, and turned off
        // again in onPause.
        slider.setAutoSlidingEnabled(true)
        slider.startAutoSliding()
    }

    override fun onPause() {
        super.onPause()
        slider.setAutoSlidingEnabled(false)
        slider.stopAutoSliding()
    }




    private fun setupActionButtons() {
        // Styles and wires one button group by id. Any id other than the collage and freestyle ids
        // falls to the else branch, which is how the memories button gets its look and its
        // MemoryActivity launch.
        fun setupButton(id: Int) {
            val view = findViewById<ViewGroup>(id)
            var bg: Int
            var ic: Int
            var tx: String
            when (id) {
                R.id.collage_button -> {
                    bg = R.drawable.home_collage_btn_bg
                    ic = R.drawable.home_collage_btn_icon
                    tx = getString(R.string.home_collage_button_text)

                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            freeStyleCollage = false
                            storagePermissionActor.act()
                        }
                    })
                }

                R.id.freestyle_button -> {
                    bg = R.drawable.home_freestyle_btn_bg
                    ic = R.drawable.home_free_style_btn_icon
                    tx = getString(R.string.home_freestyle_button_text)
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            freeStyleCollage = true
                            storagePermissionActor.act()
                        }
                    })
                }

                else -> {
                    bg = R.drawable.home_memories_btn_bg
                    ic = R.drawable.home_memories_button_icon
                    tx = getString(R.string.home_memories_button_text)
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val i = Intent(context, MemoryActivity::class.java)
                            startActivity(i)
                        }
                    })
                }
            }

            // Each button layout must contain children with the ids background, icon and text,
            // because they are looked up inside that group.
            view.findViewById<ImageView>(R.id.background).setBackgroundResource(bg)
            view.findViewById<ImageView>(R.id.icon).setImageResource(ic)
            view.findViewById<TextView>(R.id.text).text = tx
        }

        setupButton(R.id.collage_button)
        setupButton(R.id.freestyle_button)
        setupButton(R.id.memories_button)
    }

    override fun permissionGranted(permissions: Array<out String>, requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_STORAGE_PERMISSION -> {
                // The limit comes from integer resources and differs by mode: freestyle uses the
                // freestyle limit, and otherwise the fixed-collage limit applies.
                val allowed = if (freeStyleCollage) resources.getInteger(R.integer.collage_max_item_for_freestyle_collage) else resources.getInteger(R.integer.collage_max_item_for_fixed_collage)
                CollageUtil.openPhotoVideoChooser(this, REQUEST_CODE_CHOOSE_MEDIA, allowed)
            }
        }
    }

    override fun shouldShowRequestPermissionRationale(permissions: Array<out String>, requestCode: Int) {
        val msg = getString(R.string.storage_permission_message_to_edit_video)
        val allow = getString(R.string.permission_allow_button_text)
        val cancel = getString(R.string.permission_cancel_button_text)
        // Allow asks for the permission again through the same actor; Cancel does nothing.
        createSimpleDoubleButtonAlert(null, msg, allow, cancel, { storagePermissionActor.requestForPermission() }, {})
    }

    override fun willNotShowPermissionDialog(permissions: Array<out String>, requestCode: Int) {
        val msg = getString(R.string.storage_permission_message_to_edit_video)
        val allow = getString(R.string.permission_allow_from_settings_button_text)
        val cancel = getString(R.string.permission_cancel_button_text)
        // Allow opens this app's settings screen instead of asking again; Cancel does nothing.
        createSimpleDoubleButtonAlert(null, msg, allow, cancel, { openAppSettings() }, {})
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_STORAGE_PERMISSION -> {
                // Calls act() again after the system dialog closes, so the result goes through the
                // same actor path as a button tap.
                storagePermissionActor.act()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_CHOOSE_MEDIA -> {
                // A cancelled pick, a null intent or a missing MEDIA_FILES extra leaves the screen
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    val mediaFiles = data?.getParcelableArrayListExtra<MediaFile>(FilePickerActivity.MEDIA_FILES)

                    mediaFiles?.let { files->
                        val uris = ArrayList<Uri>()
                        files.forEach {
                            // Each picked file's path becomes a file URI. For example, three
                            // photos picked in freestyle mode give three URIs and
                            // COLLAGE_TYPE_FREESTYLE.
                            uris.add(Uri.fromFile(File(it.path)))
                        }

                        // An empty selection does not open the collage editor.
                        if (uris.size > 0) {
                            val i = Intent(this, CollageActivity::class.java)
                            i.putExtra(CollageActivity.KEY_COLLAGE_TYPE, if (freeStyleCollage) CollageActivity.COLLAGE_TYPE_FREESTYLE else CollageActivity.COLLAGE_TYPE_FIXED)
                            i.putParcelableArrayListExtra(CollageActivity.KEY_DEFAULT_URI_ARRAYLIST, uris)
                            startActivity(i)
                        }
                    }
                }
            }
        }
    }
}
