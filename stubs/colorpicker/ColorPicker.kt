// Stand-in for the Material colour-picker dialog (com.pes.androidmaterialcolorpickerdialog), which
// is not served and not rebuilt here. A small working dialog built in code: a preview of the
// current colour, red/green/blue seek bars (0-255) and a "Select" button that reports the colour.
package com.pes.androidmaterialcolorpickerdialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar

interface ColorPickerCallback {
    fun onColorChosen(color: Int)
}

class ColorPicker(activity: Activity, red: Int, green: Int, blue: Int) : Dialog(activity) {

    private var autoClose = false
    private var colorCallback: ColorPickerCallback? = null
    private val channels = intArrayOf(
        red.coerceIn(0, 255),
        green.coerceIn(0, 255),
        blue.coerceIn(0, 255)
    )
    private val preview = View(activity)

    init {
        val density = activity.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val previewHeight = (64 * density).toInt()
        root.addView(
            preview,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, previewHeight)
        )
        for (i in channels.indices) {
            val seekBar = SeekBar(activity)
            seekBar.max = 255
            seekBar.progress = channels[i]
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    channels[i] = progress
                    updatePreview()
                }

                override fun onStartTrackingTouch(bar: SeekBar) {}

                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
            root.addView(
                seekBar,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
        val select = Button(activity)
        select.text = "Select"
        select.setOnClickListener {
            colorCallback?.onColorChosen(currentColor())
            if (autoClose) {
                dismiss()
            }
        }
        root.addView(
            select,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        updatePreview()
        setContentView(root)
    }

    fun enableAutoClose() {
        autoClose = true
    }

    fun setCallback(callback: ColorPickerCallback) {
        colorCallback = callback
    }

    private fun currentColor(): Int = Color.rgb(channels[0], channels[1], channels[2])

    private fun updatePreview() {
        preview.setBackgroundColor(currentColor())
    }
}
