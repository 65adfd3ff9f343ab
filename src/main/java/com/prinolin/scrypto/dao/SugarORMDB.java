/*
 * Persists products, zone definitions, code combinations and tuples, responses and scan results
 * through Sugar ORM, converting between the app model objects and the stored records. Zone
 * definitions are saved before their product: insertZoneDefinition stores them unlinked, and
 * insertProduct later writes the product id into them. Deletions by product find detection rows
 * through a subquery on ZONE_DEFINITION, so those rows must go before their zone definitions. Scan
 * results move between the not-sent, sending and completed states, and only completed ones form
 * the history.
 */
package com.prinolin.scrypto.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.comparator.DynamicComparator;
import app.model.CombinationData;
import app.model.HistoryResult;
import app.model.Product;
import app.model.ResponseItem;
import app.model.ThresholdParameters;
import app.model.UploadItem;
import app.model.VideoPreviewItem;
import app.model.Zone;
import app.model.ZoneColor;
import app.model.ZoneEntry;
import app.model.ZoneMedia;
import app.model.ZoneResult;
import app.model.ZoneType;

import com.google.zxing.BarcodeFormat;
import com.orm.SugarContext;
import com.orm.SugarRecord;
import com.prinolin.scrypto.dao.model.CodeCombination;
import com.prinolin.scrypto.dao.model.CodeTuple;
import com.prinolin.scrypto.dao.model.Response;
import com.prinolin.scrypto.dao.model.ScanResult;
import com.prinolin.scrypto.dao.model.StillDetection;
import com.prinolin.scrypto.dao.model.VideoPreviewDetection;
import com.prinolin.scrypto.dao.model.ZoneDefinition;
import com.prinolin.scrypto.model.StatisticsOnResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * DBInterface on Sugar ORM. Zone and combination ids are unique across products. A stored product
 * keeps its code as title, its file as image and its thumb as overlay. Results are stored with the
 * whole upload item serialised; history is the results already sent.
 */
public class SugarORMDB implements DBInterface {

    /**
     * Matches rows whose zone definition belongs to the product given as the single parameter. It
     * finds nothing once that product's ZONE_DEFINITION rows are gone.
     */
    private static final String ZONES_OF_PRODUCT =
            "ZONE_DEFINITION_ID IN (SELECT ZONE_DEFINITION_ID FROM ZONE_DEFINITION WHERE PRODUCT_ID = ?)";

    /** The application context Sugar was started with. */
    private static Context sugarContext;

    /**
     * Starts Sugar on the application context unless it already runs on it.
     */
    public SugarORMDB(Context context) {
        // The lock is on the class because the static context is shared by every instance.
        // Comparing application contexts means Sugar is initialised only once per application
        // context, however many instances are built.
        synchronized (SugarORMDB.class) {
            if (sugarContext != context.getApplicationContext()) {
                sugarContext = context.getApplicationContext();
                SugarContext.init(sugarContext);
            }
        }
    }

    // product

    public boolean isProductsTableEmpty() {
        return SugarRecord.count(com.prinolin.scrypto.dao.model.Product.class) == 0;
    }

    /**
     * Stores the product with its file and thumb, and links its stored zone definitions to it.
     */
    public boolean insertProduct(Product product, ByteArrayOutputStream imageStream, ByteArrayOutputStream overlayStream) {
        // The constructor is positional. The null slots are left empty here, and the image and
        // overlay bytes are set right after, so a reordered column shifts every later argument.
        com.prinolin.scrypto.dao.model.Product stored = new com.prinolin.scrypto.dao.model.Product(product.id,
                product.code, product.name, null, product.flashAvailable, null, null, product.updateDate, product.fileSize, null,
                product.fileUrl, product.thumbSize, null, product.thumbUrl, null);
        stored.imageData = imageStream == null ? null : imageStream.toByteArray();
        stored.overlayData = overlayStream == null ? null : overlayStream.toByteArray();
        // Links each zone id in the product's map to this product. An id with no stored zone row
        // updates nothing, so the zones must already be inserted for the link to hold.
        for (Integer zoneId : product.zones.keySet()) {
            SugarRecord.executeQuery("UPDATE ZONE_DEFINITION SET PRODUCT_ID = ? WHERE ZONE_DEFINITION_ID = ?",
                    String.valueOf(product.id), String.valueOf(zoneId));
        }
        // save returns the new row id, so a positive value means the insert went through.
        return stored.save() > 0;
    }

