/*
 * Opens the publisher's app listing by trying a market URI, then a second store's deep link, then
 * the web page, and stops at the first one that starts an activity.
 */
package com.evlaren.colorpicker.extensions

import android.app.Activity
import android.content.Intent
import android.net.Uri

/******************************************************************************
 *                           showMoreApps
*******************************************************************************/
fun Activity.showMoreApps() {
    if (!navegarAurl(this@showMoreApps, "market://search?q=pub:ExamplePublisher")) {
        // if market://... not exists use samsungapps or google play
        if (!navegarAurl(this@showMoreApps, "samsungapps://SellerDetail/exampleseller0"))
            // The result is ignored, so nothing is opened if this last link fails too.
            navegarAurl(this@showMoreApps, "https://play.google.com/store/apps/developer?id=ExamplePublisher")
    }
}

/******************************************************************************
 *                          navegarAurl
*******************************************************************************/
private fun navegarAurl(activity: Activity, theURL: String): Boolean {
    // This stays true unless startActivity throws, for example ActivityNotFoundException when no
    // app handles the URI's scheme.
    var salida = true
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(theURL))
        activity.startActivity(intent)
    } catch (ex: Exception) {
        salida = false
    }

    return salida
}
