/*
 * Callbacks a crop screen fires when crop mode, line color or line width change.
 */
package com.mivovia.proeditor._interface

interface CropFragmentListener {
    // Crop mode
    fun onCropModeChanged(type : Int)

    // Line color
    fun onLineColorChanged(color : Int)
    fun onMultipleColorChanged()
    fun onLineWidthChanged(width : Float)
}