    public boolean doesProductExist(int productID) {
        return SugarRecord.count(com.prinolin.scrypto.dao.model.Product.class, "PRODUCT_ID = ?",
                new String[]{String.valueOf(productID)}) > 0;
    }

    public boolean deleteAllProducts() {
        SugarRecord.deleteAll(com.prinolin.scrypto.dao.model.Product.class);
        return true;
    }

    /**
     * Deletes the products with their zone definitions.
     */
    public void deleteProducts(Set<Integer> productIDs) {
        // The order matters. The two detection deletes find their zone ids through
        // ZONE_DEFINITION, so they must run before that product's zone definitions are deleted.
        // Combinations, tuples and results of the product are not touched here.
        for (Integer productID : productIDs) {
            String id = String.valueOf(productID);
            SugarRecord.deleteAll(StillDetection.class, ZONES_OF_PRODUCT, id);
            SugarRecord.deleteAll(VideoPreviewDetection.class, ZONES_OF_PRODUCT, id);
            SugarRecord.deleteAll(ZoneDefinition.class, "PRODUCT_ID = ?", id);
            SugarRecord.deleteAll(com.prinolin.scrypto.dao.model.Product.class, "PRODUCT_ID = ?", id);
        }
    }

    public boolean deleteAllZoneDefinition() {
        // Detection rows are cleared alongside the zone definitions they hang from.
        SugarRecord.deleteAll(StillDetection.class);
        SugarRecord.deleteAll(VideoPreviewDetection.class);
        SugarRecord.deleteAll(ZoneDefinition.class);
        return true;
    }

    /**
     * Deletes the results already sent; results still to send stay.
     */
    public void deleteAllHistoryResults() {
        SugarRecord.deleteAll(ScanResult.class, "STATUS = ?", String.valueOf(COMPLETED_SENDING_RESULTS_STATE));
    }

    public boolean hasVideoGuidance(int productID) {
        return SugarRecord.count(VideoPreviewDetection.class, ZONES_OF_PRODUCT,
                new String[]{String.valueOf(productID)}) > 0;
    }

    // Responses

    public boolean insertResponse(ResponseItem resp) {
        // Uses the item's own productId as owner. insertResponses uses the id of the product that
        // holds the item instead.
        return toResponse(resp, resp.productId).save() > 0;
    }

    public void insertResponses(Map<Integer, Product> products) {
        List<Response> responses = new ArrayList<Response>();
        for (Product product : products.values()) {
            for (ResponseItem item : product.responses) {
                responses.add(toResponse(item, product.id));
            }
        }
        // All responses of all products are saved in one transaction. An empty map saves nothing.
        SugarRecord.saveInTx(responses);
    }

    public ResponseItem selectResponse(int productID, int responseID) {
        List<Response> found = SugarRecord.find(Response.class, "PRODUCT_ID = ? AND RESPONSE_ID = ?",
                String.valueOf(productID), String.valueOf(responseID));
        // When several rows share both ids, only the first match is returned.
        if (found.isEmpty()) return null;
        Response response = found.get(0);
        ResponseItem item = new ResponseItem();
        item.responseId = response.responseID;
        item.productId = response.productID;
        item.userId = response.userID;
        item.deviceId = response.deviceID;
        item.uploadAllowed = response.uploadAllowed;
        item.quality = response.quality;
        return item;
    }

    public boolean deleteAllResponses() {
        SugarRecord.deleteAll(Response.class);
        return true;
    }

    // Results

    /**
     * Stores the result as not sent and gives its row id to resultItem.result.id.
     */
    public long insertStatResult(UploadItem resultItem) {
        // A new row starts as not sent, dated now. The whole UploadItem is Java-serialised into
        // data so toUploadItem can rebuild it later.
        ScanResult row = new ScanResult();
        row.productID = resultItem.result.productId;
        row.code = resultItem.result.code;
        row.status = RESULTS_NOT_SENT_STATE;
        row.statusDate = new Date();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(resultItem);
            out.close();
        } catch (IOException e) {
            // A field in the item that is not serialisable raises an IOException here, which is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        row.data = bytes.toByteArray();
        long id = row.save();
        // The caller's item receives the row id, cast to int, so later updateResult calls can
        // address this row.
        resultItem.result.id = (int) id;
        return id;
    }

