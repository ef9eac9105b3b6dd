// Stand-in for PhotoView (not served here): shows the image fitted to the view, reports single taps
// as fractions of the image and zooms twice as close on a double tap, back to fit past maximumScale.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView

open class PhotoView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    ImageView(context, attrs, defStyleAttr) {

    var maximumScale = 3f
    private var scale = 1f
    private val zoom = Matrix()
    private var onPhotoTapListener: OnPhotoTapListener? = null

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val rect = displayRect ?: return false
            if (!rect.contains(e.x, e.y)) return false
            onPhotoTapListener?.onPhotoTap(this@PhotoView, (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (scale * 2 > maximumScale) {
                scale = 1f
                zoom.reset()
            } else {
                scale *= 2
                zoom.postScale(2f, 2f, e.x, e.y)
            }
            fit()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    /** The drawable's rectangle as now shown, in view coordinates; null without a drawable. */
    val displayRect: RectF?
        get() = drawable?.let {
            RectF(0f, 0f, it.intrinsicWidth.toFloat(), it.intrinsicHeight.toFloat()).apply { imageMatrix.mapRect(this) }
        }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener) {
        onPhotoTapListener = listener
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        scale = 1f
        zoom.reset()
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event)

    // The image fitted to the view and centred, then the zoom.
    private fun fit() {
        val image = drawable ?: return
        val matrix = Matrix()
        matrix.setRectToRect(RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        matrix.postConcat(zoom)
        imageMatrix = matrix
    }
}
