/*
 * Sets up device conditions for Robolectric UI tests and drives views with synthetic touches.
 * image writes a PNG under external storage, and start registers the MediaStoreProvider stub,
 * whose creation indexes the image files present at that moment, so images should be written
 * before start to be found. The touch helpers send MotionEvents straight to a view and then drain
 * the main looper so posted work runs. render and barItems read back what the views currently
 * show.
 */
package com.mivovia.proeditor

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.menu.ActionMenuItemView

import com.mivovia.proeditor.stubs.MediaStoreProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The device's part of the tests: images on storage, the MediaStore, the permission, touches. */
object TestDevice {

    /** A w x h PNG whose left half is [left] and right half [right], last modified at [modified]. */
    fun image(path: String, modified: Long, w: Int = 400, h: Int = 300, left: Int = Color.RED, right: Int = Color.BLUE): File {
        // The path is relative to the external storage root, and mkdirs creates any missing
        // folders above the file.
        val file = File(Environment.getExternalStorageDirectory(), path)
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The whole bitmap is first filled with right, then columns 0 up to w/2 are painted over
        // with left; for w = 400, columns 0 to 199 are left and 200 to 399 are right.
        bitmap.eraseColor(right)
        Canvas(bitmap).drawRect(0f, 0f, w / 2f, h.toFloat(), Paint().apply { color = left })
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The time is in milliseconds, while the MediaStore stub stores it divided by 1000, so
        // 1500 becomes a date_modified of 1.
        file.setLastModified(modified)
        return file
    }

    /** Registers the MediaStore (which indexes what is on storage now) and grants storage. */
    fun start(grant: Boolean = true) {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // With grant false, only the provider is registered and storage permissions stay as the
        // shadow application already has them.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Runs the main looper (and waits for other threads) until [done] holds. */
    fun idleUntil(done: () -> Boolean) {
        // The loop gives up after 200 rounds, which is at least 5 seconds of sleeping; the sleep
        // lets threads that the looper does not drive make progress between checks.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now, and the meta state is 0.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(view: View, x: Float, y: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
        idle()
    }

    fun longPress(view: View, x: Float, y: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        // Advancing the looper clock by one second before the release lets delayed callbacks, such
        // as a long-press timeout, run while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(view, MotionEvent.ACTION_UP, x, y)
        idle()
    }

    /** A drag through the given points, x and y alternating. */
    fun drag(view: View, vararg points: Float) {
        // The first pair is the down and each later pair is a move. The up repeats the last pair,
        // so drag(v, 0f, 0f, 50f, 0f) sends down at (0,0), a move to (50,0) and an up at (50,0).
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1])
        for (i in 2 until points.size step 2) touch(view, MotionEvent.ACTION_MOVE, points[i], points[i + 1])
        touch(view, MotionEvent.ACTION_UP, points[points.size - 2], points[points.size - 1])
        idle()
    }

    /** Two fingers, centred on (100,100), moving from [from] to [to] pixels apart in five steps. */
    fun pinch(view: View, from: Float, to: Float) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, span: Float, fingers: Int) {
            val ids = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // Pointer 0 sits at 100 - span/2 and pointer 1 at 100 + span/2; with span 100 that
            // gives x = 50 and x = 150. A one-finger event carries only the left pointer.
            val at = Array(fingers) { MotionEvent.PointerCoords().apply { x = 100f + (it * 2 - 1) * span / 2; y = 100f; pressure = 1f; size = 1f } }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, ids, at, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        // This puts pointer index 1 into the action's index bits, so the POINTER_DOWN and
        // POINTER_UP events refer to the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, from, 1)
        send(MotionEvent.ACTION_POINTER_DOWN or second, from, 2)
        // The span moves in equal fifths, so from 100 to 200 the moves are 120, 140, 160, 180 and
        // 200, ending at the span that the pointer-up uses.
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 2)
        send(MotionEvent.ACTION_POINTER_UP or second, to, 2)
        send(MotionEvent.ACTION_UP, to, 1)
        idle()
    }

    fun render(view: View): Bitmap {
        // The view must already be laid out, because Bitmap.createBitmap throws when the width or
        // height is zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** The ids of the menu items that the action bar shows. */
    fun barItems(activity: android.app.Activity): List<Int> {
        // Idling first lets any pending menu update reach the view tree before it is searched.
        idle()
        // isShown drops items that are hidden themselves or sit under a hidden ancestor.
        return find(activity.window.decorView, ActionMenuItemView::class.java).filter { it.isShown }.map { it.itemData.itemId }
    }

    fun <T : View> find(root: View, type: Class<T>): List<T> {
        // The search is depth-first in child order, and it does not look inside a view that
        // already matches.
        if (type.isInstance(root)) return listOf(type.cast(root)!!)
        if (root !is ViewGroup) return emptyList()
        return (0 until root.childCount).flatMap { find(root.getChildAt(it), type) }
    }
}
