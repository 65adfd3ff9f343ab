/*
 * Checks that ProfileUpdateRequest sends the profile form through WorkManager to the server that
 * TestServer starts, and that the worker sets the PROFILE_NEED_TO_BE_UPDATED preference from the
 * reply. Setup cancels work left by earlier tests and installs a WorkManager built for this
 * application, and teardown removes it and stops the server. send() is the only way the tests
 * drive the worker: it arms the flag, enqueues the request and polls until the worker writes the
 * expected value.
 */
package com.prinolin.scrypto.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.TestServer;
import server.StandInServer;

/**
 * A changed profile is sent by UpdateProfileWorker through WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateProfileWorkerTest {

    private static final String FLAG = "PROFILE_NEED_TO_BE_UPDATED";
    private StandInServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Work an earlier test left would read this test's ProfileUpdateRequest.workData: cancelled.
        if (WorkManager.isInitialized()) {
            // Waits up to 20 seconds for the cancel to complete, so no old worker runs alongside
            // the new manager.
            WorkManager.getInstance(context).cancelAllWork().getResult().get(20, TimeUnit.SECONDS);
        }
        // A WorkManager of this test's application, whatever an earlier test started.
        Configuration configuration = ProfileUpdateRequest.configuration(context);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    @After
    public void tearDown() {
        // Clears the delegate so a later test cannot get this test's WorkManager.
        WorkManagerImpl.setDelegate(null);
        server.stop();
    }

    private void send(String password, boolean expectedFlag) throws Exception {
        // Starts the flag at the opposite of the expected value, so only a write by the worker can
        // end the wait. For example, send("dev-1", false) first stores true.
        prefs.edit().putBoolean(FLAG, !expectedFlag).commit();
        ProfileUpdateRequest.enqueue(context, new Data.Builder()
                .putString("last_name", "Muster").putString("city", "Bern").putString("country_code", "Switzerland")
                .putString("auth_username", "a@b.example").putString("auth_password", password)
                .putString("auth_url", server.baseUrl() + "profile").build());
        // Polls for up to 30 seconds. If time runs out it simply returns, and the test's
        // assertions then report the failure.
        for (long end = System.currentTimeMillis() + 30000;
             prefs.getBoolean(FLAG, !expectedFlag) != expectedFlag && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            // The worker's result may be posted to the main looper, which stays paused unless it
            // is idled here.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void profileIsSentAndTheFlagFollowsTheReply() throws Exception {
        send("dev-1", false);
        assertFalse(prefs.getBoolean(FLAG, true));
        assertEquals(1, server.forms().size());
        Map<String, String> fields = server.forms().get(0).fields;
        assertEquals("profile", server.forms().get(0).endpoint);
        assertEquals("Muster", fields.get("last_name"));
        // The form carries the country name "Switzerland" as "CH", so the request converts it
        // before sending.
        assertEquals("CH", fields.get("country_code"));
        // Fields that were not given are left out of the form, not sent empty.
        assertFalse(fields.containsKey("zip"));

        send("wrong-password", true);
        assertTrue(prefs.getBoolean(FLAG, false));
        // Still one form: the rejected attempt is not recorded, and the flag stays set so the
        // profile is sent again later.
        assertEquals(1, server.forms().size());
    }
}
