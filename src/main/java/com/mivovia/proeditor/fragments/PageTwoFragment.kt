/*
 * Shows, in a grid, the images from the MediaStore bucket named "Pro Editor", newest first. A tap
 * opens an image in ImageViewerActivity, and long presses select images for deletion from the
 * options menu. The selection lives in imgToDel and the showActionDelete flag, and updateMenuItem
 * copies that flag onto the cached menu. Deleting, pulling to refresh and hiding the page each
 * clear the selection, reset the flag and update the menu. loadReyclerView builds a new adapter
 * from a fresh query every time it runs.
 */
package com.mivovia.proeditor.fragments

import android.content.Intent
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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.mivovia.proeditor.ImageViewerActivity
import com.mivovia.proeditor.R
import com.mivovia.proeditor.adapters.GalleryImgAdapter
import com.mivovia.proeditor.data.GalleryImage
import com.mivovia.proeditor.utility.GridSpacingItemDecoration
import com.mivovia.proeditor.utility.RecyclerItemClickListener
import com.mivovia.proeditor.utility.Utility

import java.io.File

class PageTwoFragment : Fragment(), RecyclerItemClickListener.OnRecyclerClickListener, SwipeRefreshLayout.OnRefreshListener
{

    private lateinit var recyclerImg: RecyclerView
    private  lateinit var galleryImgAdapter: GalleryImgAdapter
    private var showActionDelete : Boolean =false
    // Cached from onPrepareOptionsMenu so selection changes can toggle items later; it stays null
    // until the menu is first prepared, and updateMenuItem then does nothing.
    private var menu : Menu? = null
    // Paths of long-pressed images in selection order; a path is added only when its item was
    // unselected, so one item never adds its path twice.
    private val imgToDel = java.util.ArrayList<String>()
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var adView: AdView

    override fun onPrepareOptionsMenu(menu: Menu) {

        super.onPrepareOptionsMenu(menu)

        this.menu = menu

        updateMenuItem(menu)

    }

    private fun updateMenuItem(menu: Menu?) {

        // The delete action shows only while something is selected; the browse action is always
        // hidden on this page.
        menu?.findItem(R.id.action_delete)?.isVisible = showActionDelete
        menu?.findItem(R.id.action_browse)?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_delete -> {
                // Files are deleted before the reload so the new query no longer returns them; the
                // reload also rebuilds every item with select false, which clears the selection
                // marks.
                deleteImages()
                loadReyclerView()
                if(imgToDel.size>0)
                    imgToDel.clear()

                showActionDelete = false

                updateMenuItem(menu)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)

        val rootView: View = inflater.inflate(R.layout.fragment_page_two, container, false)
        // context!! throws if the fragment is not attached when the view is created.
        val mNoOfColumns: Int = Utility.calculateNoOfColumns(context!!)
        recyclerImg = rootView.findViewById(R.id.recycler_project_img)
        recyclerImg.layoutManager = GridLayoutManager(context!!, mNoOfColumns)
        recyclerImg.addItemDecoration(GridSpacingItemDecoration(mNoOfColumns, 8, false))

        loadReyclerView()


        recyclerImg.addOnItemTouchListener(RecyclerItemClickListener(context!!, recyclerImg, this))

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_container)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setColorSchemeResources(
            R.color.colorAccent,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )

        //ads
        adView = rootView.findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        return rootView

    }


    // When the page is hidden the selection is dropped, and the grid is reloaded only if something
    // was selected, to clear the highlighted items.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {

        super.setUserVisibleHint(isVisibleToUser)

        if (!isVisibleToUser)
        {
            if(imgToDel.size>0){
                imgToDel.clear()
                loadReyclerView()
            }

            showActionDelete = false
            updateMenuItem(menu)
        }

    }
    override fun onRefresh() {
        loadReyclerView()

        // The load runs synchronously, so the spinner can be stopped right after it.
        mSwipeRefreshLayout.isRefreshing = false

        if(imgToDel.size>0)
            imgToDel.clear()

        showActionDelete = false
        updateMenuItem(menu)


    }

    private fun loadReyclerView()
    {

        val imgList = java.util.ArrayList<GalleryImage>()

        if (!imgList.isEmpty())
            imgList.clear()

        imgList.addAll(getImagesByBucket())

        galleryImgAdapter = GalleryImgAdapter(imgList, context!!)

        recyclerImg.adapter = galleryImgAdapter

    }

    // Queries only the DATA column (the file path) of images whose bucket name is bound to "Pro
    // Editor" through the ? placeholder; DATE_ADDED DESC puts the newest first. A null cursor
    // gives an empty list.
    private fun getImagesByBucket(): java.util.ArrayList<GalleryImage> {

        val galleryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +" =?"
        val selectionArgs = arrayOf("Pro Editor")
        val sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC"

        val images = java.util.ArrayList<GalleryImage>()

        val cur = context!!.contentResolver.query(galleryUri, projection, selection, selectionArgs, sortOrder)

        if (cur != null) {
            while (cur.moveToNext()) {
                val path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA))
                images.add(GalleryImage(path, false))
            }
            cur.close()
        }

        return images
    }

    private fun deleteImages() {

        // Paths whose file no longer exists are skipped; for the others, the file is removed and
        // then the MediaStore row with the same DATA path is deleted, so later queries do not
        // return it.
        for(imgPath: String in imgToDel){

            val file = File(imgPath)
            if (file.exists()) {
                file.delete()

                context?.contentResolver?.delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                    arrayOf(imgPath))
            }
        }
        // A single scan of the external storage root runs after the loop, even when no file was
        // deleted.
        callBroadCast()

    }

    private fun callBroadCast() {

        // Before Jelly Bean the scan is requested with a broadcast, and on Jelly Bean and later
        // through MediaScannerConnection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaScannerConnection.scanFile(
                context, arrayOf(Environment.getExternalStorageDirectory().toString()), null, null
            )
        } else {
            context?.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())
                )
            )
        }
    }

    override fun onItemClick(view: View, position: Int) {


        // The position indexes the adapter's current list, which loadReyclerView replaces on each
        // reload.
        val imgPath: String = galleryImgAdapter.getItem(position).path

        val intent = Intent(context, ImageViewerActivity::class.java)
        intent.putExtra("IMG_PATH", imgPath)
        startActivity(intent)

    }

    override fun onItemLongClick(view: View, position: Int) {

        val imgPath: String = galleryImgAdapter.getItem(position).path
        val isSelect: Boolean = galleryImgAdapter.getItem(position).select
        val item: GalleryImage = galleryImgAdapter.getItem(position)

        // Long press toggles the item: pressing an unselected item at position 3 marks it, adds
        // its path and makes the size 1, so delete is shown; pressing it again unmarks it, removes
        // the path, and at size 0 delete is hidden.
        if (!isSelect)
        {
            item.select = true
            galleryImgAdapter.notifyItemChanged(position)
            imgToDel.add(imgPath)
        }
        else
        {
            item.select = false

            if (imgToDel.contains(imgPath))
            {
                imgToDel.remove(imgPath)
            }
            galleryImgAdapter.notifyItemChanged(position)
        }
        if (imgToDel.size > 0)
        {
            showActionDelete = true
            updateMenuItem(menu)
        }
        else
        {
            showActionDelete = false
            updateMenuItem(menu)
        }

    }
}
