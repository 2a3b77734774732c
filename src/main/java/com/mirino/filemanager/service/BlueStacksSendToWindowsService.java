/*
 * Copies one or more content URIs named in an intent into a folder under /mnt built from
 * Util.sharedFolderName, then opens SendToWindowsActivity with the names of the copies.
 * onHandleIntent runs on the IntentService worker thread, posts a notification, and picks a path
 * by action: the multiple-files action reads an EXTRA_STREAM list, the single-file action reads
 * one EXTRA_STREAM URI, and any other action only cancels the notification. Each source goes
 * through SendToDesktop, which chooses a name, checks it with fileInFolder and streams the bytes.
 * SendRequest then passes all collected names in one launch.
 */
package com.mirino.filemanager.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.mirino.filemanager.R;
import com.mirino.filemanager.SendToWindowsActivity;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BlueStacksSendToWindowsService extends IntentService
{
    private static final String TAG = "com.mirino.filemanager." + BlueStacksSendToWindowsService.class.getSimpleName();

    /**
     * These three fields are rebuilt at the start of every onHandleIntent call, and the helper
     * methods do not read them.
     */
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private NotificationCompat.Builder notiBuilder;
    public BlueStacksSendToWindowsService()
    {
        super("BlueStacksSendToWindowsService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // Both checks are needed because the action is compared with equals below, which would
        // throw on a null action.
        if (intent == null || intent.getAction() == null)
        {
            return;
        }
         Logger.qaLog(Logger.DEBUG,TAG,"ShareService, Action = " + intent.getAction());

        notiBuilder = new NotificationCompat.Builder(BlueStacksSendToWindowsService.this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentInfo(getResources().getString(R.string.notification_text))
                .setContentTitle(getResources().getString(R.string.notification_title));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot on every run
        // instead of adding a new one.
        pendingIntent  = PendingIntent.getService(this,0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.string.notification_id, notiBuilder.build());

        notiBuilder.setContentIntent(pendingIntent);

        try
        {
            // Actions are matched against string resources, so the sender must use exactly those
            // resource strings.
            if ((intent.getAction().equals(getResources().getString(R.string.copy_multiple_files)))){
                Logger.qaLog(Logger.DEBUG,TAG,"Multiple");
                SendMultipleFilesToDesktop(intent);
            }
            else if ((intent.getAction().equals(getResources().getString(R.string.copy_single_file)))){
                Logger.qaLog(Logger.DEBUG,TAG,"Single");
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                SendFileToDesktop(fileUri);
            }
            else{
                // An unknown action copies nothing, so the notification posted above is removed
                // again.
                notificationManager.cancel(R.string.notification_id);
            }
        }
        catch (IOException e)
        {
            Logger.releaseLog(Logger.ERROR,TAG,e.getLocalizedMessage());
            // Any IOException from either path ends the whole request here, and no activity is
            // launched; files already copied in a batch stay in the folder.
            notificationManager.cancel(R.string.notification_id);
        }
    }

    private void SendFileToDesktop(Uri uri)throws java.io.IOException{
        Uri destUri = SendToDesktop(uri);
        // The name is read from the destination URI, so the activity receives the name of the
        // copy, which may differ from the source name after a clash.
        SendRequest(new String[]{Util.getInstance(getApplicationContext()).getFileNameFromUri(destUri)});
    }

    private Uri SendToDesktop(Uri uri) throws java.io.IOException{
        // Setup data stream, (FileNameFromUri)
        Util instance = Util.getInstance(getApplicationContext());
        String inputfileName = instance.getFileNameFromUri(uri);
        Logger.qaLog(Logger.DEBUG,TAG,"File Input = " + inputfileName);

        // Setup destination path base on filename
        File outputDir = new File("/mnt/" + Util.sharedFolderName(getApplicationContext()) + "/BstSharedFolder/");
        // fileInFolder throws IOException when the source name would resolve outside outputDir.
        File outputfile = fileInFolder(outputDir, inputfileName);

        if (outputfile.exists())
        {
            // On a clash the name is swapped for the one from Util.getNextAvailableFileName and
            // validated again through fileInFolder.
            inputfileName = instance.getNextAvailableFileName(inputfileName);
            Logger.qaLog(Logger.INFO,TAG,"file already exists : " + inputfileName);
            outputfile = fileInFolder(outputDir, inputfileName);
        }
        else
        {
            Logger.qaLog(Logger.WARNING,TAG,"file does not exist: " + inputfileName);
        }

        //copy and then send to windows
        byte buf[] = new byte[32 * 1024];

        long transmitted;
        transmitted = 0;
        // Both streams are closed when a read or write throws too.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outputfile)))
        {
            int len;

            // read returns -1 at end of stream, which ends the loop; transmitted only feeds the
            // log line below.
            while( (len = in.read(buf)) > 0 )
            {
                out.write(buf, 0, len);
                transmitted += len;
            }
        }
        Logger.qaLog(Logger.DEBUG,TAG,"File Output new Size = " + outputfile.getAbsolutePath() + " " + outputfile.length() +
                    ", count = " + transmitted);
        // Parsing a plain path yields a URI with no scheme, holding just the file path.
        return Uri.parse(outputfile.toString());
    }

    /**
     * Resolves fileName inside folder and rejects names such as "../x" whose canonical path leaves
     * it. The separator is appended so that a sibling like ".../BstSharedFolder2/a" does not pass
     * the prefix test for ".../BstSharedFolder".
     */
    private static File fileInFolder(File folder, String fileName) throws IOException {
        File file = new File(folder, fileName);
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    private void SendMultipleFilesToDesktop(Intent intent) throws java.io.IOException{
        ArrayList<Uri> fileUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String[] fileName = new String[fileUri.size()];

        int index = 0;
        for (Uri uri : fileUri)
        {
            Uri destUri = SendToDesktop(uri);
            // Names are stored in the same order as the incoming URI list.
            fileName[index++] = Util.getInstance(getApplicationContext()).getFileNameFromUri(destUri);
        }
        SendRequest(fileName);
    }

    private void SendRequest(String[] fileName)
    {
        Intent nextIntent = new Intent(getApplicationContext(), SendToWindowsActivity.class);
        // The extra is always a String[], even when only one file was copied.
        nextIntent.putExtra(Constants.ARG_FILE_PATH, fileName);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(nextIntent);
    }

}
