package app.model;

/**
 * One zone of a product as configured, with the reading of the current scan in value and its
 * report in result.
 */
public class Zone {

    public int zoneId;

    /** Matched exactly against the zone keys of dynamic rules. */
    public String name;

    public ZoneType type;

    /** The reading of the current scan; null or "-1" means none. */
    public String value;

    public ZoneResult result = new ZoneResult();

    /** zxing barcode format name. */
    public String format;

    /** Code of the zone sent to the online checks. */
    public String code;

    public int index;

    /** Reference copy-detection score. */
    public int score;

    /** The downloaded zone file. */
    public byte[] descriptor;

    public String descriptorArea;

    public String recognition;

    public String url;

    public long size;

    public ZoneMedia media;

    /** CDS parameters as JSON. */
    public String jsonParameters;

    public ThresholdParameters thresholds;

    /** Set when the zone has video guidance. */
    public VideoPreviewItem videoPreview;

    /** Grey-scale conversion weights; null means the default. */
    public ZoneColor color;

    public String getValue() {
        return value;
    }
}