    public boolean deleteAllResults() {
        SugarRecord.deleteAll(ScanResult.class);
        return true;
    }

    /**
     * The results already sent, oldest first.
     */
    public List<HistoryResult> selectAllResultsForHistory() {
        List<HistoryResult> history = new ArrayList<HistoryResult>();
        // Sorting on the ID column returns rows in insertion order.
        for (ScanResult row : SugarRecord.find(ScanResult.class, "STATUS = ?",
                new String[]{String.valueOf(COMPLETED_SENDING_RESULTS_STATE)}, null, "ID", null)) {
            HistoryResult result = new HistoryResult();
            result.productId = row.productID;
            result.code = row.code;
            result.sentDate = row.statusDate;
            history.add(result);
        }
        return history;
    }

    /**
     * Results not sent yet, of one product or (null) of all, oldest first.
     */
    public List<UploadItem> selectResults(Integer productId) {
        // A null productId drops the product filter. Both queries keep only not-sent rows, sorted
        // by ID.
        List<ScanResult> rows = productId == null
                ? SugarRecord.find(ScanResult.class, "STATUS = ?", new String[]{String.valueOf(RESULTS_NOT_SENT_STATE)},
                null, "ID", null)
                : SugarRecord.find(ScanResult.class, "STATUS = ? AND PRODUCT_ID = ?",
                new String[]{String.valueOf(RESULTS_NOT_SENT_STATE), String.valueOf(productId)}, null, "ID", null);
        List<UploadItem> items = new ArrayList<UploadItem>();
        for (ScanResult row : rows) {
            // Each row is deserialised. One unreadable row throws IllegalStateException and the
            // whole list is lost.
            items.add(toUploadItem(row));
        }
        return items;
    }

    public List<StatisticsOnResult> selectResultsForStatistics(Integer productId) {
        List<StatisticsOnResult> statistics = new ArrayList<StatisticsOnResult>();
        // Rows in every state are included, not only sent ones.
        for (ScanResult row : resultsOf(productId)) {
            StatisticsOnResult result = new StatisticsOnResult();
            result.productId = row.productID;
            result.code = row.code;
            result.status = row.status;
            statistics.add(result);
        }
        return statistics;
    }

    /**
     * Counts the results per code: as yes when every recorded zone was read, as no when a zone is
     * recorded as "NOT_READ" (a CDS zone without a value).
     */
    public Map<String, Integer[]> selectResultsPerProductsPerMessage(Integer productId) {
        Map<String, Integer[]> counts = new HashMap<String, Integer[]>();
        for (ScanResult row : resultsOf(productId)) {
            // Each code maps to a pair {read, not read}. The first time a code appears, a {0, 0}
            // pair is created.
            Integer[] count = counts.get(row.code);
            if (count == null) counts.put(row.code, count = new Integer[]{0, 0});
            boolean read = true;
            // Example: zones with values "A" and "NOT_READ" make read false, so count[1] goes up.
            // A result with no zones counts as read.
            for (ZoneResult zone : toUploadItem(row).result.zones.values()) {
                read &= !"NOT_READ".equals(zone.value);
            }
            count[read ? 0 : 1]++;
        }
        return counts;
    }

    public int getNumberOfResults() {
        return (int) SugarRecord.count(ScanResult.class);
    }

    /**
     * Results not completely sent.
     */
    public int getResultsToSend() {
        // Counts every state other than completed, so rows still in sending are included.
        return (int) SugarRecord.count(ScanResult.class, "STATUS <> ?",
                new String[]{String.valueOf(COMPLETED_SENDING_RESULTS_STATE)});
    }

    public int updateResult(int id, int status) {
        return updateResult(id, status, new Date());
    }

