// Stand-in for the image picker (not served here): asks the system for one image with ACTION_GET_CONTENT.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent

import com.esafirm.imagepicker.model.Image

class ImagePicker private constructor(private val activity: Activity) {
    private var title: String? = null

    fun toolbarFolderTitle(title: String) = apply { this.title = title }
    /**
     * These builder calls ignore their argument in this stub; the library uses them to configure
     * its own picker screen.
     */
    fun toolbarImageTitle(title: String) = this
    fun toolbarDoneButtonText(text: String) = this
    fun includeVideo(include: Boolean) = this
    fun folderMode(folderMode: Boolean) = this
    fun single() = this
    fun showCamera(show: Boolean) = this
    fun enableLog(enable: Boolean) = this

    fun start() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE)
    }

    companion object {
        private const val REQUEST_CODE = 553

        fun create(activity: Activity) = ImagePicker(activity)

        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
            requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK

        fun getFirstImageOrNull(data: Intent?): Image? = data?.data?.path?.let { Image(it) }
    }
}
