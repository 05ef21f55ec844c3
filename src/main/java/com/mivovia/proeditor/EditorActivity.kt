/*
 * Loads an image from a path passed in the intent, lets the user rotate it in 90-degree steps, cut
 * out a region traced on a drawing view, then decorate and save the cut-out. onCreate decodes the
 * file and, once the layout has been measured, addBitmapToCanvas builds a scaled and rotated copy
 * (bitmapOri) inside a CanvasEditor. startCrop masks bitmapOri with the traced path, trims away
 * the empty margins and hands the result to a CanvasAfterCrop. Callbacks from the two bottom-sheet
 * dialogs then restyle whichever view is current. The save button writes a PNG and registers it
 * with MediaStore.
 */
package com.mivovia.proeditor

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback
import com.mivovia.proeditor._interface.CropFragmentListener
import com.mivovia.proeditor._interface.ImgOptConfigListener
import com.mivovia.proeditor.customview.CanvasAfterCrop
import com.mivovia.proeditor.customview.CanvasEditor
import com.mivovia.proeditor.fragments.bottom_dialog.CropSettingsFragment
import com.mivovia.proeditor.fragments.bottom_dialog.ImgOptionConfigFragment
import com.mivovia.proeditor.utility.ApiConfig
import com.mivovia.proeditor.utility.ApiInterface

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements both dialog listener interfaces, so the crop-settings and border dialogs report their
 * changes back here.
 */
class EditorActivity : AppCompatActivity(), CropFragmentListener, ImgOptConfigListener {

    /**
     * The decoded source image; it is never replaced, and every rotation is rebuilt from it rather
     * than from the previous rotated copy.
     */
    lateinit var bitmap: Bitmap
    private lateinit var imgPath: String

    private var dst: RectF? = null
    private var src: RectF? = null
    private lateinit var pathCrop: Path

    private lateinit var canvasEditor: CanvasEditor
    private lateinit var canvasAfterCrop: CanvasAfterCrop

    /**
     * The scaled and rotated image currently shown in canvasEditor, and the pixels that startCrop
     * masks.
     */
    private lateinit var bitmapOri: Bitmap

    private lateinit var bitmapResult: Bitmap
    lateinit var container: ConstraintLayout
    lateinit var canvassWrap: ConstraintLayout
    /**
     * Reused for every rebuild and reset at the start of each one, so earlier scales and rotations
     * never stack.
     */
    private val matrix: Matrix = Matrix()

    /**
     * These four sizes stay 0 until the one-shot layout listener in onCreate fills them in.
     */
    private var containerWidth: Int = 0
    private var containerHeight: Int = 0
    private var canvassWidth: Int = 0
    private var canvassHeight: Int = 0

    private var imgOptConfigFragment: ImgOptionConfigFragment

    lateinit var image_file: MultipartBody.Part

    /**
     * Starting colour and width for paintStroke; the line-option callbacks later overwrite them
     * with the user's choice.
     */
    private var mPaintColor = Color.WHITE
    private var mPaintStrokeWidth = 12f
    private var originalBitmapW = 0 // Original bitmap width
    private var originalBitmapH = 0 // Original bitmap height
    /**
     * Cumulative angle in degrees, changed by plus or minus 90 on each rotate tap and never
     * wrapped back, so four right taps give 360.
     */
    private var rotationDeg = 0

    /**
     * One Paint object built here is handed to both canvasEditor and canvasAfterCrop.
     */
    private var paintStroke = Paint().apply {
        reset()
        color = mPaintColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND // Corner rounder
        strokeCap = Paint.Cap.ROUND // Corner rounder
        strokeWidth = mPaintStrokeWidth
        isAntiAlias = true
    }

    /**
     * Reset before each crop; its default fill style is what makes the traced path act as a solid
     * mask.
     */
    private var paintFill = Paint()

    private var cropSettingsFragment: CropSettingsFragment

    // Button
    private lateinit var btnClearSelection: Button
    private lateinit var btnStartCrop: Button
    private lateinit var btnShowCropSettings: Button
    private lateinit var btnSaveImage: Button
    private lateinit var btnBack: Button
    private lateinit var btnAddBorder: Button

    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var adView: AdView

    /**
     * Both dialog fragments are obtained when the activity object is constructed, before onCreate
     * runs.
     */
    init {
        cropSettingsFragment = CropSettingsFragment.getInstance()
        imgOptConfigFragment = ImgOptionConfigFragment.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)

