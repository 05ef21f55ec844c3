/*
 * Binds gallery images to grid cells. Each cell loads its image path through Glide and shows a
 * check icon and tint overlay when the item's select flag is set. getItem exposes the backing
 * entry for a position.
 */
package com.mivovia.proeditor.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.mivovia.proeditor.R
import com.mivovia.proeditor.data.GalleryImage
import com.mivovia.proeditor.viewholders.GalleryImgViewHolder

class GalleryImgAdapter(private val items: ArrayList<GalleryImage>, val context: Context) : RecyclerView.Adapter<GalleryImgViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryImgViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_gallery_item, parent, false)
        return GalleryImgViewHolder(itemView)
    }

    override fun getItemCount() = items.size

    fun getItem(position: Int) = items[position]

    override fun onBindViewHolder(holder: GalleryImgViewHolder,position: Int) {
        val path = items[position].path
        val imgView = holder.imageView
        // Both branches set visibility, because a recycled holder may still show a previous item's
        // selection.
        if (items[position].select) {
            holder.iconCheck.visibility = View.VISIBLE
            holder.tintView.visibility = View.VISIBLE
        } else {
            holder.iconCheck.visibility = View.GONE
            holder.tintView.visibility = View.GONE
        }
        // Images are decoded at 180x180 and center-cropped, so each cell shows a square thumbnail.
        // DiskCacheStrategy.ALL caches both the original and the resized data.
        val requestOption: RequestOptions = RequestOptions.overrideOf(180, 180)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
        // The request is tied to the adapter's context, and into() replaces any earlier load
        // pending on the recycled ImageView.
        Glide.with(context)
            .load(path)
            .apply(requestOption)
            .into(imgView)
    }
}
