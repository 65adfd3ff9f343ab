/*
 * Opens the testActivity screen and checks that it shows content and leaves SugarORM set up with
 * an empty ScanResult table.
 */
package com.prinolin.scrypto.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.orm.SugarContext;
import com.orm.SugarRecord;
import com.prinolin.scrypto.dao.model.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug screen opens and sets up the database.
 */
@RunWith(RobolectricTestRunner.class)
public class testActivityTest {

    @Test
    public void opensAndCreatesTheDatabase() {
        testActivity screen = Robolectric.buildActivity(testActivity.class).setup().get();
        assertNotNull(screen.findViewById(android.R.id.content));
        assertNotNull(SugarContext.getSugarContext());
        // Counting succeeds only if the ScanResult table exists, and it starts with no rows.
        assertEquals(0, SugarRecord.count(ScanResult.class));
    }
}
