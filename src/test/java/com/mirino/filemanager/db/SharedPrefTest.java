/*
 * Checks, on a Robolectric application, that an import scan is due when the preferences are empty,
 * is not due right after a scan time is stored, and is due again once an import time is stored
 * later.
 */
package com.mirino.filemanager.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefTest {

    @Test
    public void importScanIsDueOnceThenAfterEachImport() throws Exception {
        SharedPref pref = SharedPref.getInstance(RuntimeEnvironment.getApplication());
        // getInstance may return an instance that earlier tests already wrote to, so clearing
        // first keeps the first check fair.
        pref.getSharedPreferences().edit().clear().commit();
        assertTrue(pref.shouldScanImport());
        pref.putImportLastScannedTime();
        assertFalse(pref.shouldScanImport());
        // The short pause keeps the import time from landing in the same clock tick as the scan
        // time.
        Thread.sleep(5);
        pref.putLastImportTime();
        assertTrue(pref.shouldScanImport());
    }
}
