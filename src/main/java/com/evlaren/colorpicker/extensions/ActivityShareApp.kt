package com.evlaren.colorpicker.extensions

import android.app.Activity
import android.content.Intent

import com.evlaren.colorpicker.R

/******************************************************************************
 *                           shareApp
*******************************************************************************/
fun Activity.shareApp() {
    // Offers the app's name and its store page to any app that takes plain text.
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) +
            " https://play.google.com/store/apps/details?id=" + packageName)
    startActivity(Intent.createChooser(intent, getString(R.string.menuShare)))
}
