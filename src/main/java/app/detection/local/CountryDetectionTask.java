package app.detection.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.telephony.TelephonyManager;

import app.detection.task.ZoneDetectionTaskBase;
import app.model.Zone;
import app.model.ZoneResult;

import java.util.Locale;

/**
 * Reads the country the device is in for a COUNTRY zone: the SIM country, else the network
 * country, else the country of the device locale, as an upper-case ISO code ("CH"). No image is
 * needed.
 */
public class CountryDetectionTask extends ZoneDetectionTaskBase {
    //region Attributes
    public static final String TAG = CountryDetectionTask.class.getSimpleName();
    public final Context context;
    //endregion

    //region Constructor
    public CountryDetectionTask(Context context, Zone zone, Bitmap bitmap, Handler handler) {
        super(zone, bitmap, handler);
        this.context = context;
    }
    //endregion

    //region Methods
    @Override
    public void process() {
        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = telephony.getNetworkCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // No country at all reads as "-1", like the other detectors' failed readings.
        country = (country == null || country.isEmpty()) ? "-1" : country.toUpperCase(Locale.ROOT);

        ZoneResult zoneResult = zone.result;
        zoneResult.message = "Zone " + zone.zoneId + ";\n" + country + ";\n";
        zoneResult.details = "Zone=" + zone.zoneId + ";" + country + ";";
        zoneResult.value = country;
        zone.value = country;

        finish();
    }
    //endregion
}
