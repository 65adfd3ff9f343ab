/*
 * Runs BarcodeDecoderTask and BarcodeScannerTask synchronously on images drawn with zxing, then
 * checks the zone fields they fill and the messages they post to a main-looper Handler. Zone
 * decoding takes a luminance source built from a BitMatrix. The MaxiCode symbol is assembled by
 * hand from codewords and zxing's own module table. The preview test writes two QR codes into the
 * luminance plane of an NV21 frame. Posted messages arrive only after the main looper is idled, so
 * message assertions come after shadowOf(...).idle().
 */
package app.detection.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.model.Zone;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Barcode zones decoded by the reader of their format, and every barcode of a preview frame. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTasksTest {
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };

    /** A real barcode drawn by zxing's writer, as ARGB pixels. */
    static int[] pixels(BitMatrix matrix) {
        // Pixels are row-major: index i is module (i % width, i / width). With width 300, i = 301
        // is (1, 1). Set modules become opaque black and others opaque white.
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return pixels;
    }

    public static Bitmap bitmap(BarcodeFormat format, String text, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, size, size);
        return Bitmap.createBitmap(pixels(matrix), matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** A MaxiCode (mode 4, capitals and digits), laid out by zxing's own module table, 10 px a module. */
    static BitMatrix maxiCode(String text) throws Exception {
        // 144 codewords: word 0 is the mode, words 1 to 9 are primary data and 10 to 19 their
        // error correction. Words 20 to 103 are secondary data, and 104 to 143 are its error
        // correction.
        int[] words = new int[144];
        words[0] = 4;
        for (int i = 0; i < 93; i++) {
            // Positions past the text are padded with '!' (33). Digits keep their character code,
            // and capitals map to c - 64, so 'M' becomes 13.
            char c = i < text.length() ? text.charAt(i) : '!';
            // The first 9 characters go to words 1 to 9. The rest start at word 20 (i + 11),
            // skipping the primary error-correction words.
            words[i < 9 ? i + 1 : i + 11] = c == '!' ? 33 : Character.isDigit(c) ? c : c - 64;
        }
        ReedSolomonEncoder encoder = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] primary = Arrays.copyOf(words, 20);
        // The encoder writes 10 check words into primary[10..19], which are then copied back into
        // words.
        encoder.encode(primary, 10);
        System.arraycopy(primary, 10, words, 10, 10);
        for (int parity = 0; parity < 2; parity++) {
            int[] block = new int[62];
            // The 84 secondary data words are split by parity into two 42-word blocks. For parity
            // 1, k = 0 reads words[21], and the first check word lands in words[105].
            for (int k = 0; k < 42; k++) block[k] = words[20 + 2 * k + parity];
            encoder.encode(block, 20);
            for (int k = 0; k < 20; k++) words[104 + 2 * k + parity] = block[42 + k];
        }
        Field table = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        table.setAccessible(true);
        // BITNR is private in zxing, so reflection reads it. It gives each cell of the 33×30 grid
        // a bit number, or a negative value for cells that carry no data.
        int[][] bitnr = (int[][]) table.get(null);
        BitMatrix image = new BitMatrix(340, 370);
        // The two single pixels mark the corners of the 300×330 px grid inside a 20 px margin, so
        // the set pixels span the whole symbol even when edge modules are empty.
        image.set(20, 20);
        image.set(319, 349);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                // Odd rows are shifted right by half a module (5 px).
                int bit = bitnr[y][x], left = x * 10 + (y & 1) * 5;
                // Bit b is bit 5 - b % 6 of codeword b / 6, most significant first. For example,
                // bit 13 is the 4th-shifted bit of word 2.
                if (bit >= 0 && (words[bit / 6] >> (5 - bit % 6) & 1) == 1) {
                    // The width is clipped so a shifted module in the last column stays inside 300
                    // px: left = 295 gives width 5.
                    image.setRegion(20 + left, 20 + y * 10, Math.min(10, 300 - left), 10);
                }
            }
        }
        return image;
    }

    private Zone decode(String zoneFormat, BitMatrix matrix) throws Exception {
        Zone zone = new Zone();
        zone.zoneId = 5;
        zone.format = zoneFormat;
        // run() executes on the test thread, so the zone is filled before decode returns.
        new BarcodeDecoderTask(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels(matrix)), 0, 1,
                zone, handler).run();
        return zone;
    }

    @Test
    public void zonesAreDecodedByTheirFormat() throws Exception {
        for (String[] code : new String[][]{{"QR_CODE", "HELLO-QR"}, {"EAN_13", "5901234123457"},
                {"CODE_128", "CODE-128-TEXT-12345"}}) {
            Zone zone = decode(code[0], new MultiFormatWriter().encode(code[1], BarcodeFormat.valueOf(code[0]), 300, 120));
            assertEquals(code[1], zone.value);
            assertTrue(zone.result.valid);
            assertTrue(zone.result.details.startsWith("Zone=5;" + code[1] + ";" + code[0] + ";"));
            // The message shows at most 15 characters of the reading.
            assertTrue(zone.result.message.startsWith("Zone 5;\n" + code[1].substring(0, Math.min(15, code[1].length())) + ";\n"));
        }
        // A MaxiCode reading carries no result points.
        assertEquals("MAXI42", decode("MAXICODE", maxiCode("MAXI42")).value);
        // A QR image read with an EAN_13 zone format fails, leaving "-1" and an invalid result.
        Zone wrong = decode("EAN_13", new MultiFormatWriter().encode("HELLO-QR", BarcodeFormat.QR_CODE, 300, 120));
        assertEquals("-1", wrong.value);
        assertFalse(wrong.result.valid);
        assertEquals("Zone=5;-1;EAN_13", wrong.result.details);
        shadowOf(Looper.getMainLooper()).idle();
        // Five decodes post one message each, with the zone id as what. The last one, from the
        // failed EAN_13 read, still carries TRUE.
        assertEquals(5, messages.size());
        assertEquals(5, messages.get(4).what);
        assertEquals(Boolean.TRUE, messages.get(4).obj);
    }

    @Test
    public void previewFrameYieldsEveryBarcode() throws Exception {
        int width = 640, height = 320;
        // An NV21 frame is a width×height luminance plane followed by half that many chroma bytes.
        // Only the luminance plane is filled with white (255).
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        String[] texts = {"LEFT-CODE", "RIGHT-CODE"};
        for (int n = 0; n < 2; n++) {
            BitMatrix matrix = new MultiFormatWriter().encode(texts[n], BarcodeFormat.QR_CODE, 220, 220);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Two 220 px codes are placed at x = 40 and x = 380, both starting at y = 50,
                    // and each fits inside the 640×320 frame.
                    nv21[(50 + y) * width + 40 + 340 * n + x] = matrix.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        // Camera.Size is an inner class, so it needs a Camera instance to be created.
        Camera.Size size = Camera.open().new Size(width, height);
        List<BarcodeFormat> formats = List.of(BarcodeFormat.QR_CODE);
        new BarcodeScannerTask(nv21, size, handler, 90, formats, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(111, messages.get(0).what);
        Result[] results = (Result[]) messages.get(0).obj;
        // The order of the results is not fixed, so the texts are compared as sets.
        assertEquals(Set.of(texts), Set.of(results[0].getText(), results[1].getText()));

        // A frame with no barcode reports 112, then 111 without results.
        messages.clear();
        new BarcodeScannerTask(new byte[nv21.length], size, handler, 90, formats, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(112, messages.get(0).what);
        assertEquals(111, messages.get(1).what);
        assertNull(messages.get(1).obj);
    }
}
