/*
 * Decodes one zone's barcode with ZXing and writes the outcome into that zone's result object. The
 * main constructor picks a reader from zone.format and keeps the luminance source. process() then
 * binarizes the source and decodes it, and hands any text to storeResult, which formats the
 * display and detail strings; when nothing was read it writes -1 markers instead. A zone whose
 * result is already valid is skipped, and every path through process() ends in finish().
 */
package app.detection.local;

import android.os.Handler;
import android.util.Log;

import app.detection.task.ZoneDetectionTaskBase;
import app.model.Zone;
import app.model.ZoneResult;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.maxicode.MaxiCodeReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

/**
 * Holds per-zone decode state: the reader chosen at construction, the source to read, the last
 * decoded text and the two reported points.
 */
public class BarcodeDecoderTask extends ZoneDetectionTaskBase {
    //region Attributes
    public Reader barcodeReader;
    public static final String TAG = BarcodeDecoderTask.class.getSimpleName();
    public String result;
    public LuminanceSource source;
    /**
     * Coordinates of the first two result points, truncated toward zero by the int cast (12.7
     * becomes 12), and written into both result strings by storeResult.
     */
    public int pointOneX;
    public int pointOneY;
    public int pointTwoX;
    public int pointTwoY;
    public int zoneIndex;
    public int zoneCount;
    //endregion

    //region Constructors
    public BarcodeDecoderTask(LuminanceSource source, int index, int zoneCount, Zone zone, Handler handler) {
        super(zone, null, handler);
        this.zoneIndex = index;
        this.zoneCount = zoneCount;

        this.source = source;

        //region Set Barcode Format
        switch (zone.format) {
            case "CODE_93" :
                barcodeReader = new Code93Reader();
                break;
            case "DATA_MATRIX" :
                barcodeReader = new DataMatrixReader();
                break;
            case "MAXICODE" :
                barcodeReader = new MaxiCodeReader();
                break;
            case "AZTEC" :
                barcodeReader = new AztecReader();
                break;
            case "PDF417Reader" :
                barcodeReader = new PDF417Reader();
                break;
            case "CODABAR" :
                barcodeReader = new CodaBarReader();
                break;
            case "CODE_39" :
                // false turns off check-digit verification for Code 39.
                barcodeReader = new Code39Reader(false);
                break;
            case "CODE_128" :
                barcodeReader = new Code128Reader();
                break;
            case "EAN_13" :
                barcodeReader = new EAN13Reader();
                break;
            case "EAN_8" :
                barcodeReader = new EAN8Reader();
                break;
            case "ITF" :
                barcodeReader = new ITFReader();
                break;
            case "UPC_A" :
                barcodeReader = new UPCAReader();
                break;
            case "QR_CODE" :
                barcodeReader = new QRCodeReader();
                break;
            default :
                barcodeReader = new MultiFormatReader();
                break;
        }

        //endregion
    }

    /**
     * Leaves source and barcodeReader null and passes no handler, so process() on such a task
     * reaches the unsupported-source branch and only calls finish(); storeResult can still be
     * called directly.
     */
    public BarcodeDecoderTask(Zone zone) {
        super(zone, null, null);
    }
    //endregion

