package com.prinolin.scrypto.detection.zones.cds.json;

import com.prinolin.scrypto.detection.zones.cds.json.v1.VersionItemDTOv1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a CDS zone's JSON parameters, e.g.
 * {"version":"1.0","CDS_Separation_Shift":0.5,"QUALITY_Blur_Threshold":2.0,"QUALITY_Blur_V_Threshold":3.0}.
 * Keys are the DTO field names; a missing key keeps the DTO's default.
 */
public class CDSGenericJsonParametersReader {

    public static final String VERSION_KEY = "version";

    /**
     * True only for a JSON object that declares the given version.
     */
    public static boolean isJsonParsable(String version, String json) {
        if (json == null) {
            return false;
        }
        try {
            return version.equals(new JSONObject(json).optString(VERSION_KEY, null));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The version 1.0 thresholds, or null when the text is not a JSON object.
     */
    public static VersionItemDTOv1 parseV1JsonParameters(String json) {
        try {
            JSONObject object = new JSONObject(json);
            VersionItemDTOv1 item = new VersionItemDTOv1();
            item.version = object.optString(VERSION_KEY, null);
            item.setCDS_Separation_Shift((float) object.optDouble("CDS_Separation_Shift", item.getCDS_Separation_Shift()));
            item.setQUALITY_Blur_Threshold((float) object.optDouble("QUALITY_Blur_Threshold", item.getQUALITY_Blur_Threshold()));
            item.setQUALITY_Blur_V_Threshold((float) object.optDouble("QUALITY_Blur_V_Threshold", item.getQUALITY_Blur_V_Threshold()));
            return item;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
