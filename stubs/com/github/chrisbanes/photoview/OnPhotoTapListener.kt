// Stand-in for PhotoView's tap listener (PhotoView is not served here).
package com.github.chrisbanes.photoview

import android.widget.ImageView

interface OnPhotoTapListener {
    // x and y are fractions of the shown image, from 0 to 1.
    fun onPhotoTap(view: ImageView?, x: Float, y: Float)
}