    /**
     * Sets the state and its date; returns the number of results changed.
     */
    public int updateResult(int id, int status, Date date) {
        // Returns 0 without changes when no row has this id; otherwise it saves the row and
        // returns 1.
        ScanResult row = SugarRecord.findById(ScanResult.class, id);
        if (row == null) return 0;
        row.status = status;
        row.statusDate = date;
        row.save();
        return 1;
    }

    public int getResultSize() {
        // Unlike getResultsToSend, this counts only the not-sent state, so rows in sending are
        // left out.
        return (int) SugarRecord.count(ScanResult.class, "STATUS = ?",
                new String[]{String.valueOf(RESULTS_NOT_SENT_STATE)});
    }

    /**
     * Results left in the sending state for longer than SENDING_RESULTS_TIMEOUT go back to not sent.
     */
    public void updateNotSentResultState() {
        // The cutoff is the current time in milliseconds minus SENDING_RESULTS_TIMEOUT, passed as
        // text. Rows in sending dated before it return to not sent and are picked up again by
        // selectResults.
        SugarRecord.executeQuery("UPDATE SCAN_RESULT SET STATUS = ? WHERE STATUS = ? AND STATUS_DATE < ?",
                String.valueOf(RESULTS_NOT_SENT_STATE), String.valueOf(SENDING_RESULTS_STATE),
                String.valueOf(System.currentTimeMillis() - SENDING_RESULTS_TIMEOUT));
    }

    public long insertStillDetection(StillDetection stillDetection, ZoneDefinition zDefinition) {
        // The detection is tied to the zone by its zone definition id before the save.
        stillDetection.zoneDefinitionID = zDefinition.zoneDefinitionID;
        return stillDetection.save();
    }

    public List<StillDetection> getStillDetection(long productId) {
        // The lookup goes through zone definitions, so it finds only zones that insertProduct has
        // linked to this product.
        return SugarRecord.find(StillDetection.class, ZONES_OF_PRODUCT, String.valueOf(productId));
    }

    public void insertStillDetection(ThresholdParameters tParameters, ZoneDefinition zDefinition) {
        // Only the two threshold values are copied into the new row.
        StillDetection detection = new StillDetection();
        detection.qualityCheckMitigation = tParameters.qualityCheckMitigation;
        detection.shiftThreshold = tParameters.shiftThreshold;
        insertStillDetection(detection, zDefinition);
    }

    /**
     * VideoPreviewItem carries no settings, so this only marks the zone as having video guidance.
     */
    public void insertVideoPreviewDetection(VideoPreviewItem vPreview, ZoneDefinition zDefinition) {
        insertVideoPreviewDetection(new VideoPreviewDetection(), zDefinition);
    }

    public void insertVideoPreviewDetection(VideoPreviewDetection vPreview, ZoneDefinition zDefinition) {
        vPreview.zoneDefinitionID = zDefinition.zoneDefinitionID;
        vPreview.save();
    }

    public void insertDeviceConfiguration(ZoneMedia zMedia, ZoneDefinition zDefinition) {
        // Media is kept on the zone definition row itself. This save writes the whole definition
        // when the zone has media.
        zDefinition.mediaUrl = zMedia.url;
        zDefinition.mediaContent = zMedia.content;
        zDefinition.save();
    }

    // CodeCombination

    /**
     * The stored products with their id, name, code, update date and file/thumb urls and sizes.
     */
    public Map<Integer, Product> getProducts() {
        // The TreeMap keeps products ordered by id. A second row with the same productID would
        // replace the first.
        Map<Integer, Product> products = new TreeMap<Integer, Product>();
        for (com.prinolin.scrypto.dao.model.Product stored
                : SugarRecord.listAll(com.prinolin.scrypto.dao.model.Product.class)) {
            products.put(stored.productID, toProduct(stored));
        }
        return products;
    }

    public List<Integer> getProductIdListWithBarcodeSelection() {
        // The LinkedHashSet drops repeated product ids and keeps them in first-seen order.
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (ZoneDefinition zone : SugarRecord.find(ZoneDefinition.class, "TYPE = ?", ZoneType.BARCODE.name())) {
            ids.add(zone.productID);
        }
        return new ArrayList<Integer>(ids);
    }

