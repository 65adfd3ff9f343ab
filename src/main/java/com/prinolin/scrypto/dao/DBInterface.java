package com.prinolin.scrypto.dao;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import app.comparator.DynamicComparator;
import app.model.CombinationData;
import app.model.HistoryResult;
import app.model.Product;
import app.model.ResponseItem;
import app.model.ThresholdParameters;
import app.model.UploadItem;
import app.model.VideoPreviewItem;
import app.model.Zone;
import app.model.ZoneEntry;
import app.model.ZoneMedia;

import com.prinolin.scrypto.dao.model.CodeCombination;
import com.prinolin.scrypto.dao.model.CodeTuple;
import com.prinolin.scrypto.dao.model.StillDetection;
import com.prinolin.scrypto.dao.model.VideoPreviewDetection;
import com.prinolin.scrypto.dao.model.ZoneDefinition;
import com.prinolin.scrypto.model.StatisticsOnResult;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Storage contract for products, responses, results, code combinations, tuples and zone
 * definitions. SENDING_RESULTS_TIMEOUT is 5 minutes converted to milliseconds, 300000.
 */
public interface DBInterface {
	// product
	public boolean isProductsTableEmpty();

	public boolean insertProduct(Product product, ByteArrayOutputStream imageStream, ByteArrayOutputStream overlayStream);
	public boolean doesProductExist(int productID);
	public boolean deleteAllProducts();
	public void deleteProducts(Set<Integer> productIDs);
	public boolean deleteAllZoneDefinition();
	public void deleteAllHistoryResults();
	
	//	testing if there is a video for guidance within a product
	public boolean hasVideoGuidance(int productID);


	// Responses
	public boolean insertResponse(ResponseItem resp);
	public void insertResponses(Map<Integer, Product> products);
	public ResponseItem selectResponse(int productID, int responseID);
	public boolean deleteAllResponses();

	// Results
	public long insertStatResult(UploadItem resultItem);
	public boolean deleteAllResults();
	public List<HistoryResult> selectAllResultsForHistory();
	public List<UploadItem> selectResults(Integer productId);
	public List<StatisticsOnResult> selectResultsForStatistics(Integer productId);
	// returns values in Hashmap. The string corresponds to the title, the array
	// in the hashmap has  a length of 2 containing 2 values (#of yes msg, #of no msg)
	// in the index 0 and 1 respectively.
	public Map<String,Integer[]> selectResultsPerProductsPerMessage(Integer productId);

	/**
	 * Takes no product filter, unlike selectResults, which takes a boxed productId.
	 */
	public int getNumberOfResults();
	public int getResultsToSend();
	/**
	 * status values follow the result state constants: 0 not sent, 1 sending, 2 sent.
	 */
	public int updateResult(int id, int status);
	/**
	 * Same as the overload above, but also takes a Date.
	 */
	public int updateResult(int id, int status, Date date);
	
	/*Any Zone has a status, if it is not complete it is 0.
	 * If the response to send the results to the server is sent
	 * it will be updated. Next time, only zones which have
	 * the status 0 is relevant. 
	 * Those that are 2 were already sent.
	 */
	public int getResultSize();
	
	/* if everything was in a sending state that means that
	 * the app was interrupted. To fix the state update all of 
	 * them to 0 (not sent)
	 */
	public void updateNotSentResultState();
	
	/**
	 * Only this overload returns a long; the ThresholdParameters overload returns nothing.
	 */
	public long insertStillDetection(StillDetection stillDetection,
			ZoneDefinition zDefinition);
	public List<StillDetection> getStillDetection(long productId);
	public void insertStillDetection(ThresholdParameters tParameters, ZoneDefinition zDefinition);
	public void insertVideoPreviewDetection(VideoPreviewItem vPreview, ZoneDefinition zDefinition);
	public void insertVideoPreviewDetection(VideoPreviewDetection vPreview, ZoneDefinition zDefinition);
	public void insertDeviceConfiguration(ZoneMedia zMedia,
			ZoneDefinition zDefinition);

	// CodeCombination
	public Map<Integer, Product> getProducts();
	public List<Integer> getProductIdListWithBarcodeSelection();
	public List<BarcodeFormat> getBarcodeFormatListWithProductSelection();
	public List<BarcodeFormat> getBarcodeFormatList();
	public CombinationData selectCodeCombination(int productID, int combinationNumber);
	public List<CodeCombination> selectCodeCombinationsBySqlQuery(DynamicComparator.QueryBuilderResult queryBuilder);
	public List<CombinationData> selectCodeCombinationsByProduct(int productID);
	public boolean insertCodeCombination(CombinationData combination);
	public boolean deleteAllCodeCombinations();
	public void insertCodeCombinations(Map<Integer, Product> products);
	public void insertCodeCombinationsBulk(Map<Integer, Product> products);

	// Tuple
	public List<CodeTuple> selectCodeTuplesByCombinationID(int combinationID);
	/**
	 * Two ways to add a tuple under one combinationId: from a ZoneEntry or from a title and tuple
	 * index.
	 */
	public void insertCodeTuple(ZoneEntry codeTuple, long combinationId);
	public void insertCodeTuple(String titleName, int tupleIndex, long combinationId);
	public void deleteAllCodeTuple();		
	public void createIndexOnCodeTuple();
	public void dropIndexOnCodeTuple();				
	
	// Zone Definition
	public boolean zapDatabase(boolean keepOldVersionOfProducts,
			boolean keepHistoryResults, boolean keepCombinationTables,
			boolean keepZoneTables);
	/**
	 * Takes a version as well as the id, so one productID alone does not pick the product here.
	 */
	public Product getProductDefinitionZonesAndOverlay(int productID, int productVersion);
	public void insertZoneDefinition(Zone zone, ByteArrayOutputStream stream);
	public Zone getZoneDefinitionFromCodeTuple(String codeTuple);
	public Map<Integer, Zone> selectZoneDefinitionByProduct(int productID);
	public Map<Integer, Bitmap> getPictures(int productID);

	/** This is how long we wait for results to send.
	 * if the duration has exceeded the timeout
	 * and the state of the results send process is 
	 * SENDING_RESULTS_STATE then reset the results state to NOT_SENT
	 */
	public static final long SENDING_RESULTS_TIMEOUT =
			TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);


	/** the 0 state if the result state is not sent .**/
	public static final int RESULTS_NOT_SENT_STATE = 0;
	/** the 1 state if the result state is it is currently being sent .**/
	public static final int SENDING_RESULTS_STATE = 1;

	/** the 2 state if the completed results were sent .**/
	public static final int COMPLETED_SENDING_RESULTS_STATE = 2;
}
