/*
 * Holds a gallery cell's thumbnail, check icon and tint view, each found once per holder so
 * binding skips the lookups.
 */
package com.mivovia.proeditor.viewholders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.mivovia.proeditor.R

class GalleryImgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = view.findViewById(R.id.imageView)
    val iconCheck: ImageView = view.findViewById(R.id.iconCheck)
    val tintView: View = view.findViewById(R.id.tintView)
}