    /**
     * Formats of the barcode zones of stored products.
     */
    public List<BarcodeFormat> getBarcodeFormatListWithProductSelection() {
        // Only barcode zones whose PRODUCT_ID has a stored product row count. getBarcodeFormatList
        // applies no such filter.
        return barcodeFormats(SugarRecord.find(ZoneDefinition.class,
                "TYPE = ? AND PRODUCT_ID IN (SELECT PRODUCT_ID FROM PRODUCT)", ZoneType.BARCODE.name()));
    }

    /**
     * Formats of all stored barcode zones.
     */
    public List<BarcodeFormat> getBarcodeFormatList() {
        return barcodeFormats(SugarRecord.find(ZoneDefinition.class, "TYPE = ?", ZoneType.BARCODE.name()));
    }

    public CombinationData selectCodeCombination(int productID, int combinationNumber) {
        List<CodeCombination> found = SugarRecord.find(CodeCombination.class, "PRODUCT_ID = ? AND COMBINATION_ID = ?",
                String.valueOf(productID), String.valueOf(combinationNumber));
        // When several rows match, only the first is converted, together with its tuples.
        return found.isEmpty() ? null : toCombinationData(found.get(0));
    }

    /**
     * Runs the query built by DynamicComparator with its parameters in order.
     */
    public List<CodeCombination> selectCodeCombinationsBySqlQuery(DynamicComparator.QueryBuilderResult queryBuilder) {
        // The parameters must be in the same order as the query's placeholders.
        return SugarRecord.findWithQuery(CodeCombination.class, queryBuilder.query,
                queryBuilder.parameters.toArray(new String[0]));
    }

    public List<CombinationData> selectCodeCombinationsByProduct(int productID) {
        List<CombinationData> combinations = new ArrayList<CombinationData>();
        for (CodeCombination combination : SugarRecord.find(CodeCombination.class, "PRODUCT_ID = ?",
                String.valueOf(productID))) {
            combinations.add(toCombinationData(combination));
        }
        return combinations;
    }

    public boolean insertCodeCombination(CombinationData combination) {
        // Tuples are saved first, each under combinationId. The return value reflects only the
        // combination's own save.
        for (ZoneEntry entry : combination.zoneEntries.values()) {
            insertCodeTuple(entry, combination.combinationId);
        }
        return toCodeCombination(combination, combination.productId).save() > 0;
    }

    public boolean deleteAllCodeCombinations() {
        SugarRecord.deleteAll(CodeCombination.class);
        return true;
    }

    public void insertCodeCombinations(Map<Integer, Product> products) {
        for (Product product : products.values()) {
            for (CombinationData combination : product.combinations) {
                // Sets the combination's productId from the product that holds it, so
                // insertCodeCombination stores it under that product.
                combination.productId = product.id;
                insertCodeCombination(combination);
            }
        }
    }

    /**
     * Same as insertCodeCombinations, in two transactions.
     */
    public void insertCodeCombinationsBulk(Map<Integer, Product> products) {
        // Builds every row in memory first, then saves the combinations and the tuples each in one
        // transaction. Tuples carry the combination's own id, not a generated row id.
        List<CodeCombination> combinations = new ArrayList<CodeCombination>();
        List<CodeTuple> tuples = new ArrayList<CodeTuple>();
        for (Product product : products.values()) {
            for (CombinationData combination : product.combinations) {
                combinations.add(toCodeCombination(combination, product.id));
                for (ZoneEntry entry : combination.zoneEntries.values()) {
                    tuples.add(toCodeTuple(entry.value, entry.zoneId, combination.combinationId));
                }
            }
        }
        SugarRecord.saveInTx(combinations);
        SugarRecord.saveInTx(tuples);
    }

    // Tuple

    public List<CodeTuple> selectCodeTuplesByCombinationID(int combinationID) {
        // Tuples come back sorted by row ID, the order they were saved in.
        return SugarRecord.find(CodeTuple.class, "COMBINATION_ID = ?", new String[]{String.valueOf(combinationID)},
                null, "ID", null);
    }

    public void insertCodeTuple(ZoneEntry codeTuple, long combinationId) {
        toCodeTuple(codeTuple.value, codeTuple.zoneId, combinationId).save();
    }