        // Expects a file path in the "IMG_PATH" extra; decodeFile below reads it synchronously on
        // the main thread.
        imgPath = intent.getStringExtra("IMG_PATH")

        // adMob
        adView = findViewById(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_ad_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())


        // Wrapper canvas image
        container = findViewById(R.id.container_layout)
        canvassWrap = findViewById(R.id.canvass_wrap)

        // step all view
        val stepRotate = findViewById<ConstraintLayout>(R.id.step_rotate)
        val stepCrop = findViewById<ConstraintLayout>(R.id.step_crop)

        // Button next step
        findViewById<ImageButton>(R.id.btn_next_step).setOnClickListener {
            stepRotate.visibility = View.GONE
            stepCrop.visibility = View.VISIBLE
            cropModeView()
        }

        // Button rotate 90 deg
        findViewById<Button>(R.id.btn_rotate_left).setOnClickListener {
            rotateLeft()
        }
        findViewById<Button>(R.id.btn_rotate_right).setOnClickListener {
            rotateRight()
        }

        btnAddBorder = findViewById(R.id.btn_add_border)
        btnAddBorder.setOnClickListener {
            showImgOptConfig()
        }

        // Button crop settings
        btnShowCropSettings = findViewById(R.id.btn_crop_settings)
        btnShowCropSettings.setOnClickListener {
            showCropSettings()
        }

        // Button Clear crop area
        btnClearSelection = findViewById(R.id.btn_clear_selection)
        btnClearSelection.setOnClickListener {
            canvasEditor.clearCanvas()
        }

        // Button Save Image
        btnSaveImage = findViewById(R.id.btn_save_image)
        // canvasAfterCrop only exists after startCrop, which is also where this button is made
        // visible. The interstitial is shown only if it has finished loading.
        btnSaveImage.setOnClickListener {
            saveCanvasImage(trimBitmap(canvasAfterCrop.getBitmap(canvassWrap)))
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        }

        // Button Back to Previous step
        btnBack = findViewById(R.id.btn_back)
        btnBack.setOnClickListener {
            finish()
        }

        // Button Start Crop
        btnStartCrop = findViewById(R.id.btn_start_crop)
        btnStartCrop.setOnClickListener {
            startCrop()
        }

        //  Image into a bitmap
        bitmap = BitmapFactory.decodeFile(imgPath)
        originalBitmapW = bitmap.width
        originalBitmapH = bitmap.height

        // Add Bitmap to Canvas
        container.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // Container sizes are only known after measurement. The listener removes itself
                // first so the canvas is added only once, not on every later layout pass.
                override fun onGlobalLayout() {
                    container.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)

