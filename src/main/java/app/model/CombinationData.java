package app.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * One code combination of a product: the expected entry of each zone, keyed by zone id, and the
 * response it leads to. A date of new Date(0) means no date.
 */
public class CombinationData implements Serializable {

    public int combinationId;

    public int productId;

    public int responseId;

    public String code;

    public Date activationDate = new Date(0);

    public Date expirationDate = new Date(0);

    public Map<Integer, ZoneEntry> zoneEntries = new TreeMap<Integer, ZoneEntry>();
}