    /**
     * The title is the tuple's text and the tuple index its zone definition id.
     */
    public void insertCodeTuple(String titleName, int tupleIndex, long combinationId) {
        toCodeTuple(titleName, tupleIndex, combinationId).save();
    }

    public void deleteAllCodeTuple() {
        SugarRecord.deleteAll(CodeTuple.class);
    }

    public void createIndexOnCodeTuple() {
        // The index covers lookups by combination and zone. IF NOT EXISTS lets repeated calls pass
        // without error, and dropIndexOnCodeTuple removes it by the same name.
        SugarRecord.executeQuery(
                "CREATE INDEX IF NOT EXISTS CODE_TUPLE_COMBINATION_ZONE ON CODE_TUPLE (COMBINATION_ID, ZONE_DEFINITION_ID)");
    }

    public void dropIndexOnCodeTuple() {
        SugarRecord.executeQuery("DROP INDEX IF EXISTS CODE_TUPLE_COMBINATION_ZONE");
    }

    // Zone Definition

    /**
     * Clears each group whose keep flag is false: products; sent results; combinations, tuples and
     * responses; zone definitions.
     */
    public boolean zapDatabase(boolean keepOldVersionOfProducts,
                               boolean keepHistoryResults, boolean keepCombinationTables,
                               boolean keepZoneTables) {
        // Each flag works on its own. All false clears every group; all true changes nothing.
        // Results not yet sent survive any combination of flags, because deleteAllHistoryResults
        // keeps them.
        if (!keepOldVersionOfProducts) deleteAllProducts();
        if (!keepHistoryResults) deleteAllHistoryResults();
        if (!keepCombinationTables) {
            deleteAllCodeCombinations();
            deleteAllCodeTuple();
            deleteAllResponses();
        }
        // Zone tables come last; their delete also clears the detection rows.
        if (!keepZoneTables) deleteAllZoneDefinition();
        return true;
    }

    /**
     * The product stored with this id and version, with its zones; null if there is none.
     */
    public Product getProductDefinitionZonesAndOverlay(int productID, int productVersion) {
        // The version must match as well, so a stored product with the same id but another version
        // gives null.
        List<com.prinolin.scrypto.dao.model.Product> found = SugarRecord.find(
                com.prinolin.scrypto.dao.model.Product.class, "PRODUCT_ID = ? AND VERSION = ?",
                String.valueOf(productID), String.valueOf(productVersion));
        if (found.isEmpty()) return null;
        Product product = toProduct(found.get(0));
        // Zones are looked up by product id alone, through the link that insertProduct wrote.
        product.zones = selectZoneDefinitionByProduct(productID);
        return product;
    }

    /**
     * Stores the zone, replacing a stored zone with the same id, with its file (null stream: none),
     * media, thresholds and video guidance. The product is linked by insertProduct.
     */
    public void insertZoneDefinition(Zone zone, ByteArrayOutputStream stream) {
        // The old still detections and definition row with this zone id are removed first, which
        // turns the insert into a replacement.
        SugarRecord.deleteAll(StillDetection.class, "ZONE_DEFINITION_ID = ?", String.valueOf(zone.zoneId));
        SugarRecord.deleteAll(ZoneDefinition.class, "ZONE_DEFINITION_ID = ?", String.valueOf(zone.zoneId));
        ZoneDefinition definition = new ZoneDefinition();
        definition.zoneDefinitionID = zone.zoneId;
        definition.name = zone.name;
        definition.type = zone.type.name();
        definition.format = zone.format;
        definition.code = zone.code;
        definition.zoneIndex = zone.index;
        definition.score = zone.score;
        definition.jsonParameters = zone.jsonParameters;
        definition.url = zone.url;
        definition.size = zone.size;
        // A null stream leaves descriptor null. toZone reads an empty stored array back as null.
        definition.descriptor = stream == null ? null : stream.toByteArray();
        definition.descriptorArea = zone.descriptorArea;
        definition.recognition = zone.recognition;
        // Without a color the three channels stay null, so toZone builds no color for this zone.
        if (zone.color != null) {
            definition.red = zone.color.red;
            definition.green = zone.color.green;
            definition.blue = zone.color.blue;
        }
        // insertDeviceConfiguration saves the definition itself, so the definition is saved
        // exactly once on either branch.
        if (zone.media != null) {
            insertDeviceConfiguration(zone.media, definition);
        } else {
            definition.save();
        }
        // These rows need the definition's zone id and are written after it is saved. Each is
        // added only when the zone carries that part.
        if (zone.thresholds != null) insertStillDetection(zone.thresholds, definition);
        if (zone.videoPreview != null) insertVideoPreviewDetection(zone.videoPreview, definition);
    }

