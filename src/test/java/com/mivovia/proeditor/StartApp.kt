package com.mivovia.proeditor

import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The start: `mvn test -Dtest=StartApp -Dalbums=DIR`. It does the device's part only (each
 * sub-folder of DIR becomes an album on external storage, the MediaStore stand-in is registered,
 * the storage permission is granted), then starts MainActivity, prints what it shows and saves a
 * PNG of the window as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Without -Dalbums the run stops with this message.
        val albums = File(System.getProperty("albums") ?: error("give the albums folder: -Dalbums=DIR"))
        val storage = Environment.getExternalStorageDirectory()
        // Only sub-folders become albums. A missing DIR makes listFiles return null and the !!
        // throw.
        for (album in albums.listFiles { f -> f.isDirectory }!!) {
            for (image in album.listFiles()!!) {
                val target = File(storage, "${album.name}/${image.name}")
                target.parentFile!!.mkdirs()
                // COPY_ATTRIBUTES keeps the files' times, which order the gallery.
                // REPLACE_EXISTING lets the run be repeated.
                Files.copy(image.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // This runs after the copies, so the albums are in place before the device part starts.
        TestDevice.start()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_img_gallery)
        // Glide decodes the thumbnails on its own threads and hands them to the main looper.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            val thumbs = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<ImageView>(R.id.imageView) }
            // An empty grid counts as loaded at once.
            if (thumbs.all { it.drawable != null }) break
            Thread.sleep(50)
        }

        val tabs = activity.findViewById<TabLayout>(R.id.tabs_main)
        println("Tabs: " + (0 until tabs.tabCount).joinToString { tabs.getTabAt(it)!!.text.toString() })
        println("Gallery images: " + grid.adapter!!.itemCount)

        val shot = TestDevice.render(activity.window.decorView)
        val png = File("target/start.png")
        // FileOutputStream does not create target/, so the directory must already exist.
        FileOutputStream(png).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }
}
