/*
 * Shows a bitmap at the view's top-left corner and lets a pinch gesture zoom the whole view
 * between 0.1× and 4× by setting its scaleX and scaleY. setBitmapSrc must run before the first
 * draw, because onDraw reads the lateinit bitmap.
 */
package com.mivovia.proeditor.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class CanvasImgViewer(context: Context) : View(context), View.OnTouchListener {

    private lateinit var bitmap: Bitmap
    private var drawCanvas: Canvas? = null

    var mScaleFactor = 1.0f

    private val canvasImgViewer = this

    private var scaleDetector: ScaleGestureDetector? = null

    init {
        setOnTouchListener(this)
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
    }

    fun setBitmapSrc(bitmap: Bitmap) {
        this.bitmap = bitmap
        drawCanvas = Canvas(bitmap)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.restore()
    }

    /**
     * Every touch goes only to the scale detector and is always consumed by returning true.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        scaleDetector?.onTouchEvent(event)
        return true
    }

    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        /**
         * The factor builds up across gestures and is then clamped. For example, 0.2 × 0.4 = 0.08
         * becomes 0.1.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            mScaleFactor *= detector.scaleFactor
            mScaleFactor = maxOf(0.1f, minOf(mScaleFactor, 4.0f))
            canvasImgViewer.scaleX = mScaleFactor
            canvasImgViewer.scaleY = mScaleFactor
            invalidate()
            return super.onScale(detector)
        }
    }
}
