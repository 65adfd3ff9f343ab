/*
 * Runs CopyDetectionTask, CountryDetectionTask and AiDetectionTask directly on the test thread
 * against a blank 40×40 bitmap, then checks each zone's value and result fields. Each task posts
 * to a main-looper Handler that records "what=obj" strings, which appear only once the looper is
 * idled, so message checks come last. AiDetectionTask receives an anonymous AI whose overrides
 * return fixed detections, sigmas and edge values. This way the descriptor and CDS results follow
 * from those numbers.
 */
package app.detection.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import app.comparator.ZoneDescriptor;
import app.model.Zone;
import app.model.ZoneMedia;
import app.model.ZoneType;

import com.opencv.AI;
import com.opencv.GrayScaleConversion;
import com.opencv.ResultDetection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** Copy-detection, country, descriptor and CDS zones report through their tasks. */
@RunWith(RobolectricTestRunner.class)
public class ZoneTasksTest {
    private final Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    private final List<String> reported = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Records, for example, "6=true" for a report about zone 6.
            reported.add(msg.what + "=" + msg.obj);
        }
    };

    private static Zone zone(int id, ZoneType type) {
        Zone zone = new Zone();
        zone.zoneId = id;
        zone.type = type;
        return zone;
    }

    @Test
    public void copyDetectionAndCountryZonesReport() {
        Zone copy = zone(6, ZoneType.CD1);
        copy.descriptor = "zone descriptor".getBytes();
        copy.media = new ZoneMedia();
        copy.media.content = "reference";
        // The descriptor, reference media and score 70 are what the task needs. The score
        // reappears after the "-1" in the details.
        copy.score = 70;
        new CopyDetectionTask(copy, bitmap, handler).run();
        // The native detector is not here, so no score is produced.
        assertEquals("-1", copy.value);
        assertTrue(copy.result.details.startsWith("Zone=6;-1;70;"));

        Application app = RuntimeEnvironment.getApplication();
        // The SIM country code is set lower case through the shadow, and the task reports it upper
        // case.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ch");
        Zone country = zone(7, ZoneType.COUNTRY);
        new CountryDetectionTask(app, country, null, handler).run();
        assertEquals("CH", country.value);
        assertEquals("Zone=7;CH;", country.result.details);

        shadowOf(Looper.getMainLooper()).idle();
        // Each task posts one message, the zone id with true, including copy detection, which
        // produced "-1".
        assertEquals(List.of("6=true", "7=true"), reported);
    }

    @Test
    public void descriptorZonesReportTheirDecoding() {
        AI ai = new AI() {
            @Override
            public int decodeLinesImageWithRangeThresholdWithBitmap(Bitmap b, float scale, int count,
                    GrayScaleConversion conversion, Map<Integer, ResultDetection> out) {
                // Two detections are reported, keyed 1 and 2, matching the keys given to the two
                // ZoneDescriptor entries below.
                for (int key = 1; key <= 2; key++) {
                    out.put(key, new ResultDetection());
                }
                return 2;
            }
            @Override public int decodeNumberWithRangeThresholdWithBitmap(Bitmap b, int key, GrayScaleConversion c,
                    ResultDetection r) { return key == 1 ? 5 : 0; }
            @Override public float[] getSigma(int key) { return new float[]{1f, 2f}; }
            @Override public float[] getEdgesValues(int key) { return new float[]{-12.7f, 48f, 0f, -10f, 32f, 0f}; }
            @Override public int[] getEdgesMovements() { return new int[]{0, 2}; }
            @Override public float[] getFineSigma() { return new float[]{3.2f}; }
            @Override public boolean getFineSigmaQC() { return true; }
        };
        Zone descriptor = zone(31, ZoneType.DESCRIPTOR);
        Zone cds = zone(32, ZoneType.CDS);
        cds.jsonParameters = "{\"version\":\"1.0\",\"CDS_Separation_Shift\":0.5,\"QUALITY_Blur_Threshold\":2,"
                + "\"QUALITY_Blur_V_Threshold\":2}";
        Vector<ZoneDescriptor> zones = new Vector<>(List.of(new ZoneDescriptor(descriptor, false, 1),
                new ZoneDescriptor(cds, false, 2)));

        new AiDetectionTask(bitmap, ai, 150f, 16f, 2, zones, handler, new GrayScaleConversion(), false).run();

        assertEquals("5", descriptor.value);
        assertTrue(descriptor.result.message.startsWith("Zone 31;\n5;\nRL;\n"));
        // These details are built from the overrides: E1=12 and T1=48 come from the first edge
        // values -12.7 and 48, and Sigma=1.00 from the first sigma.
        assertTrue(descriptor.result.details.contains("E1=12;T1=48;T2=3;Mov=L;Sigma=1.00;"));
        // The fine sigma of 3.2, less the 0.5 separation shift in jsonParameters, gives the CDS
        // value 2.7.
        assertEquals("2.7", cds.value);
        assertTrue(cds.result.details.startsWith("Zone=32;FineSigma=2.70;FineSigmaQC=true;"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("31=true", "32=true"), reported);
    }
}
