/*
 * Records app clicks as a started service: it reads the "pkg" extra and stores the current time
 * for that package through RealmHelper, with 0 as the third value.
 */
package com.mirino.filemanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.mirino.filemanager.FileDragDropWindow;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.utils.Util;

public class AppClickService extends Service {
    private FileDragDropWindow fileDragDropWindow;
    private Util util = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        if (intent == null) {
            return START_STICKY;
        }
        Bundle bundle = intent.getExtras();
        String packageName = bundle.getString("pkg");
        Context ctx = this.getApplicationContext();
        if (util == null) {
            util = Util.getInstance(ctx);
        }
        // A new helper is built on every start command, using the application context rather than
        // the service itself.
        RealmHelper realmHelper = new RealmHelper(ctx);
        realmHelper.updateAppDetails(packageName, System.currentTimeMillis(), 0L);
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is reached only through startService.
        return null;
    }
}
