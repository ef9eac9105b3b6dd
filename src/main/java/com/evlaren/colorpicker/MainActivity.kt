/*
 * Lets the user pick one image, select a pixel on it by tapping or by typing coordinates, and see
 * that pixel's color as a swatch, hex code, RGB values and the nearest named color. At creation, a
 * table of color names is read from a raw resource and turned into LAB values, so each name lookup
 * is just a nearest-distance search. Taps and the centering step after a load both write into the
 * X and Y fields and then call the same apply routine. That routine clamps the coordinates to
 * imageWidth and imageHeight before passing them to the photo view, which is also registered to
 * report colors through onColorResult.
 */
package com.evlaren.colorpicker

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat

import com.evlaren.colorpicker.extensions.shareApp
import com.evlaren.colorpicker.extensions.showMoreApps
import com.esafirm.imagepicker.features.ImagePicker
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File
import java.util.Locale

import org.jetbrains.anko.toast
import kotlin.math.roundToInt

class MainActivity: AppCompatActivity(), OnPhotoTapListener, OnColorResultListener {

    /**
     * Each entry pairs a color's LAB components with its upper-cased name; loadColorNames fills it
     * and calculateColorName searches it.
     */
    private val colorDatabase = ArrayList<Pair<DoubleArray, String> >()

