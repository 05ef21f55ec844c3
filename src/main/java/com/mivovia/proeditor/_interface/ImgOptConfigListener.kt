/*
 * Callbacks for changes to border color, width, stroke join and cap, and shadow on or off.
 */
package com.mivovia.proeditor._interface

interface ImgOptConfigListener {
    fun onBorderColorChanged(color : Int)
    fun onBorderMultipleColorChanged()
    fun onBorderWidthChanged(width : Float)

    fun onStrokeJoinChanged(type : Int)
    fun onStrokeCapChanged(type : Int)

    fun onActivatedShadow(active : Boolean)
}
