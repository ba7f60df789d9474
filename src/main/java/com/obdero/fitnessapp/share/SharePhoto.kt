package com.obdero.fitnessapp.share

/**
 * The size of a photo and the point, as fractions of its width and height,
 * that a crop should keep in view.
 */
data class SharePhoto(
    val width: Int,
    val height: Int,
    val focusX: Float = 0.5f,
    val focusY: Float = 0.5f,
)
