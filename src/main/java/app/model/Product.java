package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One product of the configuration: its files, its zones keyed by zone id, and the code
 * combinations and responses stored for it. Not the database entity dao.model.Product.
 */
public class Product {

    public int id;

    public String name;

    public String code;

    /** Compared with the stored product's date to tell whether it changed. */
    public Date updateDate;

    public String fileUrl;

    public long fileSize;

    public String thumbUrl;

    public long thumbSize;

    public boolean flashAvailable;

    /** Key into the configuration's style map. */
    public String mapStyleKey;

    public String captureSettings;

    public Map<Integer, Zone> zones = new TreeMap<Integer, Zone>();

    public List<CombinationData> combinations = new ArrayList<CombinationData>();

    public List<ResponseItem> responses = new ArrayList<ResponseItem>();

    public Map<Integer, Zone> getZoneMap() {
        return zones;
    }

    /**
     * Bytes to download for this product: its file and thumb, and each zone's file and media.
     */
    public long totalSize() {
        long total = fileSize + thumbSize;
        for (Zone zone : zones.values()) {
            total += zone.size;
            if (zone.media != null) total += zone.media.size;
        }
        return total;
    }
}
