/*
 * Sends a registration body to the server and posts the outcome to a weakly held Handler as a
 * message with what 557 carrying a ServerResponse. The run method does the work on whatever thread
 * calls it. It blocks in ServerRequest.sendRequest until the dispatcher returns the response. A
 * 2xx body goes through parseResponse. Non-2xx statuses, read errors and dispatch failures all
 * post code 4 through sendFailure. If the handler has been collected, nothing is posted.
 */
package app.net.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import c.c.a.ui.ServerResponse;

import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

public class RegistrationRequest extends ServerRequest implements Runnable  {


    public static final  String TAG = RegistrationRequest.class.getSimpleName();

    public RegistrationRequest(Handler handler, RequestBody request, String url) {
        super(handler,request,url,null);
    }

    /**
     * Reads the whole body as text and trims it. Only a 2xx status leads to parseResponse, so the
     * body of an error response is read but ignored.
     */
    public void handleResponse(Response httpResponse) {
        int statusCode = httpResponse.code();

        String line;
        StringBuilder sb = new StringBuilder();
        try {
            // Here I read the response message
            InputStream inputStream = httpResponse.body().byteStream();

            BufferedInputStream bis = new BufferedInputStream(inputStream, BaseDownloadTask.bufferSize);
            InputStreamReader isr = new InputStreamReader(bis);
            BufferedReader br = new BufferedReader(isr, BaseDownloadTask.bufferSize);
            while ((line = br.readLine()) != null) {
                // Each line keeps a trailing newline, so the ACK text can end in one.
                // parseResponse strips it.
                sb.append(line + "\n");
            }

            bis.close();
            br.close();
            isr.close();

            String msg = "manageResponse string to parse: " + sb;

            String message = sb.toString();
            // Trimming removes the newline added after the last line, so a body with only ACK=
            // ends exactly at the keyword.
            message = message.trim();

            if (statusCode >= 200 && statusCode < 300) {

                // The handler is held weakly. If its owner is gone, the parsed result is dropped
                // and no message is sent.
                Handler handler = handlerRef.get();
                if (handler!=null) {

                    ServerResponse serverResponse = parseResponse(message);

                    Message response = handler.obtainMessage(557, serverResponse);
                    handler.sendMessage(response);
                }
            } else {
                httpResponse.close();
                sendFailure();
            }
        } catch (IOException e) {
            httpResponse.close();
            sendFailure();
        }
    }

    /**
     * Posts error code 4 with a null message under the same what value as a parsed response, so
     * the receiver tells them apart by the ServerResponse code.
     */
    public void sendFailure(){
        Handler handler = handlerRef.get();
        if (handler != null) {
            //Reply with an error
            ServerResponse serverResponse = new ServerResponse(4,null);
            Message response = handler.obtainMessage(557,serverResponse);
            handler.sendMessage(response);
        }
    }

    @Override
    public void run() {
        // Without a request or URL, nothing is sent and no message is posted.
        if (body != null && url != null ) {

            Response response = null;
            try {
                // sendRequest blocks until the dispatched call finishes. If it throws, response
                // stays null and the catch blocks only post a failure.
                response = sendRequest();

                handleResponse(response);

            } catch (ExecutionException e) {
                Log.e(TAG, "RegistrationNonAuthenticationRequestTask run: ", e);
                if (response != null) {
                    response.close();
                }
                sendFailure();
            }
            catch (InterruptedException e) {
                Log.e(TAG, "RegistrationNonAuthenticationRequestTask run: ", e);
                if (response != null) {
                    response.close();
                }
                sendFailure();
            }
        }
    }


    // Response codes: 1 reinstall, 2 new user, 3 mismatch or wrong device, 4 error, 5 delete
    public final ServerResponse parseResponse(String message) {
        // For example, "ACK=NEW_USER\nMSG=hello" gives ackIndex 0 and msgIndex 13. The ack is
        // substring(4, 13), "NEW_USER\n", which becomes "NEW_USER" and code 2, with msg "hello".
        int ackIndex = message.indexOf("ACK=");
        int msgIndex = message.indexOf("MSG=");

        // without MSG= the response holds only the ACK
        String ack;
        String msg;
        if (msgIndex != -1) {
            ack = message.substring(ackIndex + 4, msgIndex);
            msg = message.substring(msgIndex + 4, message.length());
        } else {
            ack = message.substring(ackIndex + 4);
            msg = null;
        }

        // Only CR and LF are removed, so any other surrounding whitespace makes the keyword fall
        // through to code 4.
        String ackReplace = ack.replace("\n", "").replace("\r", "");
        if (ackReplace.equals("REINSTALL")) {
            return new ServerResponse(1, msg);
        } else if (ackReplace.equals("NEW_USER")) {
            return new ServerResponse(2, msg);
        } else if (ackReplace.equals("MISMATCH")) {
            // MISMATCH and WRONG_DEVICE both map to code 3.
            return new ServerResponse(3, msg);
        } else if (ackReplace.equals("WRONG_DEVICE")){
            return new ServerResponse(3, msg);
        } else if (ackReplace.equals("DELETE")){
            return new ServerResponse(5, msg);
        } else {
            return new ServerResponse(4, msg);
        }
    }
}
