package app.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prinolin.scrypto.configuration.ConfigurationManagerBase;

import java.util.Timer;
import java.util.TimerTask;

import app.executor.TaskRunner;
import app.net.task.RegistrationRequest;
import app.net.task.ResultListener;
import app.net.task.SyncCheckTask;
import c.c.a.ui.ServerResponse;
import app.util.NetworkChecker;
import common.form.TextBuilder;
import core.app.AppInfo;
import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Registration flow with no typed email: it builds an address from the app number and sends it. It
 * then polls the status server until the account is validated or RETRY_COUNT checks fail.
 */
public abstract class PollingRegistrationFragment extends ServerSelectFragment implements ResultListener {

    public static final String TAG = PollingRegistrationFragment.class.getSimpleName();



    /**
     * Used to store the number of failed requests
     */
    public int retryCount = 0;

    /**
     * Used to store the email address when requesting a new license
     */
    public String email;

    /**
     * HTTP request interval (in milliseconds)
     */
    private static final long HTTP_REQ_INTERVAL = 5000;

    /**
     * Maximum number of status requests
     */
    private final static int RETRY_COUNT = 6;

    public View           contentView;

    public TextView       statusView;

    public TextView       errorView;

    public Button         retryButton;

    public Button         registerButton;


    @Override
    public void onRetryTimeout() {
    }

    /**
     * Gives the polling its full budget of checks again
     */
    public void resetState() {
        retryCount = 0;
    }



    /**
     * Callback method to handle the request for new server sync
     */
    @Override
    public void onRegistrationResult(ServerResponse response) {

        // Statuses 4 and 5 end the flow and offer the retry button. Any other status counts as
        // accepted and starts polling.
        switch (response.status) {
            // 5: server unreachable, 4: no connection
            case 5:
            case 4:

                showResult(statusView, response);
                listener.setLoading(false);

                retryButton.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);

                break;
            default:



                // email was filled by buildRequestParams before the request went out, so the
                // generated address is stored as the username.
                settings.saveUsername(email);
                settings.savePhoneNumber("+410123456789");
                settings.saveServerMessage(response.message);
                settings.saveServerResponseStatus(response.status);

                // schedule HTTP request!
                retryCount = 0;
                // The polling budget starts from zero for each accepted registration.
                scheduleRequest(HTTP_REQ_INTERVAL);
        }

    }

    /**
     * Callback method to handle server synchronization result
     */
    @Override
    public void onSyncCheckResult(int result) {

        // 1: account validated
        if (result == 1) {



            settings.saveAccountValidation(true);

            AppInfo.openMain(getActivity());
        } else {
            // Each answer other than 1 uses up one attempt. With RETRY_COUNT 6 and a 5000 ms
            // delay, polling gives up after six failed checks, at least 30 seconds of waiting.
            retryCount++;

            if (retryCount < RETRY_COUNT) {

                scheduleRequest(HTTP_REQ_INTERVAL);
            } else {

                //stop the progress bar
                listener.setLoading(false);
                // hide retry button
                retryButton.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

                // Giving up clears the stored username and marks the account unvalidated.
                settings.saveUsername("");
                settings.saveAccountValidation(false);


            }
        }

    }
    @Override
    public RequestBody buildRequestParams() {

        FormBody.Builder builder = new FormBody.Builder();

        String _appNumber = settings.getAppNumber(getActivity());
        // Kept in the field because onRegistrationResult saves it as the username later.
        this.email = TextBuilder.build(_appNumber, "_noreg@registration.example");

        String _manufacturer = Build.MANUFACTURER;
        String _model = Build.MODEL;

        builder.add("email", NetworkChecker.encode(this.email));
        builder.add("device_no", NetworkChecker.encode(_appNumber));
        builder.add("phone_no", NetworkChecker.encode("+410123456789"));
        builder.add("manufacturer", NetworkChecker.encode(_manufacturer));
        builder.add("model", NetworkChecker.encode(_model));

        return builder.build();
    }


    /**
     * Hides all status views and shows loading before sending. The result comes back through
     * messageHandler to onRegistrationResult.
     */
    public void startRegistration() {
        retryButton.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        listener.setLoading(true);

        // Assemble the params needed to generate the HTTP request
        RequestBody data = buildRequestParams();

        // send request
        RegistrationRequest task = new RegistrationRequest(this.messageHandler, data, this.settings.getRegistrationServerUrl());
        TaskRunner.run(task);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        contentView = null;
    }

    /**
     * Schedule an HTTP request. The result callback will be handled by onSyncCheckResult() method
     */
    public void scheduleRequest(long delay) {

        // check if activity is not null

        if (getActivity() != null) {

            // get all needed infos to create the HTTP request

            // get app version


            String _version = AppInfo.getVersion(getActivity());

            // The label stays null only without a context. A failed package lookup leaves it
            // empty, so the version string is still built.
            String _appLabel = null;
            final Context context = getActivity();
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                _appLabel = "";
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                    _appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
                } catch (final PackageManager.NameNotFoundException e) {
                    // the label stays empty
                }
            }
            final String _label = _appLabel;

            // All values are read now, on the calling thread. The TimerTask only captures them and
            // runs after delay ms.
            int _userId = this.settings.getUserId();
            String _serverUrl = this.settings.getStatusServerUrl();
            String _userEmail = this.settings.getUsername();
            String _appNumber = this.settings.getAppNumber(getActivity());

            String _model = Build.MODEL;
            String _manufacturer = Build.MANUFACTURER;

            final SyncCheckTask   task = new SyncCheckTask(this);

            // Each call creates its own Timer, and the task runs on that Timer's thread rather
            // than the caller's. The Timer is cancelled once it has run, which ends its thread.
            final Timer timer = new Timer();



            timer.schedule(new TimerTask() {



                @Override

                public void run() {

                    // The outcome arrives in onSyncCheckResult, because this fragment is the task's
                    // listener.
                    task.execute(
                            ConfigurationManagerBase.getLocation(),
                            TextBuilder.prefix("Android - ").append(_label).append(" v").append(_version).toString(),
                            Integer.toString(_userId),
                            _userEmail,
                            _serverUrl,
                            _appNumber,
                            null,
                            null,
                            _manufacturer,
                            _model,
                            "+410123456789");
                    timer.cancel();

                }

            }, delay);
        }

    }


}
