package app.detection.online;

import app.model.Zone;

/**
 * One online VeoMark check: the scanned value, the rule's option text, and the zone that owns the
 * rule.
 */
public class VeoMarkRequest {
    public String value;
    public String text;
    public Zone zone;

    public VeoMarkRequest(String value, String text, Zone zone) {
        this.value = value;
        this.text = text;
        this.zone = zone;
    }

    /**
     * Equal for requests that would send the same call, so one scan asks the server once.
     */
    public String cacheKey() {
        return "VM|" + zone.zoneId + "|" + text + "=" + value;
    }
}
