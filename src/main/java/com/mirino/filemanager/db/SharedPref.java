/*
 * Keeps three times in a private preferences file, and each put method sets its time to the
 * current time: last import, last import scan and last public-directory scan. getInstance hands
 * out one shared instance. shouldScanImport compares the first two times, and writes use apply, so
 * they are saved in the background.
 */
package com.mirino.filemanager.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirino.filemanager.utils.Constants;

public class SharedPref {

    private static SharedPref instance;

    private SharedPreferences sharedPreferences;

    /**
     * Leaves sharedPreferences null; only an instance from getInstance can read or write.
     */
    public SharedPref() {
    }

    private SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The context from the first call opens the file, and later contexts are ignored.
     */
    public static SharedPref getInstance(Context context) {
        if (null == instance)
            instance = new SharedPref(context);
        return instance;
    }

    public void putLastImportTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(Constants.SHARED_PREF_KEY_IMPORT_DONE_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public long getLastImportTime() {
        return sharedPreferences.getLong(Constants.SHARED_PREF_KEY_IMPORT_DONE_TIME, 0);
    }

    public void putImportLastScannedTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(Constants.SHARED_PREF_KEY_IMPORT_SCAN_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public long getImportLastScannedTime() {
        // The defaults differ, -1 here and 0 for the import time, so with nothing stored
        // shouldScanImport compares -1 < 0 and returns true.
        return sharedPreferences.getLong(Constants.SHARED_PREF_KEY_IMPORT_SCAN_TIME, -1);
    }

    public boolean shouldScanImport() {
        return getImportLastScannedTime() < getLastImportTime();
    }

    public void putLastPublicDirScannedTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(Constants.SHARED_PREF_KEY_PUBLIC_DIR_SCAN_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public long getLastPublicDirScannedTime() {
        return sharedPreferences.getLong(Constants.SHARED_PREF_KEY_PUBLIC_DIR_SCAN_TIME, 0);
    }

    public SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }
}
