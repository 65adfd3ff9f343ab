package app.model;

/**
 * Zone types. The order is significant: the automatic camera screen compares ordinals (0, 1 and 10
 * carry a descriptor). SERIAL_NUMBER and VEOMARK are checked online, EXECUTE has no reading.
 */
public enum ZoneType {
    DESCRIPTOR("DESCRIPTOR", true),
    PRESENCE_ONLY("PRESENCE_ONLY", true),
    BARCODE("BARCODE", false),
    CD1("CD1", true),
    CD2("CD2", true),
    CD3("CD3", true),
    SERIAL_NUMBER("SERIAL_NUMBER", false),
    VEOMARK("VEOMARK", false),
    COUNTRY("COUNTRY", false),
    EXECUTE("EXECUTE", false),
    CDS("CDS", true);

    /** The type code of the configuration, copied into each zone result. */
    public final String code;

    /** True when the zone has a file to download. */
    public final boolean hasFile;

    ZoneType(String code, boolean hasFile) {
        this.code = code;
        this.hasFile = hasFile;
    }
}
