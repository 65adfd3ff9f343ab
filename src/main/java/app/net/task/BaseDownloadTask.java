/*
 * Base for background downloads. `download` sends an empty-body request through
 * `RequestDispatcher` and blocks until the response arrives. It then streams a 2xx body into a
 * caller-supplied stream and publishes a percentage after each chunk. Subclasses call `download`
 * from `doInBackground`, then read `statusCode` and `contentLength`. The output stream is flushed
 * and closed before `download` returns, whatever the outcome.
 */
package app.net.task;

import android.os.AsyncTask;
import android.util.Log;

import app.executor.RequestDispatcher;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public abstract class BaseDownloadTask extends AsyncTask<String, Integer, Integer>
{
    public static int bufferSize = 8192;
    public static final String TAG = BaseDownloadTask.class.getSimpleName();
    /**
     * HTTP status of the last `download`. It is -1 from the start of a call until a response
     * arrives, so a failed request leaves -1 for the subclass to return.
     */
    public int statusCode;
    /**
     * Denominator of the progress percentage: either the length the response reports or the
     * caller's expected size.
     */
    public long contentLength;

    /**
     * Returns true only for a 2xx response whose body was read to at least the length the response
     * reported. `progress` is a starting offset added to every chunk, so a resumed transfer can
     * keep counting toward `progressMax`.
     */
    public boolean download(String authHeader, String url, long progress, long progressMax, boolean headerContentLength, OutputStream os)
    {
        boolean result = false;

        Response response = null;
        InputStream is = null;

        try
        {
            // Reset first so that a code left by an earlier call is never reported for this one.
            statusCode = -1;

            // The body is empty and has no media type; `HttpRequestCallable` still sends it as a
            // POST.
            RequestBody requestBody = RequestBody.create(new byte[0], null);
            Callable httpTask = new HttpRequestCallable(requestBody, HttpUrl.get(url), authHeader);
            FutureTask<Response> futureTask = new FutureTask
                    <Response>(httpTask);
            // The request runs on the dispatcher while `get` blocks this thread. An exception
            // thrown inside the callable arrives here as `ExecutionException`.
            RequestDispatcher.submit(futureTask);

            response = futureTask.get();
            statusCode = response.code();

            // Only 2xx bodies are streamed. Any other code closes the body and the output and
            // leaves the result false.
            if (response.code() >= 200 && response.code() < 300)
            {
                final long respContentLength = response.body().contentLength();
                if (!headerContentLength)
                {
                    contentLength = respContentLength;
                }
                else
                {
                    // With `headerContentLength` set, progress uses the caller's known size, for
                    // example an icon's file size, instead of the reported length.
                    contentLength = progressMax;
                }

                BufferedInputStream bis = new BufferedInputStream(response.body().byteStream(), 8192);
                is = bis;

                // File part
                int bytesRead = 0;
                byte[] buffer = new byte[8192];
                long totalBytesRead = 0;
                int progressLine;
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    // A cancelled task stops reading mid-body, so the length check below normally
                    // fails.
                    if (isCancelled())
                        break;
                    totalBytesRead += bytesRead;
                    progress += bytesRead;

                    if (contentLength == 0)
                    {
                        progressLine = 0;
                    }
                    else
                    {
                        // The multiplication is done in long before dividing. For example,
                        // progress 4096 of contentLength 8192 gives 50.
                        progressLine = (int) ((progress * 100) / contentLength);
                    }

                    os.write(buffer, 0, bytesRead);
                    publishProgress(progressLine);

                }

                // For example, 8192 bytes read of a reported 8192 gives true, and a cancel after
                // 4096 gives false. OkHttp reports -1 for an unknown length, which any count
                // satisfies.
                if (totalBytesRead >= respContentLength)
                    result = true;

            }
            else
            {
                response.body().close();
                os.close();
            }

        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "doInBackground -ClientProtocolException STOP error", e);
        }
        catch (IOException e)
        {
            Log.w(TAG, "doInBackground - IOException STOP error", e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w(TAG, "doInBackground - IllegalArgumentException STOP error", e);
        }
        catch (IllegalStateException e)
        {
            Log.w(TAG, "doInBackground - IllegalStateException STOP error", e);
        }
        catch (ExecutionException e)
        {
            Log.w(TAG, "doInBackground - URISyntaxException STOP error", e);
        }
        finally
        {
            // Closing the caller's stream here means callers must not write to it afterwards; a
            // `ByteArrayOutputStream` can still be read after close. An `IOException` from `flush`
            // skips the remaining closes.
            try
            {
                os.flush();
                os.close();
                if (null != is)
                    is.close();
                if (null != response)
                    response.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Exception ", e);
            }
        }

        return result;
    }

    /**
     * `AsyncTask` allows one `execute` per instance, so a task object can be started once; the
     * empty string is the only parameter.
     */
    public boolean start()
    {
        execute("");

        return true;
    }
}
