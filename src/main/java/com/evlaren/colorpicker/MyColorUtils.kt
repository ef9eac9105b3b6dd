/*
 * Converts 0–255 RGB channels to L*a*b* through AndroidX ColorUtils, returning a new three-element
 * array.
 */
package com.evlaren.colorpicker

import androidx.core.graphics.ColorUtils

object MyColorUtils {
    fun getLABfromRGB(red: Int, green: Int, blue: Int): DoubleArray {
        val lab = DoubleArray(3)
        ColorUtils.RGBToLAB(red, green, blue, lab)
        return lab
    }
}
