package app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.TreeMap;

/**
 * One stored verification: the matched combination's code, the results of each zone keyed by
 * zone id, and its database id once stored.
 */
public class StatResult implements Serializable {

    public Integer id;

    public int productId;

    public int userId;

    public String deviceId;

    public String code;

    public String text;

    public Date scanDate;

    public TreeMap<Integer, ZoneResult> zones;

    public CombinationData combination;

    public StatResult(int productId, int userId, String deviceId, String code, String text, Date scanDate,
                      TreeMap<Integer, ZoneResult> zones) {
        this.productId = productId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.code = code;
        this.text = text;
        this.scanDate = scanDate;
        this.zones = zones;
    }
}
