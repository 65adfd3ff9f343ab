/*
 * Exercises SugarORMDB in the Robolectric application, with a new instance before each test and
 * SugarContext terminated after it. The product() helper and its builders make an in-memory
 * product graph, and store() writes that graph through the insert methods: zones first, then the
 * product, then the combinations and responses from a one-entry product map. result() adds a
 * statistics row the way an upload does, and unsentIds() reads back the ids that
 * selectResults(null) still reports as unsent. The tests then check reads, deletion, a
 * comparator-style SQL query, the result send states and partial wipes.
 */
package com.prinolin.scrypto.dao;

import static org.junit.Assert.*;

import app.comparator.DynamicComparator;
import app.model.CombinationData;
import app.model.Product;
import app.model.ResponseItem;
import app.model.StatResult;
import app.model.ThresholdParameters;
import app.model.UploadItem;
import app.model.Zone;
import app.model.ZoneEntry;
import app.model.ZoneResult;
import app.model.ZoneType;

import com.orm.SugarContext;
import com.prinolin.scrypto.dao.model.CodeCombination;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SugarORMDBTest {

    private SugarORMDB db;

    @Before
    public void open() {
        db = new SugarORMDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // Ends the SugarORM context that the constructor set up, so the next test starts with a
        // new one.
        SugarContext.terminate();
    }

    /** A product 5 with zones 11 (barcode) and 12 (descriptor), combinations 1 "ABC%"/$A$ and 2 "XYZ%"/$A$. */
    private static Product product() {
        Product product = new Product();
        product.id = 5;
        product.name = "Box";
        product.code = "BX";
        product.updateDate = new Date(1700000000000L);
        product.zones.put(11, zone(11, ZoneType.BARCODE));
        product.zones.put(12, zone(12, ZoneType.DESCRIPTOR));
        product.combinations.add(combination(1, "ABC%"));
        product.combinations.add(combination(2, "XYZ%"));
        ResponseItem response = new ResponseItem();
        // Response 9 is the id each combination refers to, so selectResponse(5, 9) and
        // data.responseId find this response.
        response.responseId = 9;
        response.quality = 80;
        response.uploadAllowed = true;
        product.responses.add(response);
        return product;
    }

    private static Zone zone(int id, ZoneType type) {
        Zone zone = new Zone();
        zone.zoneId = id;
        zone.type = type;
        return zone;
    }

    private static CombinationData combination(int id, String barcode) {
        CombinationData combination = new CombinationData();
        combination.combinationId = id;
        combination.responseId = 9;
        combination.code = "C" + id;
        combination.zoneEntries.put(11, entry(11, barcode));
        combination.zoneEntries.put(12, entry(12, "$A$"));
        return combination;
    }

    private static ZoneEntry entry(int zoneId, String value) {
        ZoneEntry entry = new ZoneEntry();
        entry.zoneId = zoneId;
        entry.value = value;
        return entry;
    }

    private void store(Product product) {
        // Only zone 12 gets thresholds and a descriptor. Zone 11 is stored with a null stream, so
        // its descriptor reads back as null.
        Zone withFile = product.zones.get(12);
        withFile.thresholds = new ThresholdParameters();
        withFile.thresholds.shiftThreshold = 0.5f;
        ByteArrayOutputStream descriptor = new ByteArrayOutputStream();
        // A single byte, 42, which the first test expects back as the zone 12 descriptor.
        descriptor.write(42);
        db.insertZoneDefinition(product.zones.get(11), null);
        db.insertZoneDefinition(withFile, descriptor);
        db.insertProduct(product, new ByteArrayOutputStream(), null);
        Map<Integer, Product> products = Collections.singletonMap(product.id, product);
        db.insertCodeCombinationsBulk(products);
        db.insertResponses(products);
    }

    private long result(String code) {
        TreeMap<Integer, ZoneResult> zones = new TreeMap<>();
        ZoneResult zoneResult = new ZoneResult();
        zoneResult.value = "ABC123";
        zones.put(11, zoneResult);
        UploadItem item = new UploadItem();
        // Product 5 with combination code code. Zone 11 reads "ABC123", which matches the "ABC%"
        // pattern of combination 1 only.
        item.result = new StatResult(5, 3, "dev", code, "text", new Date(), zones);
        item.imageName = code + ".jpg";
        // The returned row id is used as the result's id in updateResult calls, and the tests cast
        // it to int.
        return db.insertStatResult(item);
    }

    private List<Integer> unsentIds() {
        List<Integer> ids = new java.util.ArrayList<>();
        for (UploadItem item : db.selectResults(null)) ids.add(item.result.id);
        return ids;
    }

    @Test
    public void productIsStoredWithItsZonesAndDeletedWithThem() {
        assertTrue(db.isProductsTableEmpty());
        store(product());

        assertTrue(db.doesProductExist(5));
        assertFalse(db.doesProductExist(6));
        Product stored = db.getProducts().get(5);
        assertEquals(new Date(1700000000000L), stored.updateDate);
        assertEquals("Box", stored.name);
        Map<Integer, Zone> zones = db.selectZoneDefinitionByProduct(5);
        // The keys come back in ascending zone order, 11 then 12.
        assertEquals(Arrays.asList(11, 12), Arrays.asList(zones.keySet().toArray()));
        assertNull(zones.get(11).descriptor);
        assertArrayEquals(new byte[]{42}, zones.get(12).descriptor);
        assertEquals(0.5f, zones.get(12).thresholds.shiftThreshold, 0f);

        // Deleting the product also removes its zone definitions, as the next two checks show.
        db.deleteProducts(Collections.singleton(5));
        assertFalse(db.doesProductExist(5));
        assertTrue(db.selectZoneDefinitionByProduct(5).isEmpty());
        assertTrue(db.isProductsTableEmpty());
    }

    @Test
    public void comparatorQueryWithParametersSelectsTheMatchingCombination() {
        store(product());
        // The shape DynamicComparator builds: one sub-select per zone, INTERSECT, the reading as a parameter.
        String select = "SELECT cc.ID AS ID, fs.COMBINATION_ID AS COMBINATION_ID, cc.RESPONSE_ID as RESPONSE_ID,"
                + " cc.title as TITLE, cc.ACTIVATION_DATE as ACTIVATION_DATE, cc.PRODUCT_ID,"
                + " cc.EXPIRATION_DATE as EXPIRATION_DATE FROM ( SELECT ct.* FROM CODE_TUPLE AS ct,ZONE_DEFINITION AS rz"
                + " WHERE ct.ZONE_DEFINITION_ID = rz.ZONE_DEFINITION_ID AND rz.PRODUCT_ID=5 ) AS fs, CODE_COMBINATION AS cc"
                + " WHERE cc.PRODUCT_ID=5 AND fs.COMBINATION_ID = cc.COMBINATION_ID AND fs.ZONE_DEFINITION_ID =";
        // Zone 11 matches when the reading "ABC123" is LIKE the stored pattern: "ABC%" matches and
        // "XYZ%" does not. Zone 12 holds "$A$" for both combinations, so the INTERSECT leaves
        // combination 1 only.
        String query = select + "11 AND ( ? LIKE fs.DATA_TEXT OR fs.DATA_TEXT LIKE('$A$') )"
                + "\n INTERSECT \n" + select + "12 AND ( fs.DATA_TEXT LIKE('$A$') OR fs.DATA_TEXT LIKE('$N$') )"
                + " ORDER BY fs.COMBINATION_ID";

        // The reading is bound as the single ? parameter rather than written into the SQL text.
        List<CodeCombination> found = db.selectCodeCombinationsBySqlQuery(
                new DynamicComparator.QueryBuilderResult(query, Arrays.asList("ABC123")));

        assertEquals(1, found.size());
        CodeCombination match = found.get(0);
        assertEquals(1, match.getCombinationID());
        assertEquals(5, match.getProductID());
        // The combinations were stored without an expiry, and it reads back as the epoch, new
        // Date(0).
        assertEquals(new Date(0), match.getExpirationDate());
        CombinationData data = db.selectCodeCombination(match.getProductID(), match.getCombinationID());
        assertEquals("C1", data.code);
        assertEquals("ABC%", data.zoneEntries.get(11).value);
        assertEquals(80, db.selectResponse(5, data.responseId).quality);
    }

    @Test
    public void resultsGoFromNotSentThroughSendingToSent() {
        int first = (int) result("C1");
        int second = (int) result("C2");
        assertEquals(Arrays.asList(first, second), unsentIds());
        assertEquals("ABC123", db.selectResults(5).get(0).result.zones.get(11).value);

        // The return value is the count of rows changed: 1 here, and 0 further down once the row
        // has been deleted.
        assertEquals(1, db.updateResult(first, DBInterface.SENDING_RESULTS_STATE));
        assertEquals(Collections.singletonList(second), unsentIds());
        // Both the sending row and the not-sent row count as still to send.
        assertEquals(2, db.getResultsToSend());

        db.updateResult(first, DBInterface.COMPLETED_SENDING_RESULTS_STATE);
        assertEquals(1, db.getResultsToSend());
        assertEquals(2, db.getNumberOfResults());
        // Removes only the completed row. The unsent second result stays.
        db.deleteAllHistoryResults();
        assertEquals(Collections.singletonList(second), unsentIds());
        assertEquals(0, db.updateResult(first, DBInterface.RESULTS_NOT_SENT_STATE));
    }

    @Test
    public void sendingStateOlderThanFiveMinutesGoesBackToNotSent() {
        int stale = (int) result("C1");
        int recent = (int) result("C2");
        long now = System.currentTimeMillis();
        // Back-dated one minute past SENDING_RESULTS_TIMEOUT. The recent row is one minute old,
        // inside the timeout.
        db.updateResult(stale, DBInterface.SENDING_RESULTS_STATE, new Date(now - DBInterface.SENDING_RESULTS_TIMEOUT - 60000));
        db.updateResult(recent, DBInterface.SENDING_RESULTS_STATE, new Date(now - 60000));

        db.updateNotSentResultState();

        // Only the stale row returns to the not-sent state. The recent one stays in sending and is
        // not listed.
        assertEquals(Collections.singletonList(stale), unsentIds());
    }

    @Test
    public void zapDatabaseClearsOnlyTheGroupsNotKept() {
        store(product());
        int sent = (int) result("C1");
        int unsent = (int) result("C2");
        db.updateResult(sent, DBInterface.COMPLETED_SENDING_RESULTS_STATE);

        // With the first three flags set, the zone definitions are cleared while the product, both
        // combinations and both results remain.
        db.zapDatabase(true, true, true, false);
        assertTrue(db.selectZoneDefinitionByProduct(5).isEmpty());
        assertTrue(db.doesProductExist(5));
        assertEquals(2, db.selectCodeCombinationsByProduct(5).size());
        assertEquals(2, db.getNumberOfResults());

        // With only the last flag set, the product, its combinations, their tuples, the response
        // and the completed result go, and the unsent result is kept.
        db.zapDatabase(false, false, false, true);
        assertFalse(db.doesProductExist(5));
        assertTrue(db.selectCodeCombinationsByProduct(5).isEmpty());
        assertTrue(db.selectCodeTuplesByCombinationID(1).isEmpty());
        assertNull(db.selectResponse(5, 9));
        assertEquals(Collections.singletonList(unsent), unsentIds());
        assertEquals(1, db.getNumberOfResults());
    }
}