                    // Container Width & Height
                    containerWidth = container.measuredWidth
                    containerHeight = container.measuredHeight
                    // Canvass Width & Height
                    canvassWidth = canvassWrap.measuredWidth
                    canvassHeight = canvassWrap.measuredHeight
                    addBitmapToCanvas(bitmap, false, false)

                }
            })

    }

    /**
     * Rebuilds the editor view from bitmapSrc. It fits the image into the container, turning the
     * target box sideways when needed, then applies the cumulative rotation. The two flags ask for
     * a 90-degree step left or right; passing both as false redraws at the current angle.
     */
    private fun addBitmapToCanvas(bitmapSrc: Bitmap, rotateLeft: Boolean, rotateRight: Boolean) {

        // Remove View
        if (::canvasEditor.isInitialized) {
            // Drops the previous editor first, so the wrap never holds more than one view with the
            // canvasEditor id.
            canvassWrap.removeView(canvasEditor)
        }

        // Matrix
        matrix.reset()

        // The source rectangle always uses the first decoded size, even when bitmapSrc is a
        // different bitmap.
        src = RectF(0f, 0f, originalBitmapW.toFloat(), originalBitmapH.toFloat())
        if (originalBitmapW < originalBitmapH) {

            // Turned sideways: fitted to the container turned sideways (height by width)
            if((rotateRight || rotateLeft) &&
                (rotationDeg in 0..3600 step 180 || rotationDeg in 0 downTo -3600 step 180)){
                // The angle tested here is the value before this tap. Example: at 0 a right tap
                // swaps the box, because the image is about to turn sideways. At 90 the next tap
                // leaves it unswapped, because the image is about to be upright at 180.
                dst = RectF(
                    0f,
                    0f,
                    containerHeight.toFloat(),
                    containerWidth.toFloat()
                )
            }
            else{
                dst = RectF(
                    0f,
                    0f,
                    containerWidth.toFloat(),
                    containerHeight.toFloat()
                )
            }
        }
        else {

            // Turned sideways: fitted to the container turned sideways (height by width)
            if((rotateRight || rotateLeft) &&
                (rotationDeg in 0..3600 step 180 || rotationDeg in 0 downTo -3600 step 180)){
                dst = RectF(
                    0f,
                    0f,
                    containerHeight.toFloat(),
                    containerWidth.toFloat()
                )
            }
            else{
                dst = RectF(
                    0f,
                    0f,
                    containerWidth.toFloat(),
                    containerHeight.toFloat()
                )
            }
        }
        // Example: a 3000x4000 image with a 1080x1500 container, on a right tap from 0. The box
        // becomes 1500x1080, the scale is min(1500/3000, 1080/4000) = 0.27, giving 810x1080
        // centred at x offset 345. After the 90-degree turn this is 1080x810, which fits the
        // container's width.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)

        // The rotation pivots on the origin, after scaling. Bitmap.createBitmap then sizes the new
        // bitmap to the transformed bounds and shifts the content into view, so the rotated result
        // still starts at 0,0.
        if (rotateRight) {
            rotationDeg += 90
            matrix.postRotate(rotationDeg.toFloat())
        } else if (rotateLeft) {
            rotationDeg -= 90
            matrix.postRotate(rotationDeg.toFloat())
        }

        // Bitmap Crop / Original Bitmap
        bitmapOri = Bitmap.createBitmap(
            bitmapSrc,
            0,
            0,
            bitmapSrc.width,
            bitmapSrc.height,
            matrix,
            true
        )

        // Cavass Editor Drawing
        canvasEditor = CanvasEditor(baseContext)
        canvasEditor.setBitmapSrc(bitmapOri)
        canvasEditor.setPaintStroke(paintStroke)
        canvasEditor.id = R.id.canvasEditor
        // The view is sized to exactly the rotated bitmap and centred in canvassWrap by the
        // constraint set that follows.
        canvassWrap.addView(canvasEditor, bitmapOri.width, bitmapOri.height)

        // A fresh ConstraintSet is cloned each time so it also picks up the view just added.
        val constraintSet = ConstraintSet()
        constraintSet.clone(canvassWrap)
        constraintSet.centerHorizontally(canvasEditor.id, ConstraintSet.PARENT_ID)
        constraintSet.centerVertically(canvasEditor.id, ConstraintSet.PARENT_ID)
        constraintSet.applyTo(canvassWrap)
    }

    private fun rotateLeft() {
        addBitmapToCanvas(bitmap, true, false)
    }

    private fun rotateRight() {
        addBitmapToCanvas(bitmap, false, true)
    }

    /**
     * Called once, when the user leaves the rotate step.
     */
    private fun cropModeView() {
        canvasEditor.apply {
            activatedCrop(true)
            dragnScale(false)
        }
    }

    /**
     * Cuts the traced region out of bitmapOri, swaps the editor for a CanvasAfterCrop, and
     * switches the buttons to the save/border stage.
     */
    private fun startCrop() {

        // Set visibility canvasEditor
        canvasEditor.visibility = View.GONE

        // Save to another bitmap
        bitmapResult = Bitmap.createBitmap(
            canvassWidth,
            canvassHeight,
            bitmapOri.config
        )
        // The result bitmap matches the canvas wrap size, not bitmapOri. Pixels outside the path
        // stay transparent, which trimBitmap later relies on.
        val mCanvas = Canvas(bitmapResult)

        // Set up Paint
        paintFill.apply {
            reset()
            isAntiAlias = true
        }

        // Draw the path to the canvas
        pathCrop = Path()
        // Copies the path so that later edits in canvasEditor do not change the path kept for
        // canvasAfterCrop.
        pathCrop.set(canvasEditor.getDrawPath())
        mCanvas.drawPath(pathCrop, paintFill)

        // Set canvas crop with bitmap origin image
        paintFill.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // With SRC_IN, bitmapOri is kept only where the path was just painted, so the shape acts
        // as a stencil. It is drawn at 0,0, in the same coordinates as the path.
        mCanvas.drawBitmap(bitmapOri, 0f, 0f, paintFill)


        // Cavass Drawing after crop
        canvasAfterCrop = CanvasAfterCrop(baseContext)
        // Trimming removes the transparent margins, so the new view receives just the bounding box
        // of the cut-out.
        canvasAfterCrop.setBitmapSrc(trimBitmap(bitmapResult))
        canvasAfterCrop.setDrawPath(pathCrop)
        canvasAfterCrop.setPaintStroke(paintStroke)
        canvasAfterCrop.id = R.id.canvasAfterCrop
        canvassWrap.addView(canvasAfterCrop, containerWidth, containerHeight)

        // Hides the crop controls and shows the stage that uses canvasAfterCrop, so the border
        // callbacks become reachable only after it exists.
        btnShowCropSettings.visibility = View.GONE
        btnClearSelection.visibility = View.GONE
        btnStartCrop.visibility = View.GONE
        btnSaveImage.visibility = View.VISIBLE
        btnBack.visibility = View.VISIBLE
        btnAddBorder.visibility = View.VISIBLE

    }

    /**
     * Writes a PNG into the app's external files directory, then inserts a MediaStore row pointing
     * at that path. If writing fails, the user is told and no row is inserted.
     */
    private fun saveCanvasImage(bm: Bitmap) {
        // Saves under a "Pro Editor" folder in the app's external files directory; mkdirs does
        // nothing if the folder already exists.
        val root = getExternalFilesDir(null)
        val myDir = File("$root/Pro Editor")
        myDir.mkdirs()

        val timeStamp = SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(
            System.currentTimeMillis()
        )
        // The name is "PE_" plus day, month, four-digit year, an underscore, then hours, minutes
        // and seconds, ending in ".png". Two saves in the same second share a name, and the second
        // overwrites the first.
        val fileName = "PE_$timeStamp.png"
        val file = File(myDir, fileName)

        try {
            // If compress returns false, check throws IllegalStateException. The catch below turns
            // that, or any I/O error, into the "Image not saved" message and skips the MediaStore
            // insert.
            FileOutputStream(file).use { fileOutputStream ->
                check(bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream))
                Toast.makeText(baseContext, "Image Saving...", Toast.LENGTH_SHORT).show()

                fileOutputStream.flush()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Toast.makeText(baseContext, "Image not saved", Toast.LENGTH_SHORT).show()
            return
        }
        // Fills MediaStore columns by hand: title and description are both the file name, and the
        // date is the current time.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, fileName)
        values.put(MediaStore.Images.Media.DESCRIPTION, fileName)
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        // The bucket id is the hash code of the lower-cased folder path, and the bucket name is
        // the folder name.
        values.put(
            MediaStore.Images.ImageColumns.BUCKET_ID,
            myDir.toString().lowercase(Locale.getDefault()).hashCode()
        )
        values.put(
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            myDir.name
        )
        // The "_data" column points the new row at the absolute path of the file just written.
        values.put("_data", file.absolutePath)
        val cr = applicationContext.contentResolver
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Uploads the file at imgPath as the multipart part "image_file". If the reply has a body, it
     * is decoded as an image and shown through addBitmapToCanvas at the current angle.
     */
    fun upL(){
        val requestBody = RequestBody.create(MediaType.parse("multipart"), File(imgPath))
        image_file = MultipartBody.Part.createFormData("image_file",
            File(imgPath).name,
            requestBody
        )

        val apiInterface: ApiInterface = ApiConfig().instance()
        val call: Call<ResponseBody> = apiInterface.upload(image_file)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>?,
                response: Response<ResponseBody?>?
            ) {
                // A response with no body skips the redraw but still shows and logs the response.
                if (response?.body() != null) {
                    val gambar = BitmapFactory.decodeStream(response.body()?.byteStream())
                    addBitmapToCanvas(gambar, false, false)
                }
                Toast.makeText(applicationContext, response?.toString(), Toast.LENGTH_SHORT).show()
                Log.d("FGH", response.toString())
                Log.d("FGH", (response?.body()?.byteStream()).toString())
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Toast.makeText(applicationContext, "Connection error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Returns the smallest rectangle holding every pixel not exactly equal to Color.TRANSPARENT.
     * Example: a 4x3 bitmap opaque only at (1,1) and (2,1) gives firstX 1, firstY 1, lastX 3,
     * lastY 2, so the result is 2x1. A fully transparent bitmap matches nothing and comes back at
     * full size.
     */
    private fun trimBitmap(source: Bitmap): Bitmap {
        var firstX = 0
        var firstY = 0
        var lastX = source.width
        var lastY = source.height
        // Pixels are in row order, so pixel (x, y) is at index x + y * width.
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)

        // Get Trim X axis
        loop@ for (x in 0 until source.width) {
            // Scans column by column from the left; the first column with any non-transparent
            // pixel becomes firstX.
            for (y in 0 until source.height) {
                if (pixels[x + y * source.width] != Color.TRANSPARENT) {
                    firstX = x
                    break@loop
                }
            }
        }

        // Get Trim Y axis
        loop@ for (y in 0 until source.height) {
            // Columns left of firstX are already known to be empty, so this row scan starts at
            // firstX.
            for (x in firstX until source.width) {
                if (pixels[x + y * source.width] != Color.TRANSPARENT) {
                    firstY = y
                    break@loop
                }
            }
        }

        // Get Trim lastX axis
        loop@ for (x in source.width - 1 downTo firstX) {
            // Scans from the right, skipping rows above firstY. lastX is stored one past the found
            // column, as an exclusive bound.
            for (y in source.height - 1 downTo firstY) {
                if (pixels[x + y * source.width] != Color.TRANSPARENT) {
                    lastX = x + 1
                    break@loop
                }
            }
        }

        // Get Trim lastY axis
        loop@ for (y in source.height - 1 downTo firstY) {
            // Same idea from the bottom; lastY is likewise exclusive.
            for (x in source.width - 1 downTo firstX) {
                if (pixels[x + y * source.width] != Color.TRANSPARENT) {
                    lastY = y + 1
                    break@loop
                }
            }
        }

        // lastX and lastY are one past the last opaque column and row,
        // so the width and height are lastX - firstX and lastY - firstY.
        return Bitmap.createBitmap(source, firstX, firstY, lastX - firstX, lastY - firstY)
    }

    // Crop Settings Fragment
    private fun showCropSettings() {
        // Registers this activity as the listener each time before showing the sheet.
        cropSettingsFragment.setListener(this)
        cropSettingsFragment.show(supportFragmentManager, cropSettingsFragment.tag)
    }

    private fun showImgOptConfig() {
        imgOptConfigFragment.setListener(this)
        imgOptConfigFragment.show(supportFragmentManager, imgOptConfigFragment.tag)
    }

    /**
     * These line callbacks act on canvasEditor, which exists once the first layout pass has run.
     */
    override fun onLineWidthChanged(width: Float) {
        mPaintStrokeWidth = width
        canvasEditor.setPaintStrokeWidth(width)
    }

    override fun onLineColorChanged(color: Int) {
        mPaintColor = color
        canvasEditor.setPaintStrokeColor(color)
    }

    /**
     * Opens a picker that starts at white. The chosen colour updates both mPaintColor and the
     * editor's stroke.
     */
    override fun onMultipleColorChanged() {
        val mColorPicker = ColorPicker(this, 255, 255, 255)
        mColorPicker.show()

        /* Close the dialog once a color is picked */
        mColorPicker.enableAutoClose()

        mColorPicker.setCallback(object : ColorPickerCallback {
            override fun onColorChosen(color: Int) {
                mPaintColor = color
                canvasEditor.setPaintStrokeColor(mPaintColor)
            }
        })
    }

    /**
     * The type value is passed through to the editor unchanged.
     */
    override fun onCropModeChanged(type: Int) {
        canvasEditor.setCropType(type)
    }

    /**
     * The border callbacks use canvasAfterCrop, which is created in startCrop.
     */
    override fun onBorderWidthChanged(width: Float) {
        canvasAfterCrop.setBorderWidth(width)
    }

    override fun onBorderColorChanged(color: Int) {
        canvasAfterCrop.setBorderColor(color)
    }

    /**
     * Same picker flow as onMultipleColorChanged, but the chosen colour goes to the cut-out's
     * border and is not stored in a field.
     */
    override fun onBorderMultipleColorChanged() {
        val mColorPicker = ColorPicker(this, 255, 255, 255)
        mColorPicker.show()

        /* Close the dialog once a color is picked */
        mColorPicker.enableAutoClose()

        mColorPicker.setCallback(object : ColorPickerCallback {
            override fun onColorChosen(color: Int) {
                canvasAfterCrop.setBorderColor(color)
            }
        })
    }

    /**
     * The join and cap codes below are likewise forwarded as integers, unchanged.
     */
    override fun onActivatedShadow(active: Boolean) {
        canvasAfterCrop.setBorderShadow(active)
    }

    override fun onStrokeJoinChanged(type: Int) {
        canvasAfterCrop.setStrokeJoin(type)
    }

    override fun onStrokeCapChanged(type: Int) {
        canvasAfterCrop.setStrokeCap(type)
    }

}
