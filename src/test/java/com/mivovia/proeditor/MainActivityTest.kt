/*
 * Covers MainActivity's start with and without the storage write permission. With it, MobileAds is
 * initialised and the two tabs and the browse menu appear. Without it, no pager adapter is set and
 * the permission is requested, either directly or after a rationale dialog, and a grant restarts
 * the activity. TestDevice.start(grant = false) leaves the permission ungranted.
 */
package com.mivovia.proeditor

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayout
import com.mivovia.proeditor.fragments.MainFragment
import com.mivovia.proeditor.fragments.PageTwoFragment

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE

    @Test
    fun withThePermissionTheTabsAndMenuShow() {
        TestDevice.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(MobileAds.isInitialized)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs_main)
        assertEquals(listOf("Gallery", "Projects"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = activity.findViewById<ViewPager>(R.id.viewpager_main).adapter as FragmentPagerAdapter
        // getItem builds new fragments, so these checks create instances of their own rather than
        // reading the ones the pager shows.
        assertTrue(pages.getItem(0) is MainFragment)
        assertTrue(pages.getItem(1) is PageTwoFragment)
        assertEquals(listOf(R.id.action_browse), TestDevice.barItems(activity))
    }

    @Test
    fun withoutItTheAppAsksAndRestartsOnAGrant() {
        TestDevice.start(grant = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No adapter means the tabs are not set up until the permission is held.
        assertNull(activity.findViewById<ViewPager>(R.id.viewpager_main).adapter)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(write), request.requestedPermissions)

        // The result is fed in by hand with the request's own code, the way the system would
        // deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("GET_IMAGE_FILES Denied", ShadowToast.getTextOfLatestToast())

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A grant starts a fresh MainActivity and finishes this one, so the tabs are built in the
        // new instance.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun afterADenialTheReasonComesFirst() {
        TestDevice.start(grant = false)
        // With a rationale due, the activity shows its explanation first and requests nothing
        // until the user agrees.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(write, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(TestDevice.find(dialog.window!!.decorView, TextView::class.java).any { it.text == "Permission necessary" })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
        // Agreeing through the positive button is what sends the request.
        assertArrayEquals(arrayOf(write), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
