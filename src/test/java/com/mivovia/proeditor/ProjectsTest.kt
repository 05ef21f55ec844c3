/*
 * Tests the Projects tab and ImageViewerActivity on images saved into the app's "Pro Editor"
 * folder. It checks listing newest first, opening the viewer and deleting, then fitting, rotating,
 * zooming and sharing inside the viewer. project() writes each image both as a file and as a
 * MediaStore row, the way a save from the editor appears to the rest of the app.
 */
package com.mivovia.proeditor

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.os.Environment
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.mivovia.proeditor.adapters.GalleryImgAdapter
import com.mivovia.proeditor.customview.CanvasImgViewer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {

    /** A PNG saved into the app's "Pro Editor" album and its MediaStore row, as the editor saves one. */
    private fun project(name: String, added: Long): File {
        val app = RuntimeEnvironment.getApplication()
        // The folder sits under the app's external files directory. relativeTo turns it into the
        // path from external storage that TestDevice.image takes, so it assumes the first lies
        // under the second.
        val saved = File(app.getExternalFilesDir(null), "Pro Editor/$name")
        // The file time is given in milliseconds and DATE_ADDED in seconds, so both hold the same
        // moment.
        TestDevice.image(saved.relativeTo(Environment.getExternalStorageDirectory()).path, added * 1000)
        val row = ContentValues()
        row.put(MediaStore.Images.Media.DATA, saved.path)
        row.put(MediaStore.Images.Media.DATE_ADDED, added)
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)
        return saved
    }

    @Test
    fun listsTheSavedImagesNewestFirstAndOpensTheViewer() {
        // This gallery image is newer than both projects, which shows the Projects list ignores
        // albums outside its own folder.
        TestDevice.image("Beach/b1.png", 5_000_000_000)
        TestDevice.start()
        val older = project("PE_1.png", 1_000_000)
        val newer = project("PE_2.png", 2_000_000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ViewPager>(R.id.viewpager_main).currentItem = 1
        TestDevice.idle()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_project_img)
        val adapter = grid.adapter as GalleryImgAdapter
        // 2_000_000 seconds comes before 1_000_000: newest first.
        assertEquals(listOf(newer.path, older.path), (0 until adapter.itemCount).map { adapter.getItem(it).path })
        // The Projects tab adds no action bar items, not even browse.
        assertEquals(emptyList<Int>(), TestDevice.barItems(activity))

        val cell = grid.findViewHolderForAdapterPosition(1)!!.itemView
        TestDevice.tap(grid, cell.left + 10f, cell.top + 10f)
        val started = shadowOf(activity).nextStartedActivity
        // A project opens in the viewer, not in the editor.
        assertEquals(ImageViewerActivity::class.java.name, started.component!!.className)
        assertEquals(older.path, started.getStringExtra("IMG_PATH"))

        TestDevice.longPress(grid, cell.left + 10f, cell.top + 10f)
        // A marked project offers only delete.
        assertEquals(listOf(R.id.action_delete), TestDevice.barItems(activity))
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        TestDevice.idle()
        assertFalse(older.exists())
        assertEquals(1, grid.adapter!!.itemCount)
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    fun theViewerFitsRotatesZoomsAndShares() {
        TestDevice.start()
        val image = project("PE_1.png", 1_000_000)
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java,
            Intent().putExtra("IMG_PATH", image.path)).setup().get()
        TestDevice.idle()
        fun canvas() = viewer.findViewById<CanvasImgViewer>(R.id.canvasImgViewer)
        // A 4:3 image fitted to 320 wide is 240 high.
        assertEquals(320, canvas().width)
        assertEquals(240, canvas().height)
        // Clockwise: the red left half goes to the top, then to the right.
        viewer.findViewById<View>(R.id.btn_rotate).performClick()
        TestDevice.idle()
        // Turned sideways on the tall screen, it still fits the screen's width.
        assertEquals(320, canvas().width)
        var drawn = TestDevice.render(canvas())
        assertEquals(Color.RED, drawn.getPixel(drawn.width / 2, 5))
        assertEquals(Color.BLUE, drawn.getPixel(drawn.width / 2, drawn.height - 5))
        viewer.findViewById<View>(R.id.btn_rotate).performClick()
        TestDevice.idle()
        drawn = TestDevice.render(canvas())
        // Two clockwise turns make half a turn, so the red left half now sits on the right and
        // blue on the left.
        assertEquals(Color.BLUE, drawn.getPixel(5, drawn.height / 2))
        assertEquals(Color.RED, drawn.getPixel(drawn.width - 5, drawn.height / 2))

        TestDevice.pinch(canvas(), 200f, 300f)
        assertEquals(1.5f, canvas().scaleX, 0.1f)
        TestDevice.pinch(canvas(), 200f, 600f)
        // The second pinch would multiply 1.5 by a further 600 / 200 = 3, giving 4.5; the test
        // expects the scale to stop at 4.
        assertEquals(4f, canvas().scaleX, 0.001f)

        viewer.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent under EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        // A content URI that the receiver is allowed to read, and that opens the image's file.
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the URI through the viewer's own resolver returns the file's exact bytes.
        assertArrayEquals(image.readBytes(), viewer.contentResolver.openInputStream(stream)!!.use { it.readBytes() })

        viewer.findViewById<View>(R.id.btn_back).performClick()
        // Back finishes the viewer.
        assertTrue(viewer.isFinishing)
    }
}