    public Zone getZoneDefinitionFromCodeTuple(String codeTuple) {
        // Only the first tuple with this exact text is used, so text shared across zones resolves
        // to one of them.
        List<CodeTuple> tuples = SugarRecord.find(CodeTuple.class, "DATA_TEXT = ?", codeTuple);
        if (tuples.isEmpty()) return null;
        List<ZoneDefinition> zones = SugarRecord.find(ZoneDefinition.class, "ZONE_DEFINITION_ID = ?",
                String.valueOf(tuples.get(0).zoneDefinitionID));
        return zones.isEmpty() ? null : toZone(zones.get(0));
    }

    public Map<Integer, Zone> selectZoneDefinitionByProduct(int productID) {
        Map<Integer, Zone> zones = new TreeMap<Integer, Zone>();
        for (ZoneDefinition definition : SugarRecord.find(ZoneDefinition.class, "PRODUCT_ID = ?",
                String.valueOf(productID))) {
            // The TreeMap keys the zones by zone id in ascending order.
            zones.put(definition.zoneDefinitionID, toZone(definition));
        }
        return zones;
    }

    /**
     * The product's picture under 0 and its thumb under 1, when stored (Sugar reads none as empty).
     */
    public Map<Integer, Bitmap> getPictures(int productID) {
        Map<Integer, Bitmap> pictures = new HashMap<Integer, Bitmap>();
        for (com.prinolin.scrypto.dao.model.Product stored : SugarRecord.find(
                com.prinolin.scrypto.dao.model.Product.class, "PRODUCT_ID = ?", String.valueOf(productID))) {
            // Missing pictures come back as empty arrays and are skipped. If several rows share
            // the product id, keys 0 and 1 are overwritten and the last row's pictures win.
            if (stored.imageData.length > 0)
                pictures.put(0, BitmapFactory.decodeByteArray(stored.imageData, 0, stored.imageData.length));
            if (stored.overlayData.length > 0)
                pictures.put(1, BitmapFactory.decodeByteArray(stored.overlayData, 0, stored.overlayData.length));
        }
        return pictures;
    }

    private static List<ScanResult> resultsOf(Integer productId) {
        // A null productId means the rows of every product.
        return productId == null ? SugarRecord.listAll(ScanResult.class)
                : SugarRecord.find(ScanResult.class, "PRODUCT_ID = ?", String.valueOf(productId));
    }

