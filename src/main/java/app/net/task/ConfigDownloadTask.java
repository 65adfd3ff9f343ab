/*
 * Downloads a configuration into memory, using basic credentials taken from the
 * `ConfigurationManager`. A complete 2xx body goes to `loadConfigFile`, and the result is mapped
 * to a `TaskCallback` status on the UI thread. Callback, manager and context are held weakly. If
 * the manager or context has been collected, the task ends with 5, which reaches the callback as a
 * general failure.
 */
package app.net.task;

import android.content.Context;

import com.prinolin.scrypto.configuration.ConfigurationManager;

import okhttp3.Credentials;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class ConfigDownloadTask extends BaseDownloadTask
{
    public static final String TAG = ConfigurationManager.class.getSimpleName();
    public WeakReference<TaskCallback> callback;
    public String url;
    public WeakReference<ConfigurationManager> manager;
    public final WeakReference<Context> context;

    public ConfigDownloadTask(TaskCallback callback, ConfigurationManager manager, String url, Context context)
    {
        this.callback = new WeakReference<TaskCallback>(callback);
        // The suffix is joined with "&", so the given URL must already carry a query string.
        this.url = url + "&version=17";
        this.manager = new WeakReference<ConfigurationManager>(manager);
        this.context = new WeakReference<>(context);
    }


    @Override
    public Integer doInBackground(String... params)
    {
        int result;
        String authHeader;
        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream(8192);

        ConfigurationManager configManager = manager.get();
        Context appContext = context.get();
        if (configManager == null || appContext == null)
            return 5;
        // The username is trimmed but the password is passed as returned.
        authHeader = Credentials.basic(configManager.getUsername().trim(), configManager.getPassword(appContext));

        // The progress offset starts at 0, and the length comes from the response.
        boolean complete = download(authHeader, url, 0, 0, false, baos);

        int code = statusCode;
        TaskCallback listener = callback.get();
        if (null != listener)
        {
            // `onFinished` is called on the worker thread, before `onResult` is delivered on the
            // UI thread.
            listener.onFinished();
        }

        boolean hasError;

        int responseCode = code;

        // Only a complete 2xx body is handed to the manager; one cut short counts as a load
        // failure. Any other code skips loading and is returned unchanged.
        if (responseCode >= 200 && responseCode < 300)
        {
            hasError = !complete || !configManager.loadConfigFile(baos.toByteArray(), appContext);
        }
        else
        {
            hasError = false;
        }

        // a downloaded configuration that could not be loaded is reported as 5
        if (hasError)
            return 5;

        // The raw HTTP code, or -1 if the request failed, is passed on. For example, 401 becomes
        // `UNAUTORIZED_USER` and -1 becomes `GENERAL_FAILURE_STATUS`.
        result = code;

        return result;
    }

    @Override
    public void onPostExecute(final Integer result)
    {
        // A callback that has been collected simply gets no result.
        TaskCallback listener = callback.get();
        if (null != listener)
        {
            if (result >= 200 && result < 300)
            {
                listener.onResult(TaskCallback.SUCCESS_STATUS);
            }
            else if (result == 401)
            {
                listener.onResult(TaskCallback.UNAUTORIZED_USER);
            }
            else if (result == -2)
            {
                listener.onResult(TaskCallback.FILE_TRANSFER_ERROR);
            }
            else
            {
                listener.onResult(TaskCallback.GENERAL_FAILURE_STATUS);
            }
        }
    }
}
