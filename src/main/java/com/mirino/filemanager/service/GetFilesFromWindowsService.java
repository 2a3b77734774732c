/*
 * Plain started service that, for each start command with a "folder" extra, launches a
 * GetFilesFromWindowsAsyncTask on the application context and returns at once. The task runs
 * outside the service's own lifecycle.
 */
package com.mirino.filemanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mirino.filemanager.MediaManagerApplication;
import com.mirino.filemanager.async.GetFilesFromWindowsAsyncTask;
import com.mirino.filemanager.utils.Logger;

public class GetFilesFromWindowsService extends Service{

    private static final String TAG = "com.mirino.filemanager" + GetFilesFromWindowsService.class.getSimpleName();

    public GetFilesFromWindowsService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.qaLog(Logger.DEBUG, TAG, "onHandleIntent of get files from service");
        if (intent == null || null == intent.getExtras()) {
            // A missing intent or missing extras only logs; the start command still completes
            // normally.
            Logger.qaLog(Logger.DEBUG, TAG, "intent data not found, returning from service");
        }
        else {
            final String folder = intent.getExtras().getString("folder");
            Logger.releaseLog(Logger.DEBUG, TAG, "data:-" + folder);
            if (MediaManagerApplication.getContext() != null) {
                new GetFilesFromWindowsAsyncTask(MediaManagerApplication.getContext(), folder).execute();

            }
        }
        // The start mode comes from the base Service implementation for the given arguments.
        return super.onStartCommand(intent, flags, startId);
    }
}
