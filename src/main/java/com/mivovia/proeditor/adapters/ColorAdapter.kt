/*
 * Shows a color palette. Position 0 is always a multiple-color entry with its own layout, and
 * every other position is a single swatch tinted with its list color. Clicks go to
 * ColorSelectedListener, which gets the color for swatches and no argument for the multiple entry.
 * The color stored at index 0 is therefore never displayed, because that position ignores it.
 */
package com.mivovia.proeditor.adapters

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivovia.proeditor.R

class ColorAdapter(private val colorList: List<Int>,
                   private val listener: ColorSelectedListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var colorBox: View = view.findViewById(R.id.color_section)
    }

    inner class MultipleColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var colorBox: View = view.findViewById(R.id.color_multiple_section)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = LayoutInflater.from(parent.context)
        // Any view type other than MULTIPLE_COLOR gets the single-swatch layout.
        return if (viewType != MULTIPLE_COLOR) {
            val itemView = inflate.inflate(R.layout.recyclerview_color_item, parent, false)
            ColorViewHolder(itemView)
        } else {
            val itemView = inflate.inflate(
                R.layout.recyclerview_color_item_2,
                parent,
                false
            )
            MultipleColorViewHolder(itemView)
        }
    }

    override fun getItemCount(): Int {
        return colorList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val colorItem = colorList[position]
        if (holder is ColorViewHolder) {
            // DARKEN keeps the darker of the background pixels and the color, so on a white
            // background the color shows unchanged.
            holder.colorBox.background.setColorFilter(colorItem, PorterDuff.Mode.DARKEN)
            holder.colorBox.setOnClickListener {
                listener.onColorSelectedListener(colorItem)
            }
        } else if (holder is MultipleColorViewHolder){
            holder.colorBox.setOnClickListener{
                listener.onMultipleColorSelectedListener()
            }
        } else throw IllegalArgumentException()
    }

    interface ColorSelectedListener {
        fun onColorSelectedListener(color: Int)
        fun onMultipleColorSelectedListener()
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 maps to MULTIPLE_COLOR, so an empty list has no multiple entry.
        return if (position == 0) MULTIPLE_COLOR else SINGLE_COLOR
    }

    companion object {
        const val MULTIPLE_COLOR = 0
        const val SINGLE_COLOR = 1
    }
}
