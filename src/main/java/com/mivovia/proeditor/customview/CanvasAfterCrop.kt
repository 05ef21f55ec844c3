/*
 * Renders a cut-out bitmap centered in the view, with an optional outline and soft shadow drawn
 * along a path around it. Callers must set the stroke paint, source bitmap and path before the
 * first draw, because onDraw reads all three. Each draw shifts the path so its bounding box's
 * bottom-right corner meets the bitmap's bottom-right corner, then paints the shadow, the border
 * and finally the bitmap on top. The width, color, join, cap and shadow setters each store a value
 * and invalidate. getBitmap renders a view into a buffer that is sized in onSizeChanged.
 */
package com.mivovia.proeditor.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

class CanvasAfterCrop(context: Context): View(context) {
    private lateinit var bitmapSrc: Bitmap
    private lateinit var paintStroke: Paint;
    private var canvasCenterX: Int = 0;
    private var canvasCenterY: Int = 0;
    private var canvasW: Int = 0;
    private var canvasH: Int = 0;
    private var mPath = Path();

    private lateinit var bitmapOnCanvas: Bitmap;

    private var borderWidth: Float = 0f;
    private var shadowActive: Boolean = false;
    private var transparentColor : Int = Color.TRANSPARENT;
    private var paintShadow = Paint();
    private val mRect = Rect()
    private var borderColor : Int = Color.WHITE;

    private var strokeJoinPaint : Paint.Join = Paint.Join.ROUND
    private var strokeCapPaint : Paint.Cap = Paint.Cap.ROUND

    /**
     * reset() restores a default opaque color, so transparency is set after it to keep the shadow
     * invisible until activated.
     */
    init {
        paintShadow.reset() // reset shadow
        paintShadow.color = transparentColor
    }
    // ---------------------------- BITMAP --------------------------------------
    fun setPaintStroke(paint: Paint) {
        // The supplied paint is kept by reference, and drawBorder overwrites its width, join, cap
        // and color on every draw.
        paintStroke = paint;
        paintStroke.color = transparentColor
    }

    fun setBitmapSrc(bitmap: Bitmap) {
        bitmapSrc = bitmap;
    }

    fun setDrawPath(path: Path) {
        // Copies the contents into mPath, so later in-place offsets never move the caller's path.
        mPath.set(path);
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        canvasW = w;
        canvasH = h;
        canvasCenterX = canvasW / 2;
        canvasCenterY = canvasH / 2;
        // A fresh buffer is made on each size change, so getBitmap called before the first layout
        // hits an uninitialized lateinit.
        bitmapOnCanvas = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // --------------------------- DRAW BITMAP SRC ---------------------------
        canvas.save();

        // Float division keeps half-pixel centering, e.g. (1000 - 400) / 2f = 300f.
        val srcLeft: Float = ((canvasW - bitmapSrc.getWidth()) / 2f);
        val srcTop: Float = ((canvasH - bitmapSrc.getHeight()) / 2f);
        mRect.set(0, 0, canvasW, canvasH)
        translatePath(mPath) // match path with image position

        // DRAW SHADOW
        drawShadow(canvas)

        // DRAW STROKE
        drawBorder(canvas)

        // DRAW IMAGE ON CANVAS
        canvas.drawBitmap(bitmapSrc, srcLeft, srcTop, null);

        canvas.restore();
    }


    // -------------------- BORDER CONFIGS -------------------------------------

    private fun drawBorder(canvas: Canvas) {
        paintStroke.strokeWidth = borderWidth
        paintStroke.strokeJoin = strokeJoinPaint
        paintStroke.strokeCap = strokeCapPaint
        // With width 0 the paint goes transparent, so a zero-width stroke, drawn as a hairline,
        // leaves nothing visible.
        if (borderWidth > 0)
            paintStroke.color = borderColor
        else paintStroke.color = transparentColor
        canvas.drawPath(mPath, paintStroke)
    }

    fun setBorderWidth(width : Float) {
        borderWidth = width
        invalidate()
    }

    fun setBorderColor(color: Int) {
        borderColor = color
        invalidate()
    }

    fun setStrokeJoin(type : Int) {
        // Values other than 0, 1 or 2 leave the previous join unchanged but still redraw.
        when (type) {
            1 -> strokeJoinPaint = Paint.Join.MITER
            2 -> strokeJoinPaint = Paint.Join.BEVEL
            0 -> strokeJoinPaint = Paint.Join.ROUND
        }
        invalidate()
    }

    fun setStrokeCap(type : Int) {
        // The numbering differs from setStrokeJoin: 1 is SQUARE and 2 is BUTT here. Unknown values
        // keep the current cap.
        when(type) {
            2 -> strokeCapPaint = Paint.Cap.BUTT
            0 -> strokeCapPaint = Paint.Cap.ROUND
            1 -> strokeCapPaint = Paint.Cap.SQUARE
        }
        invalidate()
    }

    // -------------------- SHADOW CONFIGS --------------------------------
    private fun drawShadow(canvas: Canvas) {
        if (shadowActive) {
            paintShadow.isAntiAlias = true;
            paintShadow.style = Paint.Style.STROKE;
            paintShadow.strokeJoin = strokeJoinPaint;
            paintShadow.strokeCap = strokeCapPaint
            // The shadow stroke is 0.2 px wider than the border, so it reaches just past the
            // border's edge. With width 0 it is a 0.2 px line.
            paintShadow.strokeWidth = borderWidth + 0.2f;
            paintShadow.color = Color.LTGRAY
            // A 3 px blur with no offset gives an even gray glow on every side of the stroke.
            paintShadow.setShadowLayer(3f, 0f, 0f, Color.GRAY);
        } else {
            // reset() clears the shadow layer, style and width set in the active branch, and the
            // transparent color keeps the following drawPath invisible.
            paintShadow.reset() // reset shadow
            paintShadow.color = Color.TRANSPARENT
        }
        canvas.drawPath(mPath, paintShadow)
    }

    fun setBorderShadow(active : Boolean) {
        shadowActive = active
        invalidate()
    }
    // -------------------- METHOD TO TRANSLATE PATH --------------------------
    private fun translatePath(path: Path) : Path{
        val rect = getBounds(path)
        // Moves the path's right edge to centerX + bitmap width / 2, the bitmap's right edge. For
        // a 1000x800 canvas, a 400x300 bitmap and path bounds ending at (350, 250), the offsets
        // are 350 and 300, giving (700, 550). Once aligned, later draws compute zero offsets.
        val offsetX = canvasCenterX - rect.right + bitmapSrc.width / 2
        val offsetY = canvasCenterY - rect.bottom + bitmapSrc.height / 2
        path.offset(offsetX,offsetY)
        return path
    }


    private fun getBounds(path: Path) : RectF{
        val r = RectF()
        r.set(mRect)
        // computeBounds replaces r with the path's bounds.
        path.computeBounds(r, true)
        return r
    }

    // ---------------------- GET BITMAP FROM CANVAS ------------------------------
    fun getBitmap(view: View) : Bitmap {
        // Cleared first, so nothing of an earlier call's border or shadow stays.
        bitmapOnCanvas.eraseColor(Color.TRANSPARENT)
        // The buffer has this view's size, so a larger view passed in is clipped to it.
        view.draw(Canvas(bitmapOnCanvas));
        return bitmapOnCanvas;
    }

}
