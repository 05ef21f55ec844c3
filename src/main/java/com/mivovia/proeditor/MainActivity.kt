/*
 * Sets up the app's main screen: it initializes mobile ads, then checks the write-storage
 * permission and builds the tab pager only if that permission is already held. Otherwise it shows
 * a rationale dialog or requests the permission directly, and the screen stays without tabs. If
 * the user grants it, the result handler starts a new MainActivity and closes the current task, so
 * onCreate runs again with the permission in place.
 */
package com.mivovia.proeditor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.MobileAds
import com.mivovia.proeditor.adapters.MainPagerAdapter
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    // One request code is used by both request paths, so onRequestPermissionsResult can match the
    // answer to either of them.
    private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        MobileAds.initialize(this@MainActivity, getString(R.string.ad_unit_id))

        // This is true only when the permission is already granted. When it is false, a request or
        // dialog has just been started, and the answer comes back later.
        val hasExtPermission = checkPermissionREAD_EXTERNAL_STORAGE(this@MainActivity)
        if (hasExtPermission) {
            viewpager_main.adapter = MainPagerAdapter(supportFragmentManager)
            tabs_main.setupWithViewPager(viewpager_main)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    fun checkPermissionREAD_EXTERNAL_STORAGE(context: Context): Boolean {
        var currentAPIVersion = Build.VERSION.SDK_INT
        // Before API 23 (M), permissions are granted at install time, so the check returns true
        // without asking.
        return if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                }
                // It returns false while the request is still pending, so onCreate skips building
                // the pager.
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    fun showDialog(msg: String, context: Context, permission: String) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setCancelable(true)
        alertBuilder.setTitle("Permission necessary")
        alertBuilder.setMessage("$msg permission is necessary")
        // Only the positive button sends the request. Cancelling the dialog leaves the permission
        // unrequested and the pager empty.
        alertBuilder.setPositiveButton(android.R.string.yes) { dialog, which -> ActivityCompat.requestPermissions(context as Activity, arrayOf(permission), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) }
        val alert = alertBuilder.create()
        alert.show()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A fresh MainActivity plus finishAffinity reruns onCreate, where the check
                    // now passes and the tabs are built.
                    startActivity(Intent(this, MainActivity::class.java))
                    finishAffinity()
                } else {
                    Toast.makeText(this, "GET_IMAGE_FILES Denied", Toast.LENGTH_SHORT).show()
                }
                return
            }
            else -> {
                // Any other request code is passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }
}
