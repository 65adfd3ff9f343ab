package app.detection.online;

import app.model.Zone;

/**
 * One online serial/part number check: up to two scanned values, each with its type
 * ("serial_number" or "part_number"), for the zone that owns the rule.
 */
public class OnlineCompareRequest {
    public String firstValue;
    public String firstType;
    public String secondValue;
    public String secondType;
    public Zone zone;

    public OnlineCompareRequest(String firstValue, String firstType, String secondValue, String secondType, Zone zone) {
        this.firstValue = firstValue;
        this.firstType = firstType;
        this.secondValue = secondValue;
        this.secondType = secondType;
        this.zone = zone;
    }

    public OnlineCompareRequest(String firstValue, String firstType, Zone zone) {
        this(firstValue, firstType, null, null, zone);
    }

    /**
     * Equal for requests that would send the same call, so one scan asks the server once.
     */
    public String cacheKey() {
        return "SN|" + zone.zoneId + "|" + firstType + "=" + firstValue + "|" + secondType + "=" + secondValue;
    }
}
