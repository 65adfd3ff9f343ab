/*
 * Builds the JSON object for one upload: the stored result's fields and a "zones" array with one
 * object per zone result, then the response id, the location and the picture name from the upload
 * itself. It only reads the item, which must not be null.
 */
package app.net.json;

import app.model.StatResult;
import app.model.UploadItem;
import app.model.ZoneResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Turns a stored result into the JSON the server keeps for it.
 */
public class JsonFormatter
{

    /**
     * The result's ids, code, text, scan time (ms since 1970), place, picture name and one entry per
     * zone result. Absent values are left out.
     */
    public static JSONObject toJson(UploadItem item) throws JSONException
    {
        JSONObject json = new JSONObject();
        StatResult result = item.result;
        // Without a result, none of the result keys or "zones" are written; only response_id,
        // latitude, longitude and image can appear.
        if (result != null)
        {
            json.put("id", result.id);
            json.put("product_id", result.productId);
            json.put("user_id", result.userId);
            json.put("device_id", result.deviceId);
            json.put("code", result.code);
            json.put("text", result.text);
            if (result.scanDate != null)
                json.put("scan_date", result.scanDate.getTime());
            // The array is put even when the result has no zone map, so the server then gets an
            // empty "zones" list rather than no key.
            JSONArray zones = new JSONArray();
            if (result.zones != null)
            {
                for (Map.Entry<Integer, ZoneResult> entry : result.zones.entrySet())
                {
                    ZoneResult zone = entry.getValue();
                    JSONObject zoneJson = new JSONObject();
                    // The zone id comes from the map key, not from the ZoneResult, and the array
                    // follows the map's iteration order.
                    zoneJson.put("zone_id", entry.getKey());
                    zoneJson.put("value", zone.value);
                    zoneJson.put("index", zone.index);
                    zoneJson.put("type", zone.typeCode);
                    zoneJson.put("details", zone.details);
                    zones.put(zoneJson);
                }
            }
            json.put("zones", zones);
        }
        if (item.response != null)
            json.put("response_id", item.response.responseId);
        // Unlike response_id, the location and picture name are put whether or not there is a
        // result.
        json.put("latitude", item.latitude);
        json.put("longitude", item.longitude);
        json.put("image", item.imageName);
        return json;
    }
}