    //region Methods
    //region --- Decode
    @Override
    public void process() {
        long decodeTimeStart = System.currentTimeMillis();
        String decodedText = null;
        LuminanceSource tmpSource = source;
        BinaryBitmap binaryBitmap = null;

        //region Sampling if validity not proven
        if (!this.zone.result.valid) {
            //region ZXing
            //region Get binary bitmap
            if (tmpSource instanceof RGBLuminanceSource) {
                binaryBitmap = new BinaryBitmap(new HybridBinarizer(tmpSource));
            } else if (tmpSource instanceof PlanarYUVLuminanceSource) {
                binaryBitmap = new BinaryBitmap(new HybridBinarizer(tmpSource));
            } else {
                // Any other source type, including null, ends the task here without touching the
                // zone result.
                decodeTimeStart = System.currentTimeMillis();

                finish();

                return;
            }

            //endregion

            try {
                // TRY_HARDER makes ZXing spend more time looking for a barcode in exchange for
                // accuracy.
                Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

                // Each of the three caught exceptions leaves decodedText null, which leads to the
                // -1 failure branch below.
                Result rawResult = barcodeReader.decode(binaryBitmap, hints);
                // The first two points are the coordinates reported by storeResult. A reader that
                // returns fewer (MaxiCode returns none) leaves them at 0.
                ResultPoint[] points = rawResult.getResultPoints();

                if (points.length > 1) {
                    pointOneX = (int) points[0].getX();
                    pointOneY = (int) points[0].getY();
                    pointTwoX = (int) points[1].getX();
                    pointTwoY = (int) points[1].getY();
                }

                decodedText = rawResult.getText();

            } catch (NotFoundException nfe) {
                Log.w(TAG, "Reader not found exception", nfe);
            } catch (ChecksumException ce) {
                Log.w(TAG, "Reader checksum exception", ce);
            } catch (FormatException fe) {
                Log.w(TAG, "Reader format exception", fe);
            }
            //endregion

            //region Put result into zone result
            this.barcodeReader.reset();
            // result holds the decoded text, or null after a failed decode; the reader above is
            // reset either way, before the zone is updated.
            result = decodedText;

            Zone currentZone = zone;
            ZoneResult cpsResult = currentZone.result;

            // On a failed decode the zone gets -1 markers. For zone 2 in EAN_13, details become
            // "Zone=2;-1;EAN_13" and the zone value becomes "-1".
            if (decodedText == null && !cpsResult.valid) {
                cpsResult.message = new StringBuilder().append("Zone ").append(zone.zoneId).append("\n-1\n").append(zone.format).toString();
                cpsResult.details = new StringBuilder().append("Zone=").append(zone.zoneId).append(";-1;").append(zone.format).toString();
                currentZone.value = "-1";
                cpsResult.valid = false;
            } else if (result != null) {
                // Inside this block the zone is not yet valid, so reaching here means text was
                // decoded.
                storeResult(result);
            }
            //endregion
        }
        //endregion
        decodeTimeStart = System.currentTimeMillis();

        // finish() runs after the zone result is set, just as on the early return for an
        // unsupported source.
        finish();
    }
    //endregion

    //region --- StoreResult
    public void storeResult(String result) {
        // Overwrites result even when the argument is null, but a null argument leaves the zone
        // unchanged.
        this.result = result;

        //region Store result into zone
        if (result != null) {
            String limitedResult = result;

            // Only the display message is cut to 15 characters, while details, value and
            // the zone value keep the full text. A 20 character serial shows its first 15.
            if (result.length() > 15) {
                limitedResult = result.substring(0, 15);
            }

            String[] resultStrings = new String[2];
            // For zone 2, EAN_13, text 4006381333931 and points (10,40) and (200,40), the message
            // is "Zone 2;\n4006381333931;\nEAN_13;\n10, 40;\n200, 40;\n" and the details are
            // "Zone=2;4006381333931;EAN_13;10,40;200,40" with no trailing semicolon.
            resultStrings[0] = new StringBuilder().append("Zone ").append(zone.zoneId).append(";\n").append(limitedResult).append(";\n")
                    .append(zone.format).append(";\n").append(pointOneX).append(", ").append(pointOneY).append(";\n")
                    .append(pointTwoX).append(", ").append(pointTwoY).append(";\n").toString();
            resultStrings[1] = new StringBuilder().append("Zone=").append(zone.zoneId).append(";").append(result).append(";")
                    .append(zone.format).append(";").append(pointOneX).append(",").append(pointOneY).append(";")
                    .append(pointTwoX).append(",").append(pointTwoY).toString();

            Zone currentZone = zone;
            ZoneResult cpsResult = currentZone.result;

            cpsResult.message = resultStrings[0];
            cpsResult.details = resultStrings[1];
            currentZone.value = result;
            cpsResult.value = result;
            // Marking the zone valid makes a later process() on it skip decoding.
            cpsResult.valid = true;
        }
        //endregion
    }
    //endregion
    //endregion
}