    override fun onColorResult(color: Int) {
        try{
            // Both gradient stops get the same color so the swatch is solid. The cast assumes the
            // layout gives this view a GradientDrawable, and any exception in this method is only
            // printed.
            val resultColorRect = findViewById<ImageView>(R.id.resultColorRect)
            (resultColorRect.drawable as GradientDrawable).colors = intArrayOf(color,color)

            // "%08x" yields alpha first, so opaque 0xFF336699 becomes "ff336699" and then
            // "336699", while a translucent color keeps all eight digits, e.g. "80336699".
            val hex = "%08x".format(color).let {
                if(android.graphics.Color.alpha(color) == 255){
                    it.substring(2)
                } else it
            }

            val colorName = calculateColorName(color)
            // resultContent is filled in order with the name, "#"-prefixed hex, then red, green
            // and blue, and is parsed as HTML below, so the resource may carry markup.
            val result = String.format(getString(R.string.resultContent),colorName,"#$hex",
                android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color))

            findViewById<TextView>(R.id.resultText).text =
                    HtmlCompat.fromHtml(result, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Converts the color to LAB and returns the name of the table entry at the smallest Euclidean
     * distance.
     */
    private fun calculateColorName(color: Int): String{
        val labTarget = MyColorUtils.getLABfromRGB(android.graphics.Color.red(color),
            android.graphics.Color.green(color), android.graphics.Color.blue(color))

        var minDist = Double.MAX_VALUE
        var bestName = ""

        colorDatabase.forEach {
            val distance = ColorUtils.distanceEuclidean(labTarget, it.first)
            // The comparison is strict, so on a tie the earlier entry in the table wins.
            if(distance < minDist){
                minDist = distance
                bestName = it.second
            }
        }

        // If the table is empty, no entry beats Double.MAX_VALUE and the name is "".
        return bestName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        findViewById<MyPhotoView>(R.id.myPhotoView).setOnPhotoTapListener(this)
        // Allows zooming up to 128 times the base scale.
        findViewById<MyPhotoView>(R.id.myPhotoView).maximumScale = 128.0F
        findViewById<MyPhotoView>(R.id.myPhotoView).setOnColorResultListener(this)

        loadColorNames()
    }

    private fun loadColorNames(){
        try{
            // use closes the raw stream even if reading fails.
            val bytes = resources.openRawResource(R.raw.rgb).use { it.readBytes() }

            val lines = String(bytes).split("\n")
            // Clearing first keeps a repeated load from duplicating entries.
            colorDatabase.clear()

            lines.forEach {
                // Trimming strips a trailing carriage return or spaces, so the tab split sees
                // clean fields.
                val trimmedLine = it.trim()
                val parts = trimmedLine.split("\t")

                // Only lines with exactly one tab (name, then color) are used; blank or malformed
                // lines are skipped.
                if(parts.size==2){
                    // parseColor throws on an unrecognized color string, which ends the whole loop
                    // through the outer catch, so only entries before that line stay loaded.
                    val colorRGB = android.graphics.Color.parseColor(parts[1])
                    val lab = MyColorUtils.getLABfromRGB(android.graphics.Color.red(colorRGB),
                            android.graphics.Color.green(colorRGB), android.graphics.Color.blue(colorRGB))

                    colorDatabase.add(Pair(lab, parts[0].uppercase(Locale.US)))
                }

            }

        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuMoreApps ->{
                showMoreApps()
            }
            R.id.menuShare ->{
                shareApp()
            }
            R.id.menuClose -> finish()
            R.id.menuClear -> clearList()
            R.id.menuCopyAll -> copyAll()
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    private fun copyAll(){
        // The displayed text is parsed as HTML once more so that entities and tags become plain
        // characters before copying.
        val textToStore = getPlainTextFrom(findViewById<TextView>(R.id.resultText).text.toString())

        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("NFC",textToStore))

        toast(getString(R.string.copiedAllToClipboard))
    }

    /**
     * Resets the image, swatch, result text and coordinate fields; imageWidth and imageHeight keep
     * their last values.
     */
    private fun clearList(){
        findViewById<MyPhotoView>(R.id.myPhotoView).setImageDrawable(null)
        (findViewById<ImageView>(R.id.resultColorRect).drawable as GradientDrawable).colors = intArrayOf(ContextCompat.getColor(this, R.color.primaryLightColor),ContextCompat.getColor(this, R.color.primaryLightColor))
        findViewById<TextView>(R.id.resultText).text = ""
        findViewById<EditText>(R.id.editX).setText("")
        findViewById<EditText>(R.id.editY).setText("")
    }

    fun btnPickImageOnClick(view: View){
        // Asks for one image with no video or camera; the choice comes back through
        // onActivityResult.
        ImagePicker.create(this)
            .toolbarFolderTitle(getString(R.string.imagepicker_folder))
            .toolbarImageTitle(getString(R.string.imagepicker_file))
            .toolbarDoneButtonText(getString(R.string.imagepicker_done))
            .includeVideo(false)
            .folderMode(true)
            .single()
            .showCamera(false)
            .enableLog(false)
            .start()
    }

    fun btnCopyResultsOnClick(view: View){
        copyAll()
    }

    /**
     * Set only by ponerXYenMedio after a successful load, and 0 until then; they bound the
     * coordinate clamping.
     */
    private var imageWidth = 0
    private var imageHeight = 0

    fun btnApplyCoordinatesOnClick(view: View){
        var x: Int
        var y: Int

        // Empty or non-numeric input falls back to 0 and is written back so the field shows the
        // value actually used.
        try{
            x = findViewById<EditText>(R.id.editX).text.toString().toInt()
        }catch (e: Exception){
            findViewById<EditText>(R.id.editX).setText(0.toString())
            x = 0
        }

        try{
            y = findViewById<EditText>(R.id.editY).text.toString().toInt()
        }catch (e: Exception){
            findViewById<EditText>(R.id.editY).setText(0.toString())
            y = 0
        }

        if(x < 0){
            x = 0
            findViewById<EditText>(R.id.editX).setText(x.toString())
        }

        // Valid indices run from 0 to size minus 1: with width 400, an entered 500 becomes 399.
        if(x >= imageWidth){
            x = imageWidth - 1
            findViewById<EditText>(R.id.editX).setText(x.toString())
        }

        if(y < 0){
            y = 0
            findViewById<EditText>(R.id.editY).setText(y.toString())
        }

        if(y >= imageHeight){
            y = imageHeight - 1
            findViewById<EditText>(R.id.editY).setText(y.toString())
        }

        // Only clamped pixel coordinates reach the photo view.
        findViewById<MyPhotoView>(R.id.myPhotoView).highlightImageXY(x,y)

        val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }catch (e: Exception){
            // no focused view, nothing to hide
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // ImagePicker decides whether this result belongs to it; other request codes pass through
        // untouched.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            if(image == null){
                toast(getString(R.string.warning_unreadable_image))
            }else{
                // onSuccess runs only after Picasso has placed the drawable in the view, which
                // ponerXYenMedio needs in order to read its size.
                Picasso.get().load(File(image.path)).into(findViewById<MyPhotoView>(R.id.myPhotoView), object: Callback {
                    override fun onSuccess() {
                        ponerXYenMedio()
                    }

                    override fun onError(e: Exception) {
                        toast(getString(R.string.warning_unreadable_image))
                    }
                })
            }
        }
    }

    override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
        // x and y are fractions of the displayed image: with width 400, a tap at 0.5 gives pixel
        // 200, and a tap at exactly 1.0 gives 400, which the apply step clamps to 399.
        val realX = Math.floor((imageWidth * x).toDouble()).toFloat()
        val realY = Math.floor((imageHeight * y).toDouble()).toFloat()

        val resultX = realX.roundToInt()
        val resultY = realY.roundToInt()

        findViewById<EditText>(R.id.editX).setText(resultX.toString())
        findViewById<EditText>(R.id.editY).setText(resultY.toString())

        // Goes through the same apply step as typed input so that clamping and highlighting stay
        // in one place.
        btnApplyCoordinatesOnClick(findViewById(R.id.btnApplyCoordinates))
    }

    fun ponerXYenMedio(){
        val drawable = findViewById<MyPhotoView>(R.id.myPhotoView).drawable

        // The intrinsic size is the loaded image's pixel size, which all coordinates are measured
        // against.
        imageWidth = drawable.intrinsicWidth
        imageHeight = drawable.intrinsicHeight

        val middleX = imageWidth / 2.0F
        val middleY = imageHeight / 2.0F

        // roundToInt rounds halves up: width 401 gives 200.5, which becomes 201, and width 1 gives
        // 1, which the apply step clamps to 0.
        val resultX = middleX.roundToInt()
        val resultY = middleY.roundToInt()

        findViewById<EditText>(R.id.editX).setText(resultX.toString())
        findViewById<EditText>(R.id.editY).setText(resultY.toString())

        btnApplyCoordinatesOnClick(findViewById(R.id.btnApplyCoordinates))
    }

    private fun getPlainTextFrom(htmlText: String):String{
        // FROM_HTML_MODE_LEGACY parses the markup, and wrapping the result in SpannableString then
        // toString drops all styling.
        val spanned = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        return SpannableString(spanned).toString()
    }
}
