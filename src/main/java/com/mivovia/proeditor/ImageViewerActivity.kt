package com.mivovia.proeditor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.mivovia.proeditor.customview.CanvasImgViewer

import java.io.File

/**
 * Shows one image file, passed as the IMG_PATH extra, scaled to fit the screen, and lets the user
 * rotate it clockwise in 90 degree steps or share it.
 */
class ImageViewerActivity : AppCompatActivity() {

    private var originalBitmapW: Int = 0
    private var originalBitmapH: Int = 0
    private var canvassHeight: Int = 0
    private var canvassWidth: Int = 0
    private var containerHeight: Int = 0
    private var containerWidth: Int = 0
    private lateinit var bitmapOri: Bitmap
    private lateinit var canvasImgViewer: CanvasImgViewer
    lateinit var bitmap: Bitmap
    private lateinit var imgPath: String
    lateinit var adView: AdView
    /**
     * Total clockwise rotation so far. It is never reset, so it keeps growing with each tap (90,
     * 180, 270, 360, ...).
     */
    private var rotationDeg: Int = 0
    lateinit var container: ConstraintLayout
    lateinit var canvasWrap: ConstraintLayout

    private lateinit var src: RectF
    private lateinit var dst: RectF
    private val matrix = Matrix()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        imgPath = intent.getStringExtra("IMG_PATH")
        container = findViewById(R.id.container_layout)
        canvasWrap = findViewById(R.id.canvas_wrap)
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_rotate).setOnClickListener {
            rotateCW()
        }
        findViewById<ImageButton>(R.id.btn_share).setOnClickListener {
            shareIt()
        }


        // The file is decoded once. Every redraw starts again from this bitmap and its original
        // size, so rotations never stack up resampling loss.
        bitmap = BitmapFactory.decodeFile(imgPath)
        originalBitmapW = bitmap.width
        originalBitmapH = bitmap.height

        container.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed on the first call, so the measured sizes are read once,
                // after the first layout gives non-zero dimensions.
                container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                containerWidth = container.measuredWidth
                containerHeight = container.measuredHeight

                canvassWidth = canvasWrap.measuredWidth
                canvassHeight = canvasWrap.measuredHeight
                addBitmapToCanvas(bitmap, false)
            }
        })
    }

    private fun addBitmapToCanvas(bitmapSrc: Bitmap, rotateRight: Boolean) {

        // Only one viewer is kept in the wrapper at a time. The old one is removed before a new
        // one is built.
        if (this::canvasImgViewer.isInitialized) {
            canvasWrap.removeView(canvasImgViewer)
        }

        matrix.reset()

        val screenW = containerWidth.toFloat()
        val screenH = containerHeight.toFloat()
        val bmpW = originalBitmapW.toFloat()
        val bmpH = originalBitmapH.toFloat()
        src = RectF(0f, 0f, bmpW, bmpH)

        // When the next rotation turns the image sideways, fit it into the screen turned sideways
        // (height by width), so that once turned it fits the screen's width and height
        if (originalBitmapW < originalBitmapH) {
            dst = if (rotateRight)
                // The range holds only multiples of 180 up to 3600. So the sideways target is used
                // only while the image is still upright, before rotationDeg reaches 90, 270 and so
                // on. Past 3600 the sideways case stops applying.
                if (rotationDeg in 0..3600 step 180) RectF(0f, 0f, screenH, screenW)
                else RectF(0f, 0f, screenW, screenH)
            else
                RectF(0f, 0f, screenW, screenH)
        } else {
            dst = if (rotateRight)
                if (rotationDeg in 0..3600 step 180) RectF(0f, 0f, screenH, screenW)
                else RectF(0f, 0f, screenW, screenH)
            else
                RectF(0f, 0f, screenW, screenH)
        }

        // The scale comes first and the rotation is applied after it. For example, a 1000x2000
        // image fitted sideways into a 1080x1920 screen scales by 0.54 to 540x1080 before it is turned.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)

        if (rotateRight) {
            rotationDeg += 90
            // The full total is applied to the unrotated source, not a single 90 degree step. This
            // works because the matrix was reset above.
            matrix.postRotate(rotationDeg.toFloat())
        }

        // createBitmap bakes in the scale and rotation, so the resulting width and height are
        // already the on-screen size.
        bitmapOri = Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.width, bitmapSrc.height, matrix, true)


        canvasImgViewer = CanvasImgViewer(baseContext)
        canvasImgViewer.setBitmapSrc(bitmapOri)
        canvasImgViewer.id = R.id.canvasImgViewer

        // The viewer is sized exactly to the transformed bitmap, then centred in the wrapper by
        // the constraints below.
        canvasWrap.addView(canvasImgViewer, bitmapOri.width, bitmapOri.height)

        val cs = ConstraintSet()
        cs.clone(canvasWrap)
        cs.centerHorizontally(canvasImgViewer.id, ConstraintSet.PARENT_ID)
        cs.centerVertically(canvasImgViewer.id, ConstraintSet.PARENT_ID)
        cs.applyTo(canvasWrap)
    }

    private fun rotateCW() {
        addBitmapToCanvas(bitmap, true)
    }

    private fun shareIt() {

        // The file is sent as a content URI of the app's FileProvider, readable by the receiver.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(imgPath))
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, "Share"))
    }
}
