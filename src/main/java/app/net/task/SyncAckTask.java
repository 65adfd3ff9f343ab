/*
 * Sends a sync acknowledgement on the AsyncTask worker thread. A form with one field,
 * sync_required, is posted to the sync-status URL plus the configured URL extension, with the
 * given authorization header. The request is handed to RequestDispatcher and the task blocks on
 * the result. Errors are only logged. onPostExecute then calls the listener regardless of the
 * outcome. The Context is held weakly, so a destroyed screen skips the request.
 */
package app.net.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolin.scrypto.configuration.ConfigurationManager;

import app.executor.RequestDispatcher;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SyncAckTask extends AsyncTask {

    public static final String TAG = SyncAckTask.class.getSimpleName();
    public final WeakReference<Context> contextRef;
    public final ConfigurationManager configManager;
    public final AckListener listener;
    public final String authHeader;

    public SyncAckTask(Context context, ConfigurationManager configManager, AckListener listener, String authHeader) {
        contextRef = new WeakReference<Context>(context);

        this.configManager = configManager;
        this.listener = listener;
        this.authHeader = authHeader;
    }

    @Override
    public Object doInBackground(Object[] params) {
        // The cast applies to the array itself, so the task must be executed with a real
        // Boolean[]. The value sent is the negation: true sends "false".
        boolean _doSync = ((Boolean[]) params)[0];
        String doSync = Boolean.toString(!_doSync);

        Context context = contextRef.get();
        // If any of these is missing, nothing is sent, but onPostExecute still notifies a non-null
        // listener.
        if (context != null && this.configManager != null && this.listener != null) {
            String urlAck = this.configManager.getSyncStatusServerUrl();
            String parameters = this.configManager.getUrlExtension(context);
            urlAck += parameters;

            Response response = null;
            try {
                String nameSync = "sync_required";
                // names and values are form-encoded
                FormBody form = new FormBody.Builder().add(nameSync, doSync).build();

                HttpRequestCallable httpRequestCallable = new HttpRequestCallable(form,HttpUrl.get(urlAck),authHeader);
                FutureTask<Response> futureTask = new FutureTask<>(httpRequestCallable);
                RequestDispatcher.submit(futureTask);
                // Blocks this worker thread until the dispatched request completes. A failure
                // inside the call arrives as an ExecutionException.
                response = futureTask.get();

                // the response body is read and discarded
                response.body().string().trim();
            } catch (IOException e) {
                Log.e(TAG, "Erorr on Sending ACK", e);
            } catch (InterruptedException e) {
                Log.e(TAG, "sendAck: ", e);
            } catch (ExecutionException e) {
                Log.e(TAG, "sendAck: ", e);

            } finally {
                // Closing in finally releases the connection on success and on every caught
                // failure.
                if (response != null) {
                    response.close();
                }
            }
        }

        return null;
    }


    @Override
    public void onPostExecute(Object result) {
        // doInBackground always returns null, so the listener cannot tell whether the
        // acknowledgement reached the server.
        if (this.listener != null) {
            this.listener.onAckSent();
        }
    }
}
