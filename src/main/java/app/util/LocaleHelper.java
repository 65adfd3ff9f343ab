package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import scryptoTRACE.codepub.R;

/**
 * Country and language names as the forms show them, and the hidden touch codes.
 */
public final class LocaleHelper {

    /**
     * The hidden touch codes: each key is entered by the taps of its value, the number of fingers of
     * each tap in order (see MultiTouchListener).
     */
    public static final Map<Integer, String> gestureCodes = new HashMap<Integer, String>();

    static {
        gestureCodes.put(451, "4,5,1");
        gestureCodes.put(569, "5,3,5");
    }

    /**
     * The ISO 3166 code of a country named in the current language, or null when the name is unknown.
     */
    public static String getCountryCode(String countryName) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry().equals(countryName)) {
                return code;
            }
        }
        return null;
    }

    /**
     * The country names in the current language, sorted, after a "choose" entry at index 0.
     */
    public static List<String> getCountryNames(Context context) {
        List<String> names = new ArrayList<String>();
        for (String code : Locale.getISOCountries()) {
            names.add(new Locale("", code).getDisplayCountry());
        }
        Collections.sort(names);
        names.add(0, context.getString(R.string.country_choose));
        return names;
    }

    /**
     * The index of a country name in getCountryNames, 0 (the "choose" entry) when it is not there.
     */
    public static int getCountryIndex(Context context, String countryName) {
        return Math.max(0, getCountryNames(context).indexOf(countryName));
    }

    /**
     * The index of a language name in the languages array, 0 when it is not there.
     */
    public static int getLanguageIndex(Resources resources, String languageName) {
        return Math.max(0, Arrays.asList(resources.getStringArray(R.array.languages)).indexOf(languageName));
    }
}
