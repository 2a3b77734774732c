/*
 * Takes a folder name from the "folder" extra, consumes the newline-separated file list stored
 * under "export_files_list" in the ExportFilesList preferences, and starts a SendToWindows task
 * with that folder and list. The task is executed on MainActivity's UI thread when that activity
 * is alive, and on this service's worker thread otherwise.
 */
package com.mirino.filemanager.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.MediaManagerApplication;
import com.mirino.filemanager.async.SendToWindows;
import com.mirino.filemanager.utils.Logger;

public class GetExporFolderFromWindowsService extends IntentService {
    private static final String TAG = "com.mirino.filemanager."
                                      + GetExporFolderFromWindowsService.class.getSimpleName();

    public GetExporFolderFromWindowsService() {
        super("GetExporFolderFromWindowsService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Logger.qaLog(Logger.INFO, TAG, "onHandleIntent of get export folder from service");
        if (intent == null || null == intent.getExtras()) {
            Logger.qaLog(Logger.DEBUG, TAG, "intent data not found, returning from service");
            return;
        }
        final String folder = intent.getExtras().getString("folder");
        Logger.releaseLog(Logger.INFO, TAG, "data:-" + folder);
        // Without an application context nothing runs and the stored list is left in place for a
        // later request.
        if (MediaManagerApplication.getContext() != null) {
            SharedPreferences prefs = MediaManagerApplication.getContext().getSharedPreferences(
                "ExportFilesList", Context.MODE_MULTI_PROCESS);
            String filesList = prefs.getString("export_files_list", "");
            // An empty or missing list splits into one empty string, so the task gets [""], not an
            // empty array; "a\nb" gives ["a", "b"].
            String[] splitFilesList = filesList.split("\n");

            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously, so the list is wiped before the task starts and a
            // repeated intent cannot send the same files twice.
            editor.clear();
            editor.commit();

            Activity activity = MainActivity.getInstance();
            // A finishing or destroyed activity is treated the same as no activity, since work
            // posted to it may not be wanted.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Logger.qaLog(Logger.DEBUG, TAG, "MainActivity.getInstance null, Run SendToWindows directly");
                // This will be true in case we want to import some files from windows
                // while file manager activity is not present in background
                new SendToWindows(MediaManagerApplication.getContext(), folder).execute(splitFilesList);
            } else {
                // splitFilesList is captured by the Runnable, which is why it must stay
                // effectively final.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SendToWindows(MediaManagerApplication.getContext(), folder).execute(splitFilesList);
                    }
                });
            }
        }
    }
}
