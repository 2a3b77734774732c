package com.mirino.filemanager.async;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.mirino.filemanager.R;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;
import com.mirino.utils.Rooted;

import java.io.File;

/**
 * Copies each given file into a folder on the Windows side and asks an outside service to export
 * that folder. The paths in params are replaced in place by the names written there.
 */
public class SendToWindows extends AsyncTask<String, Integer, String> {

    private final static String TAG = "com.mirino.filemanager." + SendToWindows.class.getSimpleName();
    private final Context mContext;
    private IntentService mCallingService;
    private String mExportFolder;
    private NotificationManager mNotificationManager;

    public SendToWindows(Context context, String exportFolder) {
        mContext = context;
		mExportFolder = exportFolder;
    }

    @Override
    protected void onPreExecute() {
        if (null == mContext) {
            super.onPreExecute();
            return;
        }
        super.onPreExecute();
    }

    /** The system calls this to perform work in a worker thread and
      * delivers it the parameters given to AsyncTask.execute() */
    @Override
	protected String doInBackground(String... params) {
		// This default is what is returned when no exception is thrown. An exception replaces it
		// with the unable_copy text.
		String response = mContext.getResources().getString(R.string.unable_to_get_status);
        try {
            Logger.releaseLog(Logger.INFO, TAG, "SendToWindows doInBackground");
            File winPathdir = new File("/mnt/" + Util.sharedFolderName(mContext) + "/BstSharedFolder/" + mExportFolder);
            winPathdir = new File("/mnt/" + Util.sharedFolderName(mContext) + "/BstSharedFolder/");

            for (int i = 0; i < params.length; i++) {
                params[i] = getWindowsSideTempPath(params[i], mExportFolder, winPathdir);
            }

            Intent intent = new Intent();
            // Starts a service by explicit component, with action "exportFiles" and the export
            // folder name as the "folder" extra.
            intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
            intent.setAction("exportFiles");
            intent.putExtra("folder",mExportFolder);
            mContext.startService(intent);
        }catch (Exception e){
            Logger.releaseLog(Logger.ERROR, TAG, "" + e.getMessage());
			response = mContext.getResources().getString(R.string.unable_copy);
        }
		if (null != mNotificationManager) {
			mNotificationManager.cancel(R.string.notification_id);
			Logger.qaLog(Logger.INFO, TAG, "Stopping Service");
			mCallingService.stopSelf();
			Logger.qaLog(Logger.INFO, TAG, "Still Running");
		}
		return response;
	}

    // This is called when doInBackground() is finished
    @Override
    protected void onPostExecute(String result) {
        Logger.qaLog(Logger.VERBOSE, TAG, "post response = " + result);

        //for finishing Send to windows activity from this point
        Intent intent = new Intent("finishSendToWindowsActivity");
        // Sent whatever the result was, so the Send to windows screen is closed on both success
        // and failure.
        mContext.sendBroadcast(intent);
    }

    /**
     * filePath is relative to the shared folder. For "photo.jpg" it tries "photo1.jpg",
     * "photo2.jpg" and so on up to "photo65535.jpg"; a name without an extension gets the number at
     * its end, so "notes" gives "notes1". It returns null only when every one of them exists.
     */
    private String getNextAvailableFileName(String filePath) {
        int dot = filePath.lastIndexOf('.');
        if (dot <= filePath.lastIndexOf('/')) {
            dot = filePath.length();
        }
        for (int i = 1; i < 65536; i++) {
            String windowsPath =  "/mnt/" + Util.sharedFolderName(mContext) + "/BstSharedFolder/" + filePath.substring(0, dot) + i + filePath.substring(dot);
            File file = new File(windowsPath);
            if (!file.exists())
                return filePath.substring(0, dot) + i + filePath.substring(dot);
        }
        return null;
    }

    // Wraps a value in single quotes for the shell, escaping any quotes inside it
    private static String shellQuote(String value) {
        // For it's this gives 'it'\''s': close the quote, add an escaped quote, then reopen it.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns only the name of the copy, which may carry a number when the plain name was taken.
     */
    private String getWindowsSideTempPath(String filePath, String folderName, File winPathDir){
        // Only the name part is cleaned. Each of \ / : * ? " < > | becomes '_', so "a:b?.txt" is
        // written as "a_b_.txt".
        File newFile = new File("/mnt/" + Util.sharedFolderName(mContext) + "/BstSharedFolder/" + "/" + folderName + "/" + new File(filePath).getName().replaceAll("[\\\\/:*?\"<>|]", "_"));
        if (newFile.exists()) {
            // The next free name is looked for in the export folder, under the cleaned name.
            String nextFilePath = getNextAvailableFileName(folderName + "/" + newFile.getName());
            Logger.releaseLog(Logger.WARNING, TAG, "file already exists : " + nextFilePath);
            newFile = new File("/mnt/" + Util.sharedFolderName(mContext) + "/BstSharedFolder/" + "/" + folderName + "/" + new File(nextFilePath).getName().replaceAll("[\\\\/:*?\"<>|]", "_"));
        } else {
            Logger.qaLog(Logger.INFO, TAG, "file does not exists : " + filePath);

        }

        // Relative source paths are resolved against the shared folder root.
        if (!filePath.startsWith("/")) {
            filePath = new File(winPathDir.getAbsolutePath(), filePath).getAbsolutePath();
        }
        Logger.releaseLog(Logger.WARNING, TAG, "filename: " + filePath + ", newFile: " + newFile);

        // The order matters. The target is created first, then filled by cp, then opened up with
        // chmod and chown. Every path is shell-quoted so spaces and quotes in names survive.
        String[] commands = new String[]{"touch " + shellQuote(newFile.getAbsolutePath()), "cp " + shellQuote(filePath) + " " + shellQuote(newFile.getAbsolutePath()), "chmod 777 " + shellQuote(newFile.getAbsolutePath()), "chown system:system " + shellQuote(newFile.getAbsolutePath())};
        String response = Rooted.exec(commands);
        Logger.releaseLog(Logger.INFO, TAG, "response: " + response);


        return newFile.getName();
    }
}
