/*
 * Shows device images in a grid grouped by album, lets the user choose which albums appear, open
 * an image in the editor, or select images with long presses and delete them. Album names are read
 * from MediaStore once, when the view is created. A boolean per album in private preferences
 * decides which albums loadReyclerView pulls into a freshly built adapter. Long presses toggle an
 * item's select flag and mirror its path in imgToDel, which controls the delete action through
 * showActionDelete and updateMenuItem. Each path that rebuilds the adapter resets selection, so
 * each also clears imgToDel and hides the delete action.
 */
package com.mivovia.proeditor.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.mivovia.proeditor.EditorActivity
import com.mivovia.proeditor.R
import com.mivovia.proeditor.adapters.AlbumCheckedDialogAdapter
import com.mivovia.proeditor.adapters.GalleryImgAdapter
import com.mivovia.proeditor.data.GalleryImage
import com.mivovia.proeditor.utility.GridSpacingItemDecoration
import com.mivovia.proeditor.utility.RecyclerItemClickListener
import com.mivovia.proeditor.utility.Utility

import java.io.File
import java.util.ArrayList

class MainFragment : Fragment(), RecyclerItemClickListener.OnRecyclerClickListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var recyclerImg: RecyclerView
    private lateinit var galleryImgAdapter: GalleryImgAdapter
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Set true by long presses that leave imgToDel non-empty, and set false by every reset of the
     * selection.
     */
    private var showActionDelete: Boolean = false
    /**
     * Captured in onPrepareOptionsMenu and null until then. While it is null, updateMenuItem does
     * nothing, and the flag takes effect at the next menu preparation.
     */
    private var menu: Menu? = null
    /**
     * Holds the absolute file paths of images selected by long press, in selection order. A path
     * is added only when its item was unselected, so it holds no duplicates.
     */
    private var imgToDel = ArrayList<String>()

    /**
     * Album display names, ordered by the most recently modified image in each album. They also
     * serve as the preference keys for album visibility.
     */
    private var buckets = ArrayList<String>()

    private lateinit var editorSP: SharedPreferences.Editor
    private lateinit var preferences: SharedPreferences

    private lateinit var adView: AdView // admob add banner

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        this.menu = menu
        updateMenuItem(menu)
    }

    private fun updateMenuItem(menu: Menu?) {
        val deleteItem = menu?.findItem(R.id.action_delete)
        deleteItem?.isVisible = showActionDelete
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var returnValue = true
        when (item.itemId) {
            R.id.action_browse -> albumSelectDialog()
            R.id.action_delete -> {
                // Deleting before reloading lets the reload query MediaStore after the rows are
                // gone. The new adapter has no selections, so the list and the delete action are
                // reset to match.
                deleteImages()
                loadReyclerView()
                if (imgToDel.size > 0)
                    imgToDel.clear()
                showActionDelete = false
                updateMenuItem(menu)
            }
            else -> returnValue = super.onOptionsItemSelected(item)
        }

        return returnValue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_main, container, false)

        // The same column count feeds both the layout manager and the spacing decoration, so the
        // gaps line up with the grid.
        val spanCount = Utility.calculateNoOfColumns(context!!) //get span count for recyclerview
        preferences = context!!.getSharedPreferences("pro_editor_SP", Context.MODE_PRIVATE)
        editorSP = preferences.edit()

        buckets = getImageBuckets()
        // This applies only when the first album has no stored choice yet. The album of the most
        // recently modified image is shown by default so the grid isn't empty, and an existing
        // false choice is kept.
        if (buckets.isNotEmpty() && !preferences.contains(buckets[0])) {
            editorSP.putBoolean(buckets[0], true).apply()
        }
        recyclerImg = view.findViewById(R.id.recycler_img_gallery)
        recyclerImg.layoutManager = GridLayoutManager(context!!, spanCount)
        recyclerImg.addItemDecoration(GridSpacingItemDecoration(spanCount, 8, false)) //add recyclerview decoration to align images
        loadReyclerView()

        recyclerImg.addOnItemTouchListener(RecyclerItemClickListener(context!!, recyclerImg, this))

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light)

        adView = view.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        return view

    }

    /**
     * When the page is hidden, pending selections are dropped. The grid is rebuilt only if
     * something was selected, because selection flags live in the adapter's items.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) {
            if (imgToDel.size > 0) {
                imgToDel.clear()
                loadReyclerView()
            }
            showActionDelete = false
            updateMenuItem(menu)
        }
    }

    override fun onRefresh() {
        // Re-queries the images of the visible albums but keeps the buckets list. Albums that
        // appeared after onCreateView are not offered until the view is created again.
        loadReyclerView()
        mSwipeRefreshLayout.isRefreshing = false

        if (imgToDel.size > 0)
            imgToDel.clear()
        showActionDelete = false
        updateMenuItem(menu)
    }


    /**
     * Builds a new list and adapter on each call, adding images album by album in buckets order; a
     * missing preference key counts as hidden. Example: with buckets [Camera, Screenshots] and
     * only Camera set true, Camera's images alone are shown, newest added first.
     */
    private fun loadReyclerView() {
        val galleryImages_arrays = ArrayList<GalleryImage>()
        if (!galleryImages_arrays.isEmpty()) galleryImages_arrays.clear()
        for (bck in buckets) {
            if (preferences.getBoolean(bck, false))
                galleryImages_arrays.addAll(getImagesByBucket(bck))
        }
        galleryImgAdapter = GalleryImgAdapter(galleryImages_arrays, context!!)
        recyclerImg.adapter = galleryImgAdapter
    }

    private fun getImageBuckets(): ArrayList<String> {
        val bucketNames = ArrayList<String>()

        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val selectBucketProjection = arrayOf(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)
        val cursor = context!!.contentResolver.query(images, selectBucketProjection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC")!!

        // Rows arrive newest-modified first, so the first row of each album fixes its position.
        // Example: rows Camera, Camera, Screenshots, Camera give [Camera, Screenshots].
        while (cursor.moveToNext()) {
            val bucket = cursor.getString(cursor.getColumnIndex(selectBucketProjection[0]))
            val path = cursor.getString(cursor.getColumnIndex(selectBucketProjection[1]))
            // each album once, skipping missing files and the "Pro Editor" album
            if (File(path).exists() && !bucketNames.contains(bucket) && bucket != "Pro Editor") {
                bucketNames.add(bucket)
            }
        }
        cursor.close()
        return bucketNames
    }

    private fun getImagesByBucket(bucket: String): ArrayList<GalleryImage> {
        val selectBucketProjection = arrayOf(MediaStore.Images.Media.DATA)
        val images = ArrayList<GalleryImage>()
        // Rows are matched by album display name, so folders sharing a name are merged. Unlike
        // getImageBuckets, rows whose file is missing are not filtered out here.
        val cursor = context!!.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                selectBucketProjection,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " =?",
                arrayOf(bucket),
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")
        // A null cursor yields an empty list, so that album contributes nothing to the grid.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val path = cursor.getString(cursor.getColumnIndex(selectBucketProjection[0]))
                images.add(GalleryImage(path, false))

            }
            cursor.close()
        }
        return images
    }

    // function show dialog box view category and select it
    private fun albumSelectDialog() {
        val dialog = AlertDialog.Builder(context)

        val mView = layoutInflater.inflate(R.layout.dialog_album_checked, null)

        val rvAlbumCheckBox = mView.findViewById<RecyclerView>(R.id.rv_album_checkbox)
        rvAlbumCheckBox.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val albumCheckDialogAdapter = AlbumCheckedDialogAdapter(buckets, context!!)
        rvAlbumCheckBox.adapter = albumCheckDialogAdapter

        dialog.setView(mView)
        dialog.setTitle("Photo Albums")
        // The OK button rebuilds the grid, which rereads each album's preference flag.
        dialog.setPositiveButton("OK") { _, _ -> loadReyclerView() }

        dialog.show()
    }

    private fun deleteImages() {


        // The MediaStore row is removed by its DATA path only when the file existed. A path whose
        // file is already gone is skipped entirely.
        for (path in imgToDel) {
            val photo = File(path)
            if (photo.exists()) {
                photo.delete()
                val contentResolver = context?.contentResolver
                contentResolver?.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", arrayOf(path))
            }
        }

        // Afterwards the whole external storage root is rescanned. On API 16 and above this goes
        // through MediaScannerConnection; otherwise it uses the scan-file broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaScannerConnection.scanFile(context, arrayOf(Environment.getExternalStorageDirectory().toString()), null, null)
        } else {
            context?.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())))
        }
    }

    override fun onItemClick(view: View, position: Int) {
        val img = galleryImgAdapter.getItem(position)
        val path = img.path
        val intent = Intent(context, EditorActivity::class.java)
        // The editor receives the absolute file path under the IMG_PATH extra.
        intent.putExtra("IMG_PATH", path)
        startActivity(intent)
    }

    override fun onItemLongClick(view: View, position: Int) {
        val path = galleryImgAdapter.getItem(position).path
        val isSelect = galleryImgAdapter.getItem(position).select
        val galleryImage = galleryImgAdapter.getItem(position)
        // toggle the selection and keep the list of images to delete in sync
        if (!isSelect) {
            galleryImage.select = true
            galleryImgAdapter.notifyItemChanged(position)

            imgToDel.add(path)
        } else {
            galleryImage.select = false
            if (imgToDel.contains(path))
                imgToDel.remove(path)

            galleryImgAdapter.notifyItemChanged(position)

        }
        // The delete action is shown while at least one path remains selected. Example:
        // long-pressing the same image twice adds and then removes its path, leaving the list
        // empty and the action hidden.
        if (imgToDel.size > 0) {
            showActionDelete = true
            updateMenuItem(menu)
        } else {
            showActionDelete = false
            updateMenuItem(menu)
        }
    }

}
