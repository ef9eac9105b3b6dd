/*
 * Callback that receives one picked colour as an Int.
 */
package com.evlaren.colorpicker

interface OnColorResultListener {
    fun onColorResult(color: Int)
}
