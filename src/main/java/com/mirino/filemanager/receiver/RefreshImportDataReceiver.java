/*
 * Runs its steps in a fixed order on each broadcast: it first stores the import time through
 * SharedPref, then, only if MainActivity's static instance is set, switches that activity to
 * OPTION_IMPORTED_FILES using the SideBar instance, and finally builds and posts the success
 * notification. The notification is posted whether or not an activity was open, since tapping it
 * starts or reuses MainActivity with the same option in its extras.
 */
package com.mirino.filemanager.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.fragments.SideBar;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;

/**
 * Handles the file-imported broadcast. It records the import time and switches an open main
 * activity to the imported tab. It also posts a notification that reopens the activity on that
 * option.
 */
public class RefreshImportDataReceiver extends BroadcastReceiver {
    private static final String TAG = "com.mirino.filemanager." + RefreshImportDataReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.qaLog(Logger.DEBUG, TAG, "com.uncube.bluestacksfilemanager.file.imported received");
        SharedPref.getInstance(context).putLastImportTime();
        if (MainActivity.getInstance() != null) {
            Logger.qaLog(Logger.VERBOSE, TAG,
                    "main activity is not null, changing its option to imported file");
            MainActivity.getInstance().changeFragmentById(
                    Constants.OPTION_IMPORTED_FILES, SideBar.getInstance());
        }

        Intent masterIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP with
        // SINGLE_TOP makes an existing MainActivity at the top of the cleared stack receive the
        // intent instead of a new instance being created.
        masterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        masterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        masterIntent.putExtra(Constants.ARG_OPTION, Constants.OPTION_IMPORTED_FILES);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across imports and
        // replaces its extras with those of the latest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                masterIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context)
                .setContentTitle(context.getResources().getString(R.string.success_text))
                .setSmallIcon(R.drawable.ic_logo).setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        // The fixed id means a repeated import replaces the earlier success notification
        // instead of stacking.
        mNotifyManager.notify(Constants.IMPORT_SUCCESS_NOTIFICATION_ID, notification);
    }
}
