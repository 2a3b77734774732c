package com.mirino.filemanager.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    /**
     * Single shared instance. Only the first context passed to getInstance is used.
     */
    private static SharedPref instance;

    private SharedPreferences sharedPreferences;

    public SharedPref() {
    }

    private SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
    }

    public static SharedPref getInstance(Context context) {
        if (null == instance)
            instance = new SharedPref(context);
        return instance;
    }

    public void putLastImportTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("import_done", System.currentTimeMillis());
        // apply writes in the background, so a crash right after may lose the value.
        editor.apply();
    }

    public long getLastImportTime() {
        return sharedPreferences.getLong("import_done", 0);
    }

    public void putImportLastScannedTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("import_scanned", System.currentTimeMillis());
        editor.apply();
    }

    public long getImportLastScannedTime() {
        // The default of -1 sits below the import default of 0. With nothing stored,
        // shouldScanImport is true once.
        return sharedPreferences.getLong("import_scanned", -1);
    }

    /**
     * True when an import happened after the last import scan.
     */
    public boolean shouldScanImport() {
        return getImportLastScannedTime() < getLastImportTime();
    }

    public void putLastPublicDirScannedTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("public_dir_scanned", System.currentTimeMillis());
        editor.apply();
    }

    public long getLastPublicDirScannedTime() {
        return sharedPreferences.getLong("public_dir_scanned", 0);
    }

    public SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }
}
