/*
 * Shows a bitmap with a crop outline drawn over it, and lets touches either move and pinch-scale
 * the whole view or trace that outline. Each touch in onTouch goes to the scale and gesture
 * detectors when dragnScaleMode is set, and to touchDown, touchMove and touchUp when cropMode is
 * set, so both can act on the same event. cropType 0 traces a freehand curve that is closed back
 * to its start on release. cropType 1 builds a polygon one tap at a time and closes it when a tap
 * lands near the first vertex. setBitmapSrc and setPaintStroke must run before the first draw or
 * touch.
 */
package com.mivovia.proeditor.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class CanvasEditor(context: Context) : View(context), View.OnTouchListener {

    private lateinit var bitmap: Bitmap

    private var drawCanvas: Canvas? = null
    private lateinit var mPaintStroke: Paint
    private lateinit var mPaintFill: Paint

    private var mX = 0f
    private var mY = 0f
    private var mPath: Path
    private var mCirclePath: Path

    var mScaleFactor = 1.0f

    private val mPoint: Point
    private val mFirstPoint: Point
    private var mLastPoint: Point

    /**
     * While the view is in cropType 1, firstTouch stays true until the first vertex is placed, and
     * drawingPath stays true until the polygon is closed.
     */
    private var firstTouch: Boolean = false
    private var drawingPath: Boolean = false

    private var cropType: Int = 0

    /**
     * A move must shift at least this many pixels on one axis before touchMove adds a segment.
     */
    private val touchTolerance: Float

    private var cropMode = false
    private var dragnScaleMode = true

    /**
     * The inner listener classes use this reference to set the view's scale and translation.
     */
    private val canvasEditor = this

    private var scaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetector? = null

    init {
        setOnTouchListener(this)

        mPath = Path()
        mCirclePath = Path()

        mPaintFill = Paint()
        mPaintFill.isAntiAlias = true

        scaleDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetector(context, GestureListener())

        touchTolerance = 4f

        mPoint = Point()
        mFirstPoint = Point()
        mLastPoint = Point()

        firstTouch = true
        drawingPath = true
    }

    fun setCropType(type: Int) {
        cropType = type
    }

    fun setBitmapSrc(bitmap: Bitmap) {
        this.bitmap = bitmap
        drawCanvas = Canvas(bitmap)
    }

    fun setPaintStroke(paint: Paint) {
        mPaintStroke = paint
        mPaintFill.color = paint.color
    }

    fun setPaintStrokeColor(color: Int) {
        mPaintStroke.color = color
        mPaintFill.color = color
    }

    fun setPaintStrokeWidth(width: Float) {
        mPaintStroke.strokeWidth = width
    }

    fun dragnScale(mode: Boolean) {
        dragnScaleMode = mode
    }

    fun activatedCrop(mode: Boolean) {
        cropMode = mode
    }

    /**
     * Returns to the state for starting a new outline, including removing the start-vertex dot.
     */
    fun clearCanvas() {
        mPath.reset()
        mCirclePath.reset()
        firstTouch = true
        drawingPath = true

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.drawPath(mPath, mPaintStroke)
        canvas.drawPath(mCirclePath, mPaintFill)
        canvas.restore()
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        // With dragnScaleMode on, the detectors see every event, even in crop mode, so one drag
        // can move the view and extend the path at the same time.
        scaleDetector?.let {
            if (dragnScaleMode) {
                it.onTouchEvent(event)
            }
        }
        gestureDetector?.let {
            if (dragnScaleMode) {
                it.onTouchEvent(event)
            }
        }
        if (cropMode) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDown(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    touchMove(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    touchUp()
                    invalidate()
                }
            }
        }
        return true
    }

    private fun touchDown(x: Float, y: Float) {
        mX = x
        mY = y
        if (cropType == 0) {
            mPath.reset()
            mPath.moveTo(x, y)

            mFirstPoint.x = x.toInt()
            mFirstPoint.y = y.toInt()
        } else if (cropType == 1) {
            val sampleCirclePoint = Point()
            sampleCirclePoint.x = x.toInt()
            sampleCirclePoint.y = y.toInt()

            // The first tap starts the path. A later tap within 40 px of the first vertex snaps to
            // it and ends drawing. Any other tap adds a straight edge. For example, with the first
            // vertex at (100,100), a tap at (130,120) passes comparePoint and closes the polygon.
            if (drawingPath) {
                if (firstTouch) {
                    mPath.reset()
                    mPath.moveTo(x, y)

                    mFirstPoint.x = sampleCirclePoint.x
                    mFirstPoint.y = sampleCirclePoint.y
                } else if (comparePoint(
                        mFirstPoint,
                        sampleCirclePoint,
                        40
                    )
                ) {
                    mPath.lineTo(mFirstPoint.x.toFloat(), mFirstPoint.y.toFloat())
                    drawingPath = false
                } else {
                    mPath.lineTo(x, y)
                }
            }
        }
    }

    /**
     * Each accepted move adds a quadratic curve that ends at the midpoint between the previous and
     * current points and uses the previous point as its control. This smooths the stroke.
     */
    private fun touchMove(x: Float, y: Float) {
        if (cropType == 0) {
            val dx: Float = Math.abs(x - mX)
            val dy: Float = Math.abs(y - mY)
            if (dx >= touchTolerance || dy >= touchTolerance) {
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
                mX = x
                mY = y
            }
        }
    }

    /**
     * mX and mY hold the last point that touchMove accepted, not the release position.
     */
    private fun touchUp() {
        mPoint.x = mX.toInt()
        mPoint.y = mY.toInt()
        mLastPoint = mPoint

        // The curve gets a closing line unless its end is within tolerance 3 of its start. For
        // example, a start of (50,50) and an end of (52,51) pass the check, so no line is added.
        if (cropType == 0) {
            if (!comparePoint(
                    mFirstPoint,
                    mLastPoint,
                    3
                )
            ) mPath.lineTo(mFirstPoint.x.toFloat(), mFirstPoint.y.toFloat())
        } else if (cropType == 1) {
            // On the first release, a filled dot marks the start vertex, with a radius equal to
            // the stroke width. Later releases keep the dot until the polygon is closed, and then
            // clear it.
            if (firstTouch) {
                mCirclePath.addCircle(
                    mFirstPoint.x.toFloat(),
                    mFirstPoint.y.toFloat(),
                    mPaintStroke.strokeWidth,
                    Path.Direction.CW
                )
                firstTouch = false
            } else {
                if (!drawingPath) mCirclePath.reset()
            }
        }
    }

    /**
     * Returns the same Path instance that the view keeps editing.
     */
    fun getDrawPath() = mPath

    /**
     * Returns true when firstPoint lies in the square from secondPoint minus (radiusTolerance - 1)
     * to secondPoint plus (radiusTolerance - 1) on each axis, using integer coordinates.
     */
    private fun comparePoint(
        firstPoint: Point,
        secondPoint: Point,
        radiusTolerance: Int
    ) = secondPoint.x - radiusTolerance + 1 <= firstPoint.x
            && secondPoint.x + radiusTolerance > firstPoint.x
            && secondPoint.y - radiusTolerance + 1 <= firstPoint.y
            && secondPoint.y + radiusTolerance > firstPoint.y


    /**
     * Multiplies the running factor by each step's scale and clamps the result to 0.1–4.0. For
     * example, 3.0 × 1.5 = 4.5 becomes 4.0. The factor is applied to the view's own scale, so the
     * bitmap and path grow together.
     */
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            mScaleFactor *= detector.scaleFactor
            mScaleFactor = maxOf(0.1f, minOf(mScaleFactor, 4.0f))
            canvasEditor.scaleX = mScaleFactor
            canvasEditor.scaleY = mScaleFactor
            invalidate()
            return super.onScale(detector)
        }
    }

    /**
     * onDown stores the offset between the finger's raw screen position and the current
     * translation. onScroll keeps that offset fixed, so the view follows the finger. Raw
     * coordinates are used because they do not change when the view moves.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        private var mMotionDownX = 0f
        private var mMotionDownY = 0f

        override fun onDown(e: MotionEvent): Boolean {
            mMotionDownX = e.rawX - canvasEditor.translationX
            mMotionDownY = e.rawY - canvasEditor.translationY
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            canvasEditor.translationX = e2.rawX - mMotionDownX
            canvasEditor.translationY = e2.rawY - mMotionDownY
            return true
        }
    }

}
