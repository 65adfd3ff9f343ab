/*
 * Wraps hand-made camera2 Image objects in ImageConverter and checks each output: JPEG bytes, YUV
 * planes and Bayer raw data with its sensor metadata. converter() builds a 4x2 image from the
 * given plane arrays and counts close() calls in the shared field closed. Both metadata objects
 * are fields, so values set on them carry over to every later converter in the same test. The test
 * runs the three formats in turn, and then runs raw again once lens data has been added.
 */
package com.welrivel.copydetectionlib.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.BlackLevelPattern;
import android.media.Image;
import android.util.Pair;
import android.util.Rational;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCaptureResult;

import java.nio.ByteBuffer;
import java.util.List;

/** A captured camera2 image becomes JPEG, YUV or Bayer data for the copy detector, and is closed. */
@RunWith(RobolectricTestRunner.class)
public class ImageConverterTest {
    private final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    private final CaptureResult captureResult = ShadowCaptureResult.newCaptureResult();
    /**
     * Counts close() calls across every image made in the test. Each conversion is expected to
     * close its image once.
     */
    private int closed;

    private ImageConverter converter(int format, byte[]... planes) {
        Image image = new Image() {
            public int getFormat() { return format; }
            public int getWidth() { return 4; }
            public int getHeight() { return 2; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public void close() { closed++; }
            public Image.Plane[] getPlanes() {
                Image.Plane[] result = new Image.Plane[planes.length];
                for (int i = 0; i < planes.length; i++) {
                    final int n = i;
                    result[i] = new Image.Plane() {
                        public int getRowStride() { return 8; }
                        // The first plane is packed one byte per pixel unless the image is
                        // RAW_SENSOR. Every other plane, and raw data, uses a stride of two, so
                        // YUV reports 1, 2, 2.
                        public int getPixelStride() { return n == 0 && format != ImageFormat.RAW_SENSOR ? 1 : 2; }
                        public ByteBuffer getBuffer() { return ByteBuffer.wrap(planes[n]); }
                    };
                }
                return result;
            }
        };
        // The converter takes the image together with the shared capture result and
        // characteristics, which the test may change before later conversions.
        return new ImageConverter(image, captureResult, characteristics);
    }

    @Test
    public void capturesBecomeJpegYuvAndBayerData() {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        // JPEG data comes back byte for byte as captured.
        assertArrayEquals(jpeg, converter(ImageFormat.JPEG, jpeg).saveJpeg().getBytes());

        ImageDataYuv yuv = converter(ImageFormat.YUV_420_888, new byte[8], new byte[]{1, 2, 3}, new byte[]{4, 5}).saveYuv();
        assertEquals(List.of(1, 2, 2), yuv.getPixelStrides());
        assertArrayEquals(new byte[]{4, 5}, yuv.getBuffers().get(2));
        // 12 bits per pixel is the YUV_420_888 average: 8 for luma plus two 2-bit chroma shares.
        assertEquals(12, yuv.getBitsPerPixel());

        // Arrangement 1 is expected to map to BayerType.GRGB, and the pairs below are given in
        // that layout's order.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, 1);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN,
                new BlackLevelPattern(new int[]{64, 66, 63, 65}));
        // GRBG: the noise pairs come as gr, r, b, gb.
        shadowOf(captureResult).set(CaptureResult.SENSOR_NOISE_PROFILE, new Pair[]{Pair.create(3.0, 4.0),
                Pair.create(1.0, 2.0), Pair.create(5.0, 6.0), Pair.create(3.0, 4.5)});
        shadowOf(captureResult).set(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT,
                new Rational[]{new Rational(1, 2), new Rational(1, 1), new Rational(3, 4)});
        // Sixteen bytes is a 4x2 image at two bytes per pixel. The nonzero byte makes the array
        // check depend on the content.
        byte[] raw = new byte[16];
        raw[3] = 7;
        ImageDataBayer bayer = converter(ImageFormat.RAW_SENSOR, raw).saveToBayerData();
        assertEquals(BayerType.GRGB, bayer.getRawData().getBayerType());
        assertArrayEquals(raw, bayer.getRawData().getData());
        assertEquals(2, bayer.getRawData().getPixelPackingSizeBytes());
        assertEquals(16, bayer.getRawData().getPixelPackingSizeBits());
        // The lowest of the four black levels, 63, is the floor, and the white level, 1023, is the
        // ceiling.
        assertEquals(new DepthRangeData(63, 1023), bayer.getDepthRanges());
        // Each of the three rationals becomes a double: 1/2, 1/1 and 3/4.
        assertEquals(new WhiteBalanceData(0.5, 1.0, 0.75), bayer.getWhiteBalance());
        // The result is ordered r, g, b: r (1, 2), then gr (3, 4) as green, then b (5, 6). The gb
        // pair's 4.5 does not appear.
        assertEquals(new NoiseData(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), bayer.getNoiseData());
        assertNull(bayer.getVignette());
        // Three conversions so far, and each closed its image exactly once.
        assertEquals(3, closed);

        // k1, k2, k3, then p1, p2; a principal point in pixels is taken relative to the 4x2 image.
        shadowOf(captureResult).set(CaptureResult.LENS_DISTORTION, new float[]{1, 2, 3, 4, 5});
        // The calibration is fx, fy, cx, cy and skew. cx 2 over width 4 gives 0.5, and cy 1.5 over
        // height 2 gives 0.75.
        shadowOf(captureResult).set(CaptureResult.LENS_INTRINSIC_CALIBRATION, new float[]{100, 100, 2, 1.5f, 0});
        // The distortion order changes to k1, k2, p1, p2, k3, which is why the expected values
        // read 1, 2, 4, 5, 3.
        assertEquals(new VignetteData(1, 2, 4, 5, 3, 0.5, 0.75),
                converter(ImageFormat.RAW_SENSOR, raw).saveToBayerData().getVignette());
    }
}
