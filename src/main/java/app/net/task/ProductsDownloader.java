package app.net.task;

import android.content.Context;

import com.prinolin.scrypto.configuration.ConfigurationManager;
import com.prinolin.scrypto.dao.DBInterface;

import app.model.Product;
import app.model.Zone;
import app.model.ZoneMedia;
import c.c.a.products.ServerResponseHandler;

import okhttp3.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a task to download and store products to the local database
 */
public class ProductsDownloader extends BaseDownloadTask {

    /**
     * Downloads every product in the map in turn and replaces its stored copy in the database.
     * Progress is reported across the whole batch.
     */
    public static final String TAG = ProductsDownloader.class.getSimpleName();
    public final Context context;
    public final DBInterface database;
    public final ProductListener listener;
    public Map<Integer, Product> products;
    public final ConfigurationManager configManager;


    public ProductsDownloader(Context context, DBInterface database, ProductListener listener, Map<Integer, Product> products, ConfigurationManager configManager) {
        this.context = context;
        this.database = database;
        this.listener = listener;
        this.products = products;
        this.configManager = configManager;
    }

    /**
     * The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
     */
    @Override
    public Integer doInBackground(String... urls) {

        //-2 means "the download is being prepared"
        publishProgress(new Integer[]{-2});

        //At first we have to compute the cumulative size of all downloads
        if (products != null) {
            // This total is the denominator for every download call. For example, products of 300
            // and 700 bytes give 1000, and the second product's files start at offset 300.
            long totalDownloadSize = 0;
            for (Product product : products.values()) {
                totalDownloadSize += product.totalSize();
            }
            contentLength = totalDownloadSize;
        }

        //-1 means "the download is starting"
        publishProgress(new Integer[]{-1});

        //Now we have the cumulative size, we can start,
        long cumulDownloadSize = 0;

        long start = new Date().getTime();
        // Set when a product or zone file fails, so a later successful download does not report it.
        boolean productFailed = false;
        if (products != null) {
            for (Product product : products.values()) {

                //Note: a product is composed by: one file, one thumb, n zones with 1 file each and n zone-media with one file each
                // Breaking out of this labeled block skips storing the product. The loop still
                // adds its size to cumulDownloadSize and moves on to the next product.
                productDownload:
                if (context != null && database != null && configManager != null) {

                    //The output stream hosting the downloaded product
                    ByteArrayOutputStream baOutputStreamp = new ByteArrayOutputStream(8192);
                    //The output stream hosting the downloaded product - thumb
                    ByteArrayOutputStream baOutputStreamt = null;

                    // Credentials are read again for every product. The username is trimmed first.
                    String auth = Credentials.basic(configManager.getUsername().trim(), configManager.getPassword(context));
                    //Downloaded size including the files of this product
                    long productDownloadSize = cumulDownloadSize;
                    //we start from the product
                    if (product.fileUrl != null && !product.fileUrl.isEmpty()) {
                        // The product file starts at the batch offset. Later files use
                        // productDownloadSize so each one's progress follows the files already
                        // fetched.
                        boolean downloaded = download(auth, product.fileUrl + configManager.getUrlExtension(context), cumulDownloadSize, contentLength, true, baOutputStreamp);
                        if (downloaded) {
                            // A size is added only on success. A failed product or thumb file
                            // aborts before any database change.
                            productDownloadSize += product.fileSize;
                        } else {
                            productFailed = true;
                            break productDownload;
                        }
                    }
                    if (product.thumbUrl != null && !product.thumbUrl.equals("")) {
                        String thumbUrl = product.thumbUrl + configManager.getUrlExtension(context);
                        baOutputStreamt = new ByteArrayOutputStream(8192);
                        boolean downloaded = download(auth, thumbUrl, productDownloadSize, contentLength, true, baOutputStreamt);
                        if (downloaded) {
                            productDownloadSize += product.thumbSize;
                        } else {
                            productFailed = true;
                            break productDownload;
                        }
                    }

                    //If the product exists, we delete it
                    boolean productExists = false;
                    // If the existence check throws, the product is treated as absent and nothing
                    // is deleted.
                    try {
                        productExists = database.doesProductExist(product.id);
                    } catch (Exception ex) {
                        productExists = false;
                    }

                    boolean continueDownload = true;

                    //we can eventually download the zone descriptions contained inside the product
                    Collection<Zone> zones = product.zones.values();
                    // The zones are stored only once all of them are fetched, so a failure leaves
                    // the stored product as it was. product.zones must not be null.
                    Map<Zone, ByteArrayOutputStream> zoneFiles = new LinkedHashMap<>();

                    for (Zone zone : zones) {
                        // The zone definition type tells whether the zone has a file to download
                        if (zone.type != null) {
                            ByteArrayOutputStream baOutputStreamz = null;
                            ByteArrayOutputStream baOutputStreamm;
                            if (zone.type.hasFile) {
                                baOutputStreamz = new ByteArrayOutputStream(8192);
                                String urlZ = zone.url + configManager.getUrlExtension(context);

                                boolean downloaded = download(auth, urlZ, productDownloadSize, contentLength, true, baOutputStreamz);
                                if (downloaded) {
                                    productDownloadSize = productDownloadSize + zone.size;
                                } else {
                                    productFailed = true;
                                    continueDownload = false;
                                    break;
                                }
                                ZoneMedia zoneMedia = zone.media;
                                if (zoneMedia != null && zoneMedia.url != null && !zoneMedia.url.isEmpty()) {
                                    String zoneMediaUrl = zoneMedia.url + configManager.getUrlExtension(context);
                                    baOutputStreamm = new ByteArrayOutputStream(8192);
                                    downloaded = download(auth, zoneMediaUrl, productDownloadSize, contentLength, true, baOutputStreamm);
                                    // A failed media download does not stop the product. Its
                                    // content stays unset, but its size is still counted for
                                    // progress.
                                    if (downloaded){
                                        //We store the downloaded content in the zone media
                                        String content = null;
                                            // The charset-name form declares
                                            // UnsupportedEncodingException. UTF-8 is always
                                            // available on the platform.
                                            try {
                                                content = new String(baOutputStreamm.toByteArray(), "UTF-8");
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        zoneMedia.content = content;
                                    }
                                    productDownloadSize = productDownloadSize + zoneMedia.size;
                                }

                            } else {
                                baOutputStreamz = null;
                            }

                            // The stream is null when the zone type has no file.
                            zoneFiles.put(zone, baOutputStreamz);
                        } else {
                            continueDownload = false;
                            break;
                        }
                    }

                    if (continueDownload) {
                        if (productExists) {
                            //the product is replaced: it is deleted here and inserted again below
                            HashSet<Integer> setId = new HashSet<>();
                            setId.add(product.id);
                            database.deleteProducts(setId);
                        }
                        for (Map.Entry<Zone, ByteArrayOutputStream> zoneFile : zoneFiles.entrySet()) {
                            database.insertZoneDefinition(zoneFile.getKey(), zoneFile.getValue());
                        }
                        //inseriamo il prodotto
                        database.insertProduct(product, baOutputStreamp, baOutputStreamt);
                    }
                }

                // Cancellation is checked only between products, so the current product finishes
                // first.
                if (isCancelled()) break;
                //otherwise
                cumulDownloadSize += product.totalSize();

            }
        }


        // The last download's status, or -1 (as for no response) when a product could not be stored.
        return productFailed ? -1 : statusCode;

    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Values must be an Integer[]. -2 and -1 are the markers published by doInBackground, and
        // any other value is forwarded as a percentage.
        int percent = values[0];

        // The listener must be a ServerResponseHandler, or the casts throw ClassCastException.
        if (listener != null) {
            if (percent == -2) {
                //Notify that the download is being prepared
                ((ServerResponseHandler)listener).responseListener.onCancel();


            } else if (percent == -1) {
                //Notify that the download is starting
                ((ServerResponseHandler)listener).responseListener.onComplete();
            } else {
                //notify the listener
                ((ServerResponseHandler)listener).responseListener.onStatus(percent);
            }
        }
    }
    //The system calls this to perform work in the User Interface with the Object returned by doInBackground()

    @Override
    public void onPostExecute(Integer result) {
        if (listener != null) {
           listener.handleResponse(result);
      }
    }
}
