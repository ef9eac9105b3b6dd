/*
 * A zoomable PhotoView subclass that marks one chosen image pixel with four filled bars running
 * from it to the view edges, and reports that pixel's color to a listener each time it draws.
 * highlightImageXY stores the pixel twice: as raw indices for Bitmap.getPixel, and as the pixel
 * center's fraction of the drawable's intrinsic size. onDraw maps that fraction onto displayRect,
 * which PhotoView updates on zoom and pan, so the mark follows the image. onSizeChanged supplies
 * the view size that bounds the bars, and setImageDrawable clears the mark until highlightImageXY
 * is called again.
 */
package com.evlaren.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.github.chrisbanes.photoview.PhotoView

class MyPhotoView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    PhotoView(context, attrs, defStyleAttr) {

    private var desiredX = 0f
    private var desiredY = 0f
    private var desiredXrel = 0f
    private var desiredYrel = 0f
    private var desiredXraw = 0
    private var desiredYraw = 0
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    private var mySizeX = 0
    private var mySizeY = 0
    private var xyDefined: Boolean = false
    private val myStrokeWidth: Float
    private var onColorResultListener: OnColorResultListener? = null

    private val myDrawPaint= Paint(Paint.ANTI_ALIAS_FLAG)

    private val myStrokePaint =  Paint()
    private var myRectTop =  RectF(0f, 0f, 0f, 0f)
    private var myRectBottom =  RectF(0f, 0f, 0f, 0f)
    private var myRectLeft =  RectF(0f, 0f, 0f, 0f)
    private var myRectRight =  RectF(0f, 0f, 0f, 0f)

    constructor(context: Context) : this(context, null)  {
        myExtraInit()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)  {
        myExtraInit()
    }

    init {
        // The stroke width sets both how wide the bars are and the size of the unpainted square
        // left around the chosen pixel.
        myStrokeWidth=resources.getDimensionPixelSize(R.dimen.myStrokeWidth).toFloat()
        myExtraInit()
    }

    private fun myExtraInit() {
        myDrawPaint.style = Paint.Style.FILL
        myDrawPaint.color =  ContextCompat.getColor(context,  R.color.primaryDarkColor)
        myStrokePaint.style = Paint.Style.STROKE
        myStrokePaint.strokeWidth = myStrokeWidth
        myStrokePaint.color =  ContextCompat.getColor(context,  R.color.secondaryTextColor)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mySizeX=w
        mySizeY=h
        // The cast only succeeds for a BitmapDrawable; anti-aliasing on its paint is switched off.
        if (drawable!=null) (drawable as BitmapDrawable).setAntiAlias(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val imageRect= displayRect
        // Nothing is drawn until a pixel has been chosen for the current image and the view has a
        // nonzero size.
        if (imageRect==null || !xyDefined || mySizeX<=0 || mySizeY<=0) return
        // Example: displayRect left 0 and width 1000, image width 100, pixel 10 gives desiredXrel
        // 0.105, so x is 105.
        val myXtoPaintNotRel=imageRect.left+(desiredXrel*imageRect.width())
        val myYtoPaintNotRel=imageRect.top+(desiredYrel*imageRect.height())

        // With stroke width 10 and center (105,200), the bars cover x 100..110 above y 195 and
        // below y 205, leaving a 10 by 10 window over the pixel.
        val myXtoPaint=myXtoPaintNotRel-(myStrokeWidth/2)
        val myYtoPaint=myYtoPaintNotRel-(myStrokeWidth/2)
        val myXtoPaint2=myXtoPaint+myStrokeWidth
        val myYtoPaint2=myYtoPaint+myStrokeWidth

        // draw filled rects around the highlighted pixel
        myRectTop.left=myXtoPaint
        myRectTop.top=1f
        myRectTop.right=myXtoPaint2
        myRectTop.bottom=myYtoPaint
        canvas.drawRect(myRectTop, myDrawPaint)

        myRectBottom.left=myXtoPaint
        myRectBottom.top=myYtoPaint2
        myRectBottom.right=myXtoPaint2
        myRectBottom.bottom=mySizeY.toFloat()
        canvas.drawRect(myRectBottom, myDrawPaint)

        myRectBottom.left=myXtoPaint
        myRectBottom.top=myYtoPaint2
        myRectBottom.right=myXtoPaint2
        myRectBottom.bottom=mySizeY.toFloat()
        canvas.drawRect(myRectBottom, myDrawPaint)

        myRectLeft.left=1f
        myRectLeft.top=myYtoPaint
        myRectLeft.right=myXtoPaint
        myRectLeft.bottom=myYtoPaint2
        canvas.drawRect(myRectLeft, myDrawPaint)

        myRectRight.left=myXtoPaint2
        myRectRight.top=myYtoPaint
        myRectRight.right=mySizeX.toFloat()
        myRectRight.bottom=myYtoPaint2
        canvas.drawRect(myRectRight, myDrawPaint)

        // report the color of the highlighted pixel
        if (onColorResultListener!=null) {
            try {
                // This runs on every redraw, including zoom and pan. getPixel throws for indices
                // outside the bitmap; the catch skips the report but still lets drawing finish.
                onColorResultListener?.onColorResult((drawable as BitmapDrawable).bitmap.getPixel(desiredXraw, desiredYraw))
            }
            catch(e: Exception){
                // no action
            }
        }

    }

    fun setOnColorResultListener(onColorResultListener: OnColorResultListener) {
        this.onColorResultListener=onColorResultListener
    }

    fun highlightImageXY(imagePixelX: Int, imagePixelY: Int) {
        if (drawable!=null) {
            imageWidth=drawable.intrinsicWidth
            imageHeight = drawable.intrinsicHeight
            desiredXraw=imagePixelX
            desiredYraw=imagePixelY
            // Adding 0.5 aims at the pixel's center rather than its top-left corner.
            desiredX = (imagePixelX.toFloat() + .5f)
            desiredY = (imagePixelY.toFloat() + .5f)
            // Relative coordinates stay valid at any zoom because onDraw scales them by the
            // current displayRect.
            desiredXrel = desiredX / imageWidth.toFloat()
            desiredYrel = desiredY / imageHeight.toFloat()
            xyDefined=true
            invalidate()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        // Clearing the flag before super means any redraw caused by the new image skips the bars
        // and the color report.
        xyDefined=false
        super.setImageDrawable(drawable)
    }
}
