/*
 * Runs a sync check on the AsyncTask worker thread. It builds a form from eleven positional
 * parameters and posts it through RequestDispatcher with no authorization. It reads the response
 * body and maps it to an integer code that onPostExecute hands to the ResultListener. The message
 * field holds the MSG= text of the latest parse. It is reset at the start of each run and after
 * completion can be read from the task.
 */
package app.net.task;

import android.location.Location;
import android.os.AsyncTask;

import app.executor.RequestDispatcher;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.concurrent.FutureTask;

public class SyncCheckTask extends AsyncTask {
    public static final String TAG = SyncCheckTask.class.getSimpleName();
    public String message;
    public ResultListener listener;

    public SyncCheckTask(ResultListener listener) {
        this.listener = listener;
    }

    // Results: 1 sync, 2 no sync, 3 delete, 4 pin, 5 wrong device, 6 error, 7 unexpected response, 8 unknown host
    public final int parseStatus(String message) {
        int ackIndex = message.indexOf("ACK=");
        // Unlike RegistrationRequest, a body without ACK= is reported as unexpected instead of
        // being sliced.
        if (ackIndex == -1) {
            return 7;
        }

        int msgIndex = message.indexOf("MSG=");

        String ack = null;
        this.message = null;
        if (msgIndex != -1) {
            // message is set whenever MSG= is present, even if the ACK keyword turns out unknown
            // and 7 is returned.
            this.message = message.substring(msgIndex + 4, message.length());
            ack = message.substring(ackIndex + 4, msgIndex);
        } else {
            ack = message.substring(ackIndex + 4);
        }

        String ackReplace = ack.replace("\n", "").replace("\r", "");
        // After CR and LF are removed, trim also drops spaces, so " SYNC " still yields 1.
        ackReplace = ackReplace.trim();
        if (ackReplace.equals("SYNC")) {
            return 1;
        } else if (ackReplace.equals("NO_SYNC")) {
            return 2;
        } else if (ackReplace.equals("DELETE")) {
            return 3;
        } else if (ackReplace.equals("PIN")) {
            return 4;
        } else if (ackReplace.equals("WRONG_DEVICE")) {
            return 5;
        } else {
            return 7;
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        Response response = null;

        this.message = null;

        // params must be, in order: a Location (may be null), then software version, user id,
        // email, check URL, device id, pin, new pin, manufacturer, model and phone number. These
        // casts run before the try block, so a wrong type or a shorter array throws out of
        // doInBackground instead of returning 6.
        Location location = (Location) params[0];

        String softwareVersion = (String) params[1];
        String userId = (String) params[2];
        String email = (String) params[3];
        String urlCheck = (String) params[4];
        String deviceId = (String) params[5];
        String password = (String) params[6];
        String newPin = (String) params[7];
        String manufacturer = (String) params[8];
        String model = (String) params[9];
        String phone_no = (String) params[10];

        try {
            // Lat Long setup
            double lon = 0.0;
            double lat = 0.0;
            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("email", email);

            //When a user is registered, he has an id
            if (!userId.equals("0")) {
                // A user id of "0" sends no user_id field. A null userId throws here and is caught
                // below as error 6.
                formBuilder.add("user_id", userId);
            }

            formBuilder.add("device_no", deviceId);
            formBuilder.add("sw_version", softwareVersion);
            formBuilder.add("latitude", Double.toString(lat));
            formBuilder.add("longitude", Double.toString(lon));
            formBuilder.add("manufacturer", manufacturer);
            formBuilder.add("model", model);
            formBuilder.add("phone_no", phone_no);
            // pin and new_pin are sent only when non-empty.
            if (password != null && !password.equals("")) {
                formBuilder.add("pin", password);
            }
            if (newPin != null && !newPin.equals("")) {
                formBuilder.add("new_pin", newPin);
            }


            FormBody body = formBuilder.build();

            HttpRequestCallable httpRequestCallable = new HttpRequestCallable(body,HttpUrl.get(urlCheck),null);
            FutureTask<Response> futureTask = new FutureTask<>(httpRequestCallable);
            RequestDispatcher.submit(futureTask);
            // Blocks until the request completes. Failures in the call arrive wrapped in an
            // ExecutionException and are handled by the generic catch.
            response = futureTask.get();


            final int status;
            status = response.code();

            BufferedInputStream bis = null;
            InputStreamReader isr = null;
            BufferedReader br;
            String line;

            StringBuilder sb = new StringBuilder();

            // Here I read the response message
            InputStream inputStream = response.body().byteStream();

            bis = new BufferedInputStream(inputStream, BaseDownloadTask.bufferSize);
            isr = new InputStreamReader(bis);
            br = new BufferedReader(isr, BaseDownloadTask.bufferSize);
            while ((line = br.readLine()) != null) {
                // No separator is added between lines, which parseStatus relies on when MSG=
                // follows on a new line.
                sb.append(line);
            }

            bis.close();
            br.close();
            isr.close();

            // A non-2xx status returns 6 without parsing the body that was already read.
            if (status >= 200 && status < 300) {
                // The response holds ACK=<status> and optionally MSG=<message>
                int result = parseStatus(sb.toString().trim());
                return result;
            } else {
                response.close();
                return 6;
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            if (response != null) {
                response.close();
            }
            return 8;
        } catch (Exception e) {
            e.printStackTrace();
            // FutureTask.get wraps the callable's exception, so the cause is inspected to still
            // report an unknown host as 8.
            if (e.getCause() != null && (e.getCause() instanceof UnknownHostException)) {
                return 8;
            }
            if (response != null) {
                response.close();
            }
            return 6;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        // Every path through doInBackground that completes returns an int, autoboxed, so this cast
        // holds.
        int status = (Integer) result;
        if (listener != null) {
            listener.onSyncCheckResult(status);
        }
    }

}
