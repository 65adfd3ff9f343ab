/*
 * Turns one captured camera2 Image, with its CaptureResult and CameraCharacteristics, into library
 * data objects: JPEG bytes, a DNG byte array, a raw Bayer bundle with sensor calibration, or YUV
 * planes with their strides. The nested builder collects the Image and the result, which can be
 * supplied separately, and only then constructs a converter. Each save method copies pixel data
 * out of the Image's plane buffers and closes the Image, so a converter produces one output and
 * the caller picks the method that matches the image format. The private retrieve helpers each
 * read one group of metadata for saveToBayerData.
 */
@file:JvmName("ImageConverterKt")

package com.welrivel.copydetectionlib.image

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.media.Image
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer

const val TAG = "ImageConverter"

class ImageConverter(val mImage: Image,
                     private val mCaptureResult: CaptureResult,
                     private val mCharacteristics: CameraCharacteristics) {

    /**
     * Read from the Image on every access, so it has to be queried before a save method closes the
     * image.
     */
    val imageFormat get() = mImage.format

    /**
     * Copies the bytes between the buffer's position and limit into a new array. buffer.get
     * advances the position, so a second call on the same buffer returns an empty array. Any
     * IOException is rethrown wrapped in RuntimeException.
     */
    private fun copyFromBuffer(buffer: ByteBuffer): ByteArray {
        val bufferData = ByteArray(buffer.remaining())
        buffer.get(bufferData)
        val tempOutputStream = ByteArrayOutputStream()
        try{
            tempOutputStream.write(bufferData)
        }catch (e:IOException){
            e.printStackTrace()
            throw RuntimeException(e)
        }
        return tempOutputStream.toByteArray()
    }

    // img zone
    fun saveJpeg(): ImageDataJpeg {
        // Width and height are read before the copy and the close below; the whole JPEG stream
        // sits in plane 0.
        val width = mImage.width
        val height = mImage.height
        val jpegBytes = copyFromBuffer(mImage.planes[0].buffer)
        mImage.close() // Close image
        return ImageDataJpeg(width, height, jpegBytes, OrientationType.UP)
    }

    fun saveToDNG(): ByteArray {
        // DngCreator takes its tags from the static characteristics and this frame's result;
        // writeImage then encodes mImage with them.
        val dngCreator = DngCreator(mCharacteristics, mCaptureResult)
        val dngOutputStream = ByteArrayOutputStream()
        try{
            // The finally block closes the image and the writer whether or not writing succeeds.
            dngCreator.writeImage(dngOutputStream, mImage)
        }
        catch (e:IOException){
            e.printStackTrace()
            throw RuntimeException(e)
        }
        finally {
            mImage.close()
            dngCreator.close()
        }
        return dngOutputStream.toByteArray()
    }

    fun saveToBayerData(): ImageDataBayer {
        // Reads the pixels, then each metadata group in turn. Any exception from them, such as the
        // NullPointerException when no noise profile is present, is printed and rethrown as
        // RuntimeException, and the finally block closes the image on both paths.
        try{
            val bayerData = retrieveBufferDataBayer()
            val depthRangeData = retrieveDepthRangeData()
            val whiteBalanceData = retrieveWhiteBalanceData()
            val vignetteData = retrieveVignetteData()
            val exposureData = retrieveExposureData()
            val noiseData = retrieveNoiseData()
            return ImageDataBayer(
                width = mImage.width,
                height = mImage.height,
                rawData = bayerData,
                depthRanges = depthRangeData,
                whiteBalance = whiteBalanceData,
                vignette = vignetteData,
                exposureData = exposureData,
                noiseData = noiseData,
                orientationType = OrientationType.UP,
                ""
            )
        }
        catch (e:Exception){
            e.printStackTrace()
            throw RuntimeException(e)
        }
        finally {
            mImage.close()
        }
    }


    fun saveYuv(): ImageDataYuv {
        val width = mImage.width
        val height = mImage.height
        // For YUV_420_888 the planes are Y, U, V in that order. Each plane keeps its own row and
        // pixel strides because U and V may be interleaved (pixel stride 2) or planar (pixel
        // stride 1).
        val mBuffers = ArrayList<ByteArray>(3)
        mBuffers.add(copyFromBuffer(mImage.planes[0].buffer))
        mBuffers.add(copyFromBuffer(mImage.planes[1].buffer))
        mBuffers.add(copyFromBuffer(mImage.planes[2].buffer))

        val mRowStrides = ArrayList<Int>(3)
        mRowStrides.add(mImage.planes[0].rowStride)
        mRowStrides.add(mImage.planes[1].rowStride)
        mRowStrides.add(mImage.planes[2].rowStride)

        val mPixelStrides = ArrayList<Int>(3)
        mPixelStrides.add(mImage.planes[0].pixelStride)
        mPixelStrides.add(mImage.planes[1].pixelStride)
        mPixelStrides.add(mImage.planes[2].pixelStride)
        // The image is closed only after all three buffers and strides are read, since plane
        // access fails on a closed Image.
        mImage.close()
        return ImageDataYuv(
            width = width,
            height = height,
            buffers = mBuffers,
            pixelStrides = mPixelStrides,
            rowStrides = mRowStrides,
            bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888),
            OrientationType.UP
        )
    }


    private fun retrieveBufferDataBayer(): BayerBufferData {
        val tempOutputStream = ByteArrayOutputStream()
        // Assumes two bytes per pixel, so a 4000×3000 frame reads 24,000,000 bytes. ByteBuffer.get
        // throws BufferUnderflowException if the plane holds fewer, and saveToBayerData wraps that
        // in a RuntimeException.
        val mSize = mImage.width * mImage.height * 2
        val bufferData = ByteArray(mSize)
        mImage.planes[0].buffer.get(bufferData, 0, mSize)
        tempOutputStream.write(bufferData)

        // The pixel stride is given in bytes, e.g. 2 for RAW16.
        val packingSizeBits = mImage.planes[0].pixelStride * 8
        // Example: a pixel stride of 2 gives 16 bits, which converts back to 2 bytes.
        val packingSizeBytes = packingSizeBits / 8
        // Row stride is in bytes and can exceed width times pixel stride when rows are padded; it
        // is passed on unchanged.
        val rowSize = mImage.planes[0].rowStride

        // Maps the arrangement onto BayerType as named. Any other arrangement, such as RGB or
        // monochrome, or a missing key, gives UNDEFINED.
        val bayerType = when (mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)) {
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB -> BayerType.RGBG
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG -> BayerType.GRGB
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG -> BayerType.GBGR
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR -> BayerType.BGRG
            else -> BayerType.UNDEFINED
        }
        return BayerBufferData(
            pixelPackingSizeBytes = packingSizeBytes,
            pixelPackingSizeBits = packingSizeBits,
            rowSize = rowSize,
            bayerType = bayerType,
            data = tempOutputStream.toByteArray(),
            size = tempOutputStream.toByteArray().size
        )
    }

    private fun retrieveDepthRangeData(): DepthRangeData {
        val whiteLevel = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL)
        val pattern = mCharacteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN)
        // Stays 0 when the black level pattern is absent.
        var blackColorLevel = 0
        pattern?.let {
            val dest = IntArray(4)
            // The pattern is a 2×2 grid, so four values are copied. The smallest becomes the
            // single black level, e.g. [64, 64, 65, 64] gives 64.
            pattern.copyTo(dest, 0)
            blackColorLevel = dest.minOrNull() ?: 0
        }
        return DepthRangeData(
            blackLevel = blackColorLevel,
            whiteLevel = whiteLevel
        )
    }

    private fun retrieveExposureData(): ExposureData{
        val minMaxExpRange = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)

        // Compensation is an integer count of EV steps. It becomes a Double, or 0.0 when the
        // result lacks the key.
        val exposureCompensation = mCaptureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)

        return ExposureData(
            exposureCompensation = exposureCompensation?.toDouble() ?: 0.0
        )
    }

    private fun retrieveNoiseData(): NoiseData? {

        val sensorNoiseProfile = mCaptureResult.get(CaptureResult.SENSOR_NOISE_PROFILE)

        // Throws NullPointerException when the result carries no noise profile. The pairs come
        // in the colour filter's channel order: [r, gr, gb, b] for RGGB, [gr, r, b, gb] for GRBG.
        val noiseProfile = sensorNoiseProfile!!
        // Picks the indices of the red, Gr and blue pairs. RGGB and any unrecognised or missing
        // arrangement use (0, 1, 3). The Gb pair is never read.
        val (r, gr, b) = when (mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)) {
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG -> Triple(1, 0, 2)
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG -> Triple(2, 3, 1)
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR -> Triple(3, 2, 0)
            else -> Triple(0, 1, 3)
        }
        // Fewer than four channel pairs (no Bayer filter) yields null.
        if (noiseProfile.size >= 4) {
            return NoiseData(
                a_r = noiseProfile[r].first,
                b_r = noiseProfile[r].second,
                a_gr = noiseProfile[gr].first,
                b_gr = noiseProfile[gr].second,
                a_b = noiseProfile[b].first,
                b_b = noiseProfile[b].second
            )
        }
        return null
    }

    private fun retrieveVignetteData(): VignetteData? {
        // Below API 23 neither distortion nor intrinsic calibration is read, and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            var distortion: FloatArray? = null
            val lensIntrinsicCalibration: FloatArray?


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // LENS_DISTORTION replaces the deprecated radial form from API 28. Both are read
                // as k1, k2, k3, p1, p2 by index, once the radial form's leading kappa_0 is dropped.
                distortion = mCaptureResult.get(CaptureResult.LENS_DISTORTION)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                distortion = mCaptureResult.get(CaptureResult.LENS_RADIAL_DISTORTION)?.drop(1)?.toFloatArray()
            }
            // Intrinsic calibration is [f_x, f_y, c_x, c_y, s]; indices 2 and 3 give the optical
            // centre, used as the vignette centre.
            lensIntrinsicCalibration = mCaptureResult.get(CaptureResult.LENS_INTRINSIC_CALIBRATION)
            // Both arrays are needed; if either is missing, the method returns null.
            if (distortion != null && lensIntrinsicCalibration != null) {
                // Read from distortion
                try {
                    val k1 = distortion[0].toDouble()
                    val k2 = distortion[1].toDouble()
                    // The values go to VignetteData in the order k1, k2, p1, p2, k3, not in the
                    // array's k1, k2, k3, p1, p2 order.
                    val p1 = distortion[3].toDouble()
                    val p2 = distortion[4].toDouble()
                    val k3 = distortion[2].toDouble()
                    // Read from lens intrinsics; the center is wanted in relative coordinates, so absolute values are normalized by the image size
                    var vignetteCenterX = lensIntrinsicCalibration[2].toDouble()
                    // A value inside [0, 1] is taken as already relative. Example: c_x = 2000 on a
                    // 4000-wide image becomes 0.5, while c_x = 5200 becomes 1.3 and falls back to
                    // the centre, 0.5.
                    if (vignetteCenterX < 0 || vignetteCenterX > 1) {
                        // Assume absolute
                        vignetteCenterX /= mImage.width.toDouble()
                        if (vignetteCenterX < 0 || vignetteCenterX > 1) {
                            vignetteCenterX = 0.5
                        }
                    }
                    var vignetteCenterY = lensIntrinsicCalibration[3].toDouble()
                    // Gets the same treatment against the image height.
                    if (vignetteCenterY < 0 || vignetteCenterY > 1) {
                        // Assume absolute
                        vignetteCenterY /= mImage.height.toDouble()
                        if (vignetteCenterY < 0 || vignetteCenterY > 1) {
                            vignetteCenterY = 0.5
                        }
                    }
                    return VignetteData(k1, k2, p1, p2, k3, vignetteCenterX, vignetteCenterY)
                } catch (e: Exception) {

                    // An array shorter than expected throws ArrayIndexOutOfBoundsException above.
                    // It is logged, and the method falls through to return null.
                    Log.e("RawImage", "Failed to read lensIntrinsicCalibration coefficients")
                }
            }
        }
        return null
    }

    private fun retrieveWhiteBalanceData(): WhiteBalanceData? {
        // The neutral colour point is three Rationals for R, G and B. They are converted to
        // doubles, and null is returned when the result has no such entry.
        val whiteBalanceData = mCaptureResult.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT)
        if (whiteBalanceData != null) {
            return WhiteBalanceData(
                r = whiteBalanceData[0].toDouble(),
                gr = whiteBalanceData[1].toDouble(),
                b = whiteBalanceData[2].toDouble()
            )
        }
        return null
    }

    /**
     * The setters and buildIfComplete share the object's lock, so an Image and a result set from
     * different threads are seen together. The characteristics are fixed at construction.
     */
    class ImageConverterBuilder(private val mCharacteristics: CameraCharacteristics){
        private var mImage: Image? = null
        private var mCaptureResult: CaptureResult? = null


        @Synchronized
        fun setImage(image: Image): ImageConverterBuilder {
            // A later call replaces the earlier image; nothing is closed here.
            mImage = image
            return this
        }

        @Synchronized
        fun setResult(captureResult: CaptureResult): ImageConverterBuilder {
            mCaptureResult = captureResult
            return this
        }

        private fun isComplete(): Boolean {
            // Called only from the synchronized buildIfComplete, so both fields are read under the
            // lock.
            return mImage != null && mCaptureResult != null
        }

        @Synchronized
        fun buildIfComplete(): ImageConverter? {
            // Returns null until both parts are set. After that, each call builds a new converter
            // around the same Image and result. The elvis throws cannot fire, because isComplete
            // was checked under the same lock.
            return if (isComplete()) {
                ImageConverter(mImage ?: throw NullPointerException(),
                    mCaptureResult ?: throw NullPointerException(),
                    mCharacteristics)
            } else null

        }

    }
}
