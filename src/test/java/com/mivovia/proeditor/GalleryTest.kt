/*
 * Tests MainActivity's gallery tab over several album folders: which album is shown, the albums
 * dialog, marking by long press, deleting, and dropping marks on refresh or tab change. start()
 * writes images into City, Beach and the app's own Pro Editor folder with rising timestamps and
 * readies the device. It then inserts a MediaStore row for a file that does not exist, and only
 * after that builds the activity.
 */
package com.mivovia.proeditor

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.mivovia.proeditor.fragments.MainFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private lateinit var activity: MainActivity
    private lateinit var beach1: File
    private lateinit var beach2: File

    @Before
    fun start() {
        TestDevice.image("City/c1.png", 1_000_000_000)
        beach1 = TestDevice.image("Beach/b1.png", 2_000_000_000)
        beach2 = TestDevice.image("Beach/b2.png", 3_000_000_000)
        // The app's own album is the newest but never listed; a row whose file is gone is skipped.
        TestDevice.image("Pro Editor/p1.png", 4_000_000_000)
        TestDevice.start()
        // DATE_ADDED is in seconds, so 5_000_000 is later than the Pro Editor image's
        // 4_000_000_000 ms, making this row the newest. Beach being shown means the missing file's
        // album is passed over.
        val ghost = ContentValues()
        ghost.put(MediaStore.Images.Media.DATA, File(beach1.parentFile!!.parentFile, "Ghost/gone.png").path)
        ghost.put(MediaStore.Images.Media.DATE_ADDED, 5_000_000)
        org.robolectric.RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ghost)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestDevice.idle()
    }

    private fun grid() = activity.findViewById<RecyclerView>(R.id.recycler_img_gallery)
    /**
     * Reads each item's path back through the gallery adapter, in display order.
     */
    private fun paths() = (0 until grid().adapter!!.itemCount).map { (grid().adapter as com.mivovia.proeditor.adapters.GalleryImgAdapter).getItem(it).path }
    private fun cell(position: Int) = grid().findViewHolderForAdapterPosition(position)!!.itemView
    private fun marked(position: Int) = cell(position).findViewById<View>(R.id.iconCheck).visibility == View.VISIBLE
    private fun longPress(position: Int) = TestDevice.longPress(grid(), cell(position).left + 10f, cell(position).top + 10f)

    @Test
    fun showsTheNewestAlbumAndOpensAnImage() {
        // Newest comes first: b2 (3_000_000_000) before b1 (2_000_000_000), and City and Pro
        // Editor are absent.
        assertEquals(listOf(beach2.path, beach1.path), paths())
        TestDevice.idleUntil { (0..1).all { cell(it).findViewById<ImageView>(R.id.imageView).drawable != null } }
        val preferences = activity.getSharedPreferences("pro_editor_SP", Context.MODE_PRIVATE)
        // Only the shown album is stored, as its name mapped to true.
        assertEquals(mapOf("Beach" to true), preferences.all)

        TestDevice.tap(grid(), cell(1).left + 10f, cell(1).top + 10f)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, started.component!!.className)
        // The tap opens the editor on that cell's file through the IMG_PATH extra.
        assertEquals(beach1.path, started.getStringExtra("IMG_PATH"))
    }

    @Test
    fun theAlbumsDialogChoosesTheAlbums() {
        shadowOf(activity).clickMenuItem(R.id.action_browse)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        TestDevice.idle()
        assertEquals("Photo Albums", shadowOf(dialog).title)
        val boxes = TestDevice.find(dialog.window!!.decorView, CheckBox::class.java)
        // Only Beach and City are offered; the Pro Editor album and the missing file's album are
        // not.
        assertEquals(listOf("Beach" to true, "City" to false), boxes.map { it.text.toString() to it.isChecked })
        boxes[1].performClick()
        // The choice is written as soon as the box is clicked, before the dialog is confirmed.
        assertTrue(activity.getSharedPreferences("pro_editor_SP", Context.MODE_PRIVATE).getBoolean("City", false))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestDevice.idle()
        // With City switched on, the grid reloads with both Beach images and City's one.
        assertEquals(3, paths().size)
    }

    @Test
    fun longClicksMarkAndDeleteRemoves() {
        longPress(0)
        assertTrue(marked(0))
        // A mark adds the delete action to the bar, and removing the last mark takes it away
        // again.
        assertEquals(listOf(R.id.action_browse, R.id.action_delete), TestDevice.barItems(activity))
        longPress(0)
        assertFalse(marked(0))
        assertEquals(listOf(R.id.action_browse), TestDevice.barItems(activity))

        longPress(1)
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        TestDevice.idle()
        // Deleting removes the file, the grid item and the file's MediaStore row.
        assertFalse(beach1.exists())
        assertEquals(listOf(beach2.path), paths())
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", arrayOf(beach1.path), null)!!
            .use { assertEquals(0, it.count) }
        assertEquals(listOf(R.id.action_browse), TestDevice.barItems(activity))
    }

    @Test
    fun refreshingOrLeavingTheTabDropsTheMarks() {
        longPress(0)
        fragment().onRefresh()
        TestDevice.idle()
        assertFalse(marked(0))
        assertEquals(listOf(R.id.action_browse), TestDevice.barItems(activity))

        longPress(0)
        // Leaving the tab reaches the fragment through setUserVisibleHint, which
        // MainPagerAdapter's constructor keeps.
        activity.findViewById<ViewPager>(R.id.viewpager_main).currentItem = 1
        TestDevice.idle()
        assertFalse(marked(0))
    }

    /**
     * single() fails unless exactly one MainFragment is attached.
     */
    private fun fragment() = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
}
