/*
 * Uploads stored results to a server, one HTTP request per result, and updates each result's
 * stored state as it goes. run reads the results from the database and builds a multipart form for
 * each one, with an optional image file part and a gzipped JSON part. It hands the request to the
 * dispatcher and waits for the response. The pendingResult field carries the current result
 * between run, updateResultState and deleteSentResults, so those helpers act only on the item
 * being sent. Context, database and listener are held weakly, so any of them may be gone mid-run.
 */
package app.net.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prinolin.scrypto.dao.DBInterface;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPOutputStream;

import app.executor.RequestDispatcher;
import app.files.FileUtils;
import app.net.json.JsonFormatter;
import app.model.UploadItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask implements Runnable {

    public static final String TAG = UploadTask.class.getSimpleName();
    public final WeakReference<ProgressListener> listenerRef;
    public final String uploadUrl;
    public final String authHeader;
    public final WeakReference<Context> contextRef;
    public final WeakReference<DBInterface> dbRef;
    public List<UploadItem> results;
    public int resultCount;
    /**
     * The result being sent. It is cleared at the start of each item and after a successful
     * delete, and set only once the item's JSON and image are ready, so the state updates skip
     * items that failed to prepare.
     */
    public PendingResult pendingResult;

    public UploadTask(
            Context context,
            ProgressListener uploadListener,
            DBInterface dbInterface,
            String authHeader,
            String viewId) {
        this.contextRef = new WeakReference<>(context);
        this.dbRef = new WeakReference<>(dbInterface);

        SharedPreferences prefs = null;
        if (this.contextRef.get() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.contextRef.get());
        }
        this.authHeader = authHeader;
        // The upload URL is the stored upload_url preference followed by viewId, so a missing
        // preference leaves viewId alone as the URL.
        this.uploadUrl = prefs.getString("upload_url", "")+viewId;
        this.listenerRef = new WeakReference<>(uploadListener);
    }

    /**
     * Gzips the trimmed JSON text, encoded as UTF-8, and returns the compressed bytes.
     */
    public final byte[] compressJson(JSONObject json) throws IOException {
        // get the JSON
        String ReportJson = json.toString().trim(); // as String
        // now write a compressed version

        // write the compressed version to this
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        // zip it!
        GZIPOutputStream zipStream = null;
        try {
            zipStream = new GZIPOutputStream(byteStream);
            zipStream.write(ReportJson.getBytes("UTF-8"));
        } finally {
            // Closing the gzip stream writes its trailer, so the bytes are read only after the
            // close; an error on close is ignored.
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                }
            }
        }
        return byteStream.toByteArray();
    }

    @Override
    public void run() {
        DBInterface db = dbRef.get();
        // Nothing is sent if the database has been collected or no credentials were given.
        if (db == null || authHeader == null) return;
        db.updateNotSentResultState();

        results = db.selectResults(null);
        resultCount = results.size();

        // Each result goes in its own request. A failure on one is logged and the loop moves on,
        // except on interruption.
        for (UploadItem item : results) {
            // Cleared first so that a result which fails to prepare cannot reuse the previous
            // item's id for the state updates below.
            pendingResult = null;
            MultipartBody requestBody = null;
            Context context = contextRef.get();
            if (context != null) {
                MultipartBody.Builder multiPartBodyBuilder =
                        new MultipartBody.Builder();
                // only a multipart type may be used for the body
                multiPartBodyBuilder.setType(MultipartBody.FORM);

                JSONObject json = new JSONObject();
                JSONArray responses = new JSONArray();
                if (item != null) {
                    try {
                        JSONObject resultJSON = JsonFormatter.toJson(item);

                        // if the item has an image, add it to the multipart
                        if (item.imageName !=null) {
                            File pngfile = FileUtils.getFile(context, item.imageName);

                            // fails if the image file is missing
                            new FileInputStream(pngfile).close();

                            MediaType imageType = null;
                            try {
                                imageType = MediaType.get("image/jpeg");
                            } catch (IllegalArgumentException ignored) {
                            }
                            // The part takes the image file name as both field name and file name,
                            // and is typed image/jpeg.
                            multiPartBodyBuilder.addFormDataPart(item.imageName, item.imageName, RequestBody.create(pngfile, imageType));
                        }
                        // Reached only when the JSON and any image succeeded, so only then do
                        // state updates and deletion apply to this item.
                        pendingResult = new PendingResult(item.result.id, item.imageName );
                        // build the response JSON
                        responses.put(resultJSON);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error on formatting JSON results :", e);
                    } catch (IOException e) {
                        // the image is missing or cannot be read: the item is left out
                    }
                }

                try {
                    // The JSON part is sent either way, e.g. {"results":[]} when the item failed
                    // to prepare, or {"results":[{...}]} for one item.
                    json.put("results", responses);
                    byte[] compressed = compressJson(json);
                    MediaType octetType = null;
                    try {
                        octetType = MediaType.get("application/octet-stream");
                    } catch (IllegalArgumentException ignored) {
                    }
                    multiPartBodyBuilder.addFormDataPart("json", null, RequestBody.create(compressed, octetType));
                } catch (JSONException e) {
                    Log.e(TAG, "Error on formatting global JSON results :", e);
                } catch (IOException e) {
                    Log.e(TAG, "Error on compressing JSON results :", e);
                }

                // build() throws IllegalStateException with no parts, which happens only when JSON
                // building or compression failed and the item had no image.
                requestBody = multiPartBodyBuilder.build();
            }
            // State 1 marks the item before sending. It becomes 2 after a 200, or 0 on any other
            // code or error.
            this.updateResultState(1);
            Response response = null;
            try {
                HttpRequestCallable requestCallable =
                        new HttpRequestCallable(
                                requestBody,
                                HttpUrl.get(uploadUrl),
                                authHeader
                        );
                // Submit the request
                FutureTask<Response> futureTask = new FutureTask<>(requestCallable);
                RequestDispatcher.submit(futureTask);
                // Wait for response
                response = futureTask.get();

                // Only exactly 200 counts as sent; a 201 or 204 resets the state to 0.
                if (response.code() == 200) {
                    this.deleteSentResults();
                    // continue still runs the finally block, so the response body is closed before
                    // the next item.
                    continue;
                }
                this.updateResultState(0);
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Error on sending results :", e);
                this.updateResultState(0);
                if (e instanceof InterruptedException) {
                    // the thread is asked to stop: the flag stays set and the rest waits
                    Thread.currentThread().interrupt();
                    break;
                }
            } finally {
                if (response != null) {
                    response.body().close();
                }
            }
        }
        // Reports the number of results read, not the number sent, once the loop has ended.
        ProgressListener listener = listenerRef.get();
        if (listener != null) {
            listener.onProgress(resultCount);
        }
    }

    /**
     * Marks the pending result as state 2, deletes its image file, then clears pendingResult. It
     * does nothing without a context or a pending result, and it logs any exception, such as one
     * from a collected database.
     */
    public final void deleteSentResults() {
        Context context = contextRef.get();
        if (context != null) {
            try {
                if (pendingResult != null) {
                    dbRef.get().updateResult(pendingResult.id, 2);
                    if (pendingResult.filePath != null) {
                        File file = FileUtils.getFile(
                                context,
                                pendingResult.filePath
                        );
                        file.delete();
                    }
                    pendingResult = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error Happened when deleting the results :", e);
            }
        }
    }

    /**
     * Writes the given state for the pending result only. Errors, including one from a collected
     * database, are logged and not thrown.
     */
    public final void updateResultState(int state) {
        try {
            if (pendingResult != null) {
                dbRef.get().updateResult(pendingResult.id, state);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error Happened when updating the results :", e);
        }
    }

    /**
     * Id and image file name of the result being sent, used to set its state and to delete its
     * image after a 200.
     */
    public class PendingResult{
        public Integer id = 0;
        public String filePath = null;
        private PendingResult(Integer id, String filePath) {
            this.id = id;
            this.filePath = filePath;
        }
    }
}
