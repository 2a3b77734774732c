/*
 * Forwards app-click broadcasts to AppClickService. Each broadcast's "pkg" extra is compared with
 * the last one seen, so back-to-back repeats of one package are dropped, and only keys of
 * Constants.APP_FOLDER_MAP start the service.
 */
package com.mirino.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mirino.filemanager.service.AppClickService;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;

public class AppClickReceiver extends BroadcastReceiver {
    private static final String TAG = "com.mirino.filemanager." + AppClickReceiver.class.getSimpleName();
    /**
     * Static, so the last package outlives each receiver instance within the process; the empty
     * start value lets the first click through.
     */
    private static String previousAppPkg = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String packageName = bundle.getString("pkg");
        if (!previousAppPkg.equals(packageName)) {
            // Set before the map check, so an unmapped package also resets the repeat filter.
            previousAppPkg = packageName;
            Logger.qaLog(Logger.DEBUG, TAG, "app click received for " + packageName);
            if (Constants.APP_FOLDER_MAP.keySet().contains(packageName)) {
                Intent appClickIntent = new Intent(context, AppClickService.class);
                appClickIntent.putExtra("pkg", packageName);
                context.startService(appClickIntent);
            }
        }
    }
}
