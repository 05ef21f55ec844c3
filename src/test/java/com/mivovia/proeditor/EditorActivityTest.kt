/*
 * Drives EditorActivity under Robolectric on one image. It covers fitting, rotating, dragging and
 * pinching, the upload round trip, the crop line settings, polygon taps, and cropping through
 * border, shadow and save. Each test starts from open(), which writes the image, readies the
 * device and builds the activity with the image's path in the IMG_PATH extra. Results are checked
 * by rendering the canvas views into bitmaps and reading single pixels or counting colours.
 */
package com.mivovia.proeditor

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mivovia.proeditor.customview.CanvasAfterCrop
import com.mivovia.proeditor.customview.CanvasEditor

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {

    private lateinit var controller: ActivityController<EditorActivity>
    private lateinit var activity: EditorActivity

    @Before
    fun open() {
        // The image is written before TestDevice.start(), the order every test here keeps. The
        // assertions treat it as 400 x 300, red on the left half and blue on the right.
        val file = TestDevice.image("Beach/wide.png", 1_000_000)
        TestDevice.start()
        val intent = Intent(Intent.ACTION_VIEW).putExtra("IMG_PATH", file.path)
        controller = Robolectric.buildActivity(EditorActivity::class.java, intent).setup()
        activity = controller.get()
        TestDevice.idle()
    }

    private fun editor() = activity.findViewById<CanvasEditor>(R.id.canvasEditor)
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { TestDevice.idle() }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    fun fitsRotatesAndMovesTheImage() {
        // 400x300 fitted into the 320 wide canvas, left half red.
        assertEquals(320, editor().width)
        // The height keeps the ratio: 300 × 320 / 400 = 240.
        assertEquals(240, editor().height)
        click(R.id.btn_rotate_right)
        // Turned sideways on the tall screen, it still fits the screen's width.
        assertEquals(320, editor().width)
        // Sideways the image is 300 x 400, so at 320 wide it is about 427 high, taller than it is
        // wide.
        assertTrue(editor().height > editor().width)
        val turned = TestDevice.render(editor())
        // Turning right moves the red left half to the top and the blue half to the bottom.
        assertEquals(Color.RED, turned.getPixel(turned.width / 2, 5))
        assertEquals(Color.BLUE, turned.getPixel(turned.width / 2, turned.height - 5))
        click(R.id.btn_rotate_left)
        click(R.id.btn_rotate_left)
        val back = TestDevice.render(editor())
        // One right turn and two left turns leave one left turn, which puts red at the bottom and
        // blue at the top.
        assertEquals(Color.BLUE, back.getPixel(back.width / 2, 5))

        TestDevice.drag(editor(), 100f, 100f, 130f, 120f, 160f, 140f)
        // The drag's total movement, from (100,100) to (160,140), becomes the translation: 60
        // across and 40 down.
        assertEquals(60f, editor().translationX, 1f)
        assertEquals(40f, editor().translationY, 1f)
        TestDevice.pinch(editor(), 200f, 300f)
        // The fingers' spread going from 200 to 300 gives a scale of 300 / 200 = 1.5.
        assertEquals(1.5f, editor().scaleX, 0.1f)
    }

    @Test
    fun uploadShowsTheImageThatComesBack() {
        // The server answers each request with the next queued response. Here that is a 200 x 150
        // PNG filled with GREEN, so the returned image can be told apart from the red and blue
        // original.
        val server = MockWebServer()
        val answer = Buffer()
        val green = android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888)
        green.eraseColor(GREEN)
        green.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, answer.outputStream())
        server.enqueue(MockResponse().setBody(answer))
        // ApiConfig reads this property when it builds the service, so it must be set before upL.
        // It is cleared in finally so later tests go back to the default address.
        System.setProperty("proeditor.api.url", server.url("/").toString())
        try {
            activity.upL()
            // Retrofit hands the result back through the main-thread handler, so the test keeps
            // idling until the canvas shows the returned image at (5,5).
            TestDevice.idleUntil { TestDevice.render(editor()).getPixel(5, 5) == GREEN }
            val request = server.takeRequest()
            assertTrue(request.body.readUtf8().contains("name=\"image_file\"; filename=\"wide.png\""))
            // With the server shut down, the second upload cannot connect, and the activity is
            // expected to say so in a toast.
            server.shutdown()
            activity.upL()
            TestDevice.idleUntil { ShadowToast.getTextOfLatestToast() == "Connection error" }
        } finally {
            System.clearProperty("proeditor.api.url")
        }
    }

    private fun sheetView(type: Class<*>): View {
        TestDevice.idle()
        // first throws if no fragment of that type is attached, and requireView throws if its view
        // does not exist yet; the idle comes first for that reason.
        return activity.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView()
    }

    private fun pickColour(list: RecyclerView, position: Int) {
        (list.findViewHolderForAdapterPosition(position)!!.itemView as android.view.ViewGroup).getChildAt(0).performClick()
        TestDevice.idle()
    }

    @Test
    fun cropSettingsSetTheLine() {
        click(R.id.btn_next_step)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.step_rotate).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.step_crop).visibility)
        click(R.id.btn_crop_settings)
        val sheet = sheetView(com.mivovia.proeditor.fragments.bottom_dialog.CropSettingsFragment::class.java)
        pickColour(sheet.findViewById(R.id.rv_line_color), 4)
        sheet.findViewById<SeekBar>(R.id.seekbar_line_width).progress = 35
        TestDevice.drag(editor(), 20f, 100f, 60f, 100f, 100f, 100f)
        // A 20 pixel wide green line: the column at x = 60 is green from y = 90 to 110.
        val drawn = TestDevice.render(editor())
        assertEquals(GREEN, drawn.getPixel(60, 92))
        // (60,85) is 15 above the line's centre, beyond half of its 20 pixel width, so the image's
        // red shows there.
        assertEquals(Color.RED, drawn.getPixel(60, 85))
        click(R.id.btn_clear_selection)
        assertEquals(0, count(TestDevice.render(editor()), GREEN))

        // The picker, the first colour entry, sets the line to the chosen colour.
        pickColour(sheet.findViewById(R.id.rv_line_color), 0)
        val picker = ShadowDialog.getLatestDialog()
        val bars = TestDevice.find(picker.window!!.decorView, SeekBar::class.java)
        // The three bars stand for red, green and blue in that order, as the expected
        // Color.rgb(10, 20, 30) shows.
        bars[0].progress = 10; bars[1].progress = 20; bars[2].progress = 30
        TestDevice.find(picker.window!!.decorView, Button::class.java).single().performClick()
        assertTrue(!picker.isShowing)
        TestDevice.drag(editor(), 20f, 100f, 60f, 100f, 100f, 100f)
        assertEquals(Color.rgb(10, 20, 30), TestDevice.render(editor()).getPixel(60, 100))
        sheet.findViewById<View>(R.id.btn_close_dialog).performClick()
        TestDevice.idle()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun polygonTapsCloseNearTheFirstPoint() {
        click(R.id.btn_next_step)
        click(R.id.btn_crop_settings)
        val sheet = sheetView(com.mivovia.proeditor.fragments.bottom_dialog.CropSettingsFragment::class.java)
        pickColour(sheet.findViewById(R.id.rv_line_color), 4)
        sheet.findViewById<RadioButton>(R.id.RB_singletouch_mode).performClick()
        for (p in listOf(20f to 20f, 200f to 20f, 20f to 200f, 40f to 40f, 300f to 200f)) TestDevice.tap(editor(), p.first, p.second)
        val drawn = TestDevice.render(editor())
        // The tap at (40,40) snapped to (20,20) and closed the shape; (300,200) came too late.
        assertEquals(GREEN, drawn.getPixel(20, 110))
        // A segment from (40,40) to (20,20) would cross (30,30). Red here shows that the tap
        // snapped instead of adding a corner, and that the inside is not filled.
        assertEquals(Color.RED, drawn.getPixel(30, 30))
        // A segment to (300,200) would cross (250,200), which still shows the blue of the image's
        // right half.
        assertEquals(Color.BLUE, drawn.getPixel(250, 200))
    }

    @Test
    fun cropBorderAndSave() {
        click(R.id.btn_next_step)
        click(R.id.btn_crop_settings)
        sheetView(com.mivovia.proeditor.fragments.bottom_dialog.CropSettingsFragment::class.java)
            .findViewById<RadioButton>(R.id.RB_singletouch_mode).performClick()
        // These are the four corners of a 180 x 100 rectangle, then (22,22), which is close enough
        // to (20,20) to close it.
        for (p in listOf(20f to 20f, 200f to 20f, 200f to 120f, 20f to 120f, 22f to 22f)) TestDevice.tap(editor(), p.first, p.second)
        click(R.id.btn_start_crop)
        for (id in listOf(R.id.btn_crop_settings, R.id.btn_clear_selection, R.id.btn_start_crop))
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        for (id in listOf(R.id.btn_save_image, R.id.btn_back, R.id.btn_add_border))
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)

        click(R.id.btn_add_border)
        val sheet = sheetView(com.mivovia.proeditor.fragments.bottom_dialog.ImgOptionConfigFragment::class.java)
        val afterCrop = activity.findViewById<CanvasAfterCrop>(R.id.canvasAfterCrop)
        val plain = TestDevice.render(afterCrop)
        sheet.findViewById<SeekBar>(R.id.seekbar_border_width).progress = 10
        pickColour(sheet.findViewById(R.id.rv_border_color), 4)
        val bordered = TestDevice.render(afterCrop)
        // With width progress 10 the border paints more than 500 GREEN pixels, while the plain
        // render has none.
        assertTrue(count(bordered, GREEN) > 500)
        assertEquals(0, count(plain, GREEN))
        for (id in listOf(R.id.RB_miter, R.id.RB_butt, R.id.toggle_btn_shadow)) {
            val before = TestDevice.render(afterCrop)
            sheet.findViewById<View>(id).performClick()
            assertTrue(!before.sameAs(TestDevice.render(afterCrop)))
        }
        // A save with the border and shadow, then one without: nothing of the first stays in the second.
        click(R.id.btn_save_image)
        // The first save is deleted so that single() below finds only the second one.
        File(activity.getExternalFilesDir(null), "Pro Editor").listFiles()!!.single().delete()
        sheet.findViewById<ToggleButton>(R.id.toggle_btn_shadow).performClick()
        sheet.findViewById<SeekBar>(R.id.seekbar_border_width).progress = 0

        click(R.id.btn_save_image)
        assertEquals("Image Saving...", ShadowToast.getTextOfLatestToast())
        val saved = File(activity.getExternalFilesDir(null), "Pro Editor").listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("PE_\\d{8}_\\d{6}\\.png")))
        val png = BitmapFactory.decodeFile(saved.path)
        // The 180 x 100 rectangle, trimmed: red on the left, blue past x = 160 of the editor, to its last pixel.
        assertEquals(180, png.width)
        assertEquals(100, png.height)
        assertEquals(Color.RED, png.getPixel(5, 5))
        assertEquals(Color.BLUE, png.getPixel(179, 99))
        // The saved file also gets a MediaStore row whose bucket is the "Pro Editor" folder.
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("bucket_display_name"),
            "_data=?", arrayOf(saved.path), null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Pro Editor", it.getString(0))
        }
        click(R.id.btn_back)
        assertTrue(activity.isFinishing)
    }

    private fun count(bitmap: android.graphics.Bitmap, colour: Int) =
        (0 until bitmap.width).sumOf { x -> (0 until bitmap.height).count { y -> bitmap.getPixel(x, y) == colour } }

    companion object {
        /**
         * This is the colour the tests expect from entry 4 of the line and border palettes.
         */
        private const val GREEN = 0xFF4CAF50.toInt()
    }
}
