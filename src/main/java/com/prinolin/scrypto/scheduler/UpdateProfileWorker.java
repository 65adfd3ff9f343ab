/*
 * Runs as a WorkManager job that posts a user's profile form to a server with HTTP Basic
 * authentication. It reads its credentials, URL and profile fields from the static
 * ProfileUpdateRequest.workData, not from worker input data. The request goes to RequestDispatcher
 * as a FutureTask, and the worker blocks until the response arrives. The
 * PROFILE_NEED_TO_BE_UPDATED preference ends up false only after an HTTP 200. It is set true when
 * credentials are missing, when the status is anything else, and when an exception occurs.
 */
package com.prinolin.scrypto.scheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.executor.RequestDispatcher;
import app.net.task.HttpRequestCallable;
import app.util.LocaleHelper;
import app.util.NetworkChecker;
import app.util.ServerSettings;
import app.work.WorkData;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.concurrent.FutureTask;

public class UpdateProfileWorker extends Worker {

    public SharedPreferences sharedPreferences;

    public UpdateProfileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onStopped() {
    }

    /**
     * Only keys present as a String in workData are added, so a missing field is left out and an
     * empty workData gives an empty form. Each value goes through NetworkChecker.encode. Country
     * and language values are first converted by LocaleHelper.getCountryCode and
     * NetworkChecker.toLanguageCode.
     */
    public final RequestBody buildProfileBody(WorkData workData) {
        final FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (workData.has("address", String.class))
            bodyBuilder.add("address", NetworkChecker.encode(workData.get("address")));
        if (workData.has("first_name", String.class))
            bodyBuilder.add("first_name", NetworkChecker.encode(workData.get("first_name")));
        if (workData.has("last_name", String.class))
            bodyBuilder.add("last_name", NetworkChecker.encode(workData.get("last_name")));
        if (workData.has("zip", String.class))
            bodyBuilder.add("zip", NetworkChecker.encode(workData.get("zip")));
        if (workData.has("city", String.class))
            bodyBuilder.add("city", NetworkChecker.encode(workData.get("city")));
        if (workData.has("phone_number", String.class))
            bodyBuilder.add("phone_number", NetworkChecker.encode(workData.get("phone_number")));
        if (workData.has("country_code", String.class))
            bodyBuilder.add("country_code", NetworkChecker.encode(LocaleHelper.getCountryCode(workData.get("country_code"))));
        if (workData.has("language_code", String.class))
            bodyBuilder.add("language_code", NetworkChecker.encode(NetworkChecker.toLanguageCode(workData.get("language_code"))));

        return bodyBuilder.build();
    }

    @NonNull
    @Override
    public Result doWork() {
        // This static field is shared with ProfileUpdateRequest and must already hold the request
        // data when the work runs.
        final WorkData workData = ProfileUpdateRequest.workData;
        final String username = workData.get("auth_username");
        final String password = workData.get("auth_password");
        final String url = workData.get("auth_url");

        Response response = null;
        try {
            // If any of the three values is null or empty, the worker fails without a network call
            // and leaves the profile flagged as pending.
            if (username == null || username.isEmpty() || password == null || password.isEmpty() || url == null || url.isEmpty()) {
                ServerSettings.setBoolean(sharedPreferences, "PROFILE_NEED_TO_BE_UPDATED", true);
                return Result.failure();
            }

            // Builds the Authorization header value "Basic " followed by the Base64 of
            // username:password.
            final String basicAuth = Credentials.basic(username, password);
            final RequestBody body = this.buildProfileBody(workData);

            final HttpRequestCallable task = new HttpRequestCallable(
                    body, HttpUrl.parse(url), basicAuth
            );
            final FutureTask<Response> future = new FutureTask<>(task);
            RequestDispatcher.submit(future);

            // Blocks this worker thread until the dispatcher has run the task. A failure inside
            // the task arrives as an ExecutionException and goes to the catch block.
            response = future.get();
            int statusCode = response.code();


            // Closes the body without reading it, since only the status code is used.
            response.body().close();
            // Only exactly 200 counts as success, so any other 2xx status still marks the profile
            // as needing an update.
            if (statusCode == 200) {
                ServerSettings.setBoolean(sharedPreferences, "PROFILE_NEED_TO_BE_UPDATED", false);
                return Result.success();
            } else {
                ServerSettings.setBoolean(sharedPreferences, "PROFILE_NEED_TO_BE_UPDATED", true);
                return Result.failure();
            }

        } catch (Exception e) {
            // The flag stays true so that a later attempt knows the server does not yet have the
            // profile.
            ServerSettings.setBoolean(sharedPreferences, "PROFILE_NEED_TO_BE_UPDATED", true);
            Log.e(UpdateProfileWorker.class.getSimpleName(), "submitProfile: ", e);
            // Closes the body only if a response was received before the exception.
            if (response != null) response.body().close();
        }

        // Reached only after an exception. Returning failure rather than retry means WorkManager
        // will not rerun this work on its own.
        return Result.failure();

    }
}
