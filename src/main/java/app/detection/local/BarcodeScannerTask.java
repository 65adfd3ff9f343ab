/*
 * Turns one camera preview frame into a ZXing luminance source and decodes every barcode of the
 * requested formats in it, reporting through a handler. The constructor builds the source,
 * rotating the luma plane a quarter turn unless the orientation is 90 or 270. run() decodes with a
 * multiple-barcode reader and posts 111 with the results, or 112 when nothing can be done.
 */
package app.detection.local;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BarcodeScannerTask implements Runnable {
    //region Attributes
    public WeakReference<Handler> handlerRef;
    public long startTime;
    public WeakReference<List<BarcodeFormat>> possibleFormatsRef;
    public static final String TAG = BarcodeScannerTask.class.getSimpleName();
    public LuminanceSource source;
    //endregion

    //region Constructor
    public BarcodeScannerTask(byte[] data, Camera.Size size, Handler handler, int orientation, List<BarcodeFormat> possibleFormats, boolean isDebug) {
        handlerRef = new WeakReference<>(handler);
        possibleFormatsRef = new WeakReference<>(possibleFormats);


        int width;
        int height;
        byte[] rotatedImage;

        //region Set image size
        WeakReference<Camera.Size> sizeRef = new WeakReference<>(size);
        // Width and height are swapped from the preview size because the rotation below transposes
        // the frame; the debug log swaps them back to print the preview's own dimensions.
        width = sizeRef.get().height;
        height = sizeRef.get().width;
        //endregion

        //region Debug Logs
        if (isDebug){
            Log.d(TAG, new StringBuilder().append("before rotation  | Data length : ").append(data.length).append(", width : ").append(height).append(", height : ").append(width).toString());
        }
        //endregion

        //region Set source
        startTime = System.currentTimeMillis();

        // For other orientations each luma byte at (x, y) moves to column width-1-y, row x, a
        // clockwise quarter turn. With a 640x480 preview, width becomes 480 and the top-left pixel
        // lands at index 479, the end of the first row.
        if (orientation != 90 && orientation!=270) {
            // Only the first width*height bytes are written; the rest of the array, past the luma
            // plane, stays zero.
            rotatedImage = new byte[data.length];

            for (int y = 0; y < width; y++)
            {
                for (int x = 0; x < height; x++)
                {
                    // An index outside either array skips that one pixel instead of aborting the
                    // frame, and is logged only in debug mode.
                    try{
                        rotatedImage[x*width + width - y - 1] = data[x + y*height];
                    }catch (Exception e){
                        if (isDebug){
                            Log.d(TAG, new StringBuilder().append("before rotation  | x * height + height -y -1 : ").append(x*width + width - y - 1).append(", x + y*width : ").append(x + y*height).toString());
                        }
                    }
                }
            }
        }
        else{
            // At 90 or 270 the frame is used as is, so the dimensions go back to the preview's own
            // width and height.
            rotatedImage = data;

            width = height;
            height = sizeRef.get().height;
        }

        source = new PlanarYUVLuminanceSource(rotatedImage, width, height, 0, 0, width, height, false);

        long linearProcessElapsedTime = (System.currentTimeMillis() - startTime);
        //endregion
    }
    //endregion

    //region Methods
    //region --- Run
    @Override
    public void run() {


        //region Send result
        if (possibleFormatsRef.get() != null && !possibleFormatsRef.get().isEmpty()) {
            Long detectStart = System.currentTimeMillis();

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            //Package : com.google.zxing.multi
            GenericMultipleBarcodeReader multiReader = new GenericMultipleBarcodeReader(new MultiFormatReader());

            Result[] results;

            try {
                HashMap<DecodeHintType, Object> hints = new HashMap<>();
                hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormatsRef.get());

                ArrayList<Result> rawResults = new ArrayList<>();
                rawResults.addAll(Arrays.asList(multiReader.decodeMultiple(binaryBitmap, hints)));

                // An empty result array is turned into NotFoundException so that both no-result
                // cases share one path.
                if (!rawResults.isEmpty())
                    results = rawResults.toArray(new Result[rawResults.size()]);
                else
                    throw NotFoundException.getNotFoundInstance();
            } catch (NotFoundException ignored) {
                // 112: no barcode found
                Message nfMsg = handlerRef.get().obtainMessage(112);
                // After 112 the code falls through and also sends 111 with null results, so a
                // frame with no barcode produces two messages.
                handlerRef.get().sendMessage(nfMsg);

                results = null;
            }

            Long detectEnd = System.currentTimeMillis();

            Long detectElapsedTime = (detectEnd - detectStart);
            // Measured from startTime, set in the constructor, so it also covers the rotation and
            // any wait before run().
            Long processElapsedTime = (detectEnd - startTime);

            String linearProcessLog = "BarcodeScannerTask detection elapsedTime: " + detectElapsedTime + " [ms]";
            String linearTotalProcessLog = "BarcodeScannerTask all processing elapsedTime: " + processElapsedTime + " [ms]";

            // 111: decoding results (null when nothing was found)
            Message msg = handlerRef.get().obtainMessage(111, results);
            handlerRef.get().sendMessage(msg);
        } else {
            // Reached when the format list is empty or its weak reference has been cleared; only
            // 112 is sent.
            Message msg = handlerRef.get().obtainMessage(112);
            handlerRef.get().sendMessage(msg);
        }
        //endregion
    }
    //endregion
    //endregion
}