    private static UploadItem toUploadItem(ScanResult row) {
        try {
            // The item is rebuilt from data, and its result id is set from the row id so it
            // matches the row.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(row.data));
            UploadItem item = (UploadItem) in.readObject();
            item.result.id = row.getId().intValue();
            return item;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<BarcodeFormat> barcodeFormats(List<ZoneDefinition> zones) {
        Set<BarcodeFormat> formats = new LinkedHashSet<BarcodeFormat>();
        for (ZoneDefinition zone : zones) {
            // The stored format text must match an enum constant name exactly; text that names
            // none adds nothing. The LinkedHashSet keeps each format once, in first-seen order.
            for (BarcodeFormat format : BarcodeFormat.values()) {
                if (format.name().equals(zone.format)) formats.add(format);
            }
        }
        return new ArrayList<BarcodeFormat>(formats);
    }

    private static Response toResponse(ResponseItem item, int productId) {
        Response response = new Response();
        response.responseID = item.responseId;
        response.productID = productId;
        response.userID = item.userId;
        response.deviceID = item.deviceId;
        response.uploadAllowed = item.uploadAllowed;
        response.quality = item.quality;
        return response;
    }

    private static Product toProduct(com.prinolin.scrypto.dao.model.Product stored) {
        Product product = new Product();
        product.id = stored.productID;
        product.name = stored.name;
        product.code = stored.title;
        product.updateDate = stored.updated;
        product.fileUrl = stored.imageURL;
        // A null size becomes 0.
        product.fileSize = stored.imageSize == null ? 0 : stored.imageSize;
        product.thumbUrl = stored.overlayURL;
        product.thumbSize = stored.overlaySize == null ? 0 : stored.overlaySize;
        product.flashAvailable = stored.ledButtonOn;
        return product;
    }

    private CombinationData toCombinationData(CodeCombination stored) {
        CombinationData combination = new CombinationData();
        combination.combinationId = stored.combinationID;
        combination.productId = stored.productID;
        combination.responseId = stored.responseID;
        combination.code = stored.title;
        combination.activationDate = stored.activationDate;
        combination.expirationDate = stored.expirationDate;
        // Each combination runs one more query to load its tuples in row order, keyed by zone id.
        for (CodeTuple tuple : selectCodeTuplesByCombinationID(stored.combinationID)) {
            ZoneEntry entry = new ZoneEntry();
            entry.zoneId = tuple.zoneDefinitionID;
            entry.value = tuple.dataText;
            combination.zoneEntries.put(entry.zoneId, entry);
        }
        return combination;
    }

    private static CodeCombination toCodeCombination(CombinationData combination, int productId) {
        CodeCombination stored = new CodeCombination();
        stored.combinationID = combination.combinationId;
        stored.responseID = combination.responseId;
        stored.productID = productId;
        stored.title = combination.code;
        stored.activationDate = combination.activationDate;
        stored.expirationDate = combination.expirationDate;
        return stored;
    }

    private static CodeTuple toCodeTuple(String dataText, int zoneDefinitionID, long combinationId) {
        CodeTuple tuple = new CodeTuple();
        // The long id is cast to the int column.
        tuple.combinationID = (int) combinationId;
        tuple.zoneDefinitionID = zoneDefinitionID;
        tuple.dataText = dataText;
        return tuple;
    }

    private static Zone toZone(ZoneDefinition definition) {
        Zone zone = new Zone();
        zone.zoneId = definition.zoneDefinitionID;
        zone.name = definition.name;
        // valueOf throws for text that names no ZoneType; a null type stays null.
        zone.type = definition.type == null ? null : ZoneType.valueOf(definition.type);
        zone.format = definition.format;
        zone.code = definition.code;
        zone.index = definition.zoneIndex;
        zone.score = definition.score;
        zone.jsonParameters = definition.jsonParameters;
        zone.url = definition.url;
        zone.size = definition.size;
        // Sugar stores a null array as an empty one
        zone.descriptor = definition.descriptor.length == 0 ? null : definition.descriptor;
        zone.descriptorArea = definition.descriptorArea;
        zone.recognition = definition.recognition;
        // A color is rebuilt when any channel is set, so a partial color keeps its null channels.
        if (definition.red != null || definition.green != null || definition.blue != null) {
            zone.color = new ZoneColor();
            zone.color.red = definition.red;
            zone.color.green = definition.green;
            zone.color.blue = definition.blue;
        }
        // Media is rebuilt when either its url or its content is stored.
        if (definition.mediaUrl != null || definition.mediaContent != null) {
            zone.media = new ZoneMedia();
            zone.media.url = definition.mediaUrl;
            zone.media.content = definition.mediaContent;
        }
        // Only the first still detection of the zone is read back. Video guidance is not restored
        // here; hasVideoGuidance reports it instead.
        List<StillDetection> thresholds = SugarRecord.find(StillDetection.class, "ZONE_DEFINITION_ID = ?",
                String.valueOf(definition.zoneDefinitionID));
        if (!thresholds.isEmpty()) {
            zone.thresholds = new ThresholdParameters();
            zone.thresholds.qualityCheckMitigation = thresholds.get(0).qualityCheckMitigation;
            zone.thresholds.shiftThreshold = thresholds.get(0).shiftThreshold;
        }
        return zone;
    }
}
