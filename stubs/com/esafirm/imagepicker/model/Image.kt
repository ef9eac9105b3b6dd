// Stand-in for the image picker's picked image (the picker is not served here).
package com.esafirm.imagepicker.model

class Image(val path: String)
