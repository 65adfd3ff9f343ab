/*
 * Test fixture that builds one product (id 1, code P1) in memory through zone and combination
 * helpers, then writes it with SugarORMDB's insert methods. Zones must be added before
 * combinations, because combination pairs its entries with the zone ids already present. store
 * then adds response 3, which every combination refers to.
 */
package app.comparator;

import app.model.CombinationData;
import app.model.Product;
import app.model.ResponseItem;
import app.model.Zone;
import app.model.ZoneEntry;
import app.model.ZoneType;

import com.prinolin.scrypto.dao.SugarORMDB;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/** A product with zones, code combinations and responses, stored through SugarORMDB as a sync does. */
public class CombinationStore {
    final Product product = new Product();

    CombinationStore() {
        product.id = 1;
        product.code = "P1";
        // A fixed update date keeps the stored product identical across runs.
        product.updateDate = new Date(0);
    }

    Zone zone(int id, String name, ZoneType type, String value) {
        Zone zone = new Zone();
        zone.zoneId = id;
        zone.name = name;
        zone.type = type;
        zone.value = value;
        // Zones are keyed by id, so a second zone with the same id replaces the first.
        product.zones.put(id, zone);
        return zone;
    }

    /** A combination with one entry per zone, in zone id order. */
    CombinationData combination(int id, String... entries) {
        CombinationData combination = new CombinationData();
        combination.combinationId = id;
        // Every combination points at response 3, the one that store(db) adds.
        combination.responseId = 3;
        combination.code = "C" + id;
        // Entries pair with zones in the map's iteration order. More entries than zones makes
        // next() throw NoSuchElementException, and fewer leaves the last zones without an entry.
        Iterator<Integer> zoneIds = product.zones.keySet().iterator();
        for (String value : entries) {
            ZoneEntry entry = new ZoneEntry();
            entry.zoneId = zoneIds.next();
            entry.value = value;
            combination.zoneEntries.put(entry.zoneId, entry);
        }
        product.combinations.add(combination);
        return combination;
    }

    void store(SugarORMDB db) {
        ResponseItem response = new ResponseItem();
        response.responseId = 3;
        response.uploadAllowed = true;
        response.quality = 80;
        product.responses.add(response);
        // Map.of gives an immutable map holding only this product, under key 1.
        store(db, Map.of(1, product));
    }

    /** Stores the products with their zones, code combinations and responses. */
    public static void store(SugarORMDB db, Map<Integer, Product> products) {
        for (Product product : products.values()) {
            for (Zone zone : product.zones.values()) {
                // Zones and products are written one product at a time. The combination and
                // response inserts then take the whole map in bulk, after every product is in
                // place.
                db.insertZoneDefinition(zone, null);
            }
            db.insertProduct(product, null, null);
        }
        db.insertCodeCombinationsBulk(products);
        db.insertResponses(products);
    }
}
