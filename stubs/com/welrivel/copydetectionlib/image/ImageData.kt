// Stand-in for the image containers of the maker's native copy-detection library, which cannot be had here:
// plain data holders with the fields that ImageConverter and the detection tasks hand to the detector.
package com.welrivel.copydetectionlib.image

import android.graphics.Bitmap

open class ImageData

class ImageDataBitmap(val bitmap: Bitmap) : ImageData()

class ImageDataJpeg(val width: Int, val height: Int, val bytes: ByteArray, val orientation: OrientationType) : ImageData()

class ImageDataYuv(
    val width: Int, val height: Int, val buffers: List<ByteArray>, val pixelStrides: List<Int>,
    val rowStrides: List<Int>, val bitsPerPixel: Int, val orientation: OrientationType
) : ImageData()

class ImageDataBayer(
    val width: Int, val height: Int, val rawData: BayerBufferData, val depthRanges: DepthRangeData,
    val whiteBalance: WhiteBalanceData?, val vignette: VignetteData?, val exposureData: ExposureData,
    val noiseData: NoiseData?, val orientationType: OrientationType, val name: String
) : ImageData()

data class BayerBufferData(
    val pixelPackingSizeBytes: Int, val pixelPackingSizeBits: Int, val rowSize: Int,
    val bayerType: BayerType, val data: ByteArray, val size: Int
)

enum class BayerType { RGBG, GRGB, GBGR, BGRG, UNDEFINED }

enum class OrientationType { UP, RIGHT, DOWN, LEFT }

data class DepthRangeData(val blackLevel: Int, val whiteLevel: Int?)

data class ExposureData(val exposureCompensation: Double)

data class NoiseData(val a_r: Double, val b_r: Double, val a_gr: Double, val b_gr: Double, val a_b: Double, val b_b: Double)

data class VignetteData(val k1: Double, val k2: Double, val p1: Double, val p2: Double, val k3: Double, val centerX: Double, val centerY: Double)

data class WhiteBalanceData(val r: Double, val gr: Double, val b: Double)
