@file:JvmName("ImageConverterKt")

package com.welrivel.copydetectionlib.image

/**
 * Top-level, so Java callers see it as ImageConverterKt.TAG.
 */
const val TAG = "ImageConverter"
