package com.prinolin.scrypto.scheduler;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.work.WorkData;

/**
 * Hands a changed user profile to UpdateProfileWorker, which sends it in the background.
 */
public class ProfileUpdateRequest
{
    /**
     * The profile of the last enqueued update; UpdateProfileWorker reads it from here.
     */
    public static WorkData workData;

    public static final String UNIQUE_NAME = "profile_update";

    /**
     * Keeps data for the worker and enqueues one run of it. Keys: address, first_name, last_name,
     * zip, city, phone_number, country_code, language_code (the fields to send) and auth_username,
     * auth_password, auth_url.
     */
    public static void enqueue(Context context, Data data)
    {
        workData = new WorkData(data);
        // WorkManager's own start-up entry comes from the library's manifest, which this build does
        // not merge, so it is started here on first use, for the app's one process.
        if (!WorkManager.isInitialized())
        {
            WorkManager.initialize(context, configuration(context));
        }
        // A newer profile replaces an update that has not run yet, since several fields are often
        // changed in a row.
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(UpdateProfileWorker.class).setInputData(data).build());
    }

    /**
     * WorkManager's settings: work runs in the app's process, named after its package.
     */
    public static Configuration configuration(Context context)
    {
        return new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build();
    }
}
