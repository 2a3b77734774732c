/*
 * Imports a folder dropped into the shared mount into DCIM/SharedFolder on external storage.
 * onReceive reads the folder name from the intent's JSON extra, refuses any name that
 * isWithinFolder places outside the shared folder, posts a notification with id 0 and hands the
 * copying to a new thread. That thread checks storage state and free space, copies the folder's
 * top-level entries one by one, reports a status code and the copied paths through Util, then
 * cancels notification 0, broadcasts the file-imported action and records the import time.
 */
package com.mirino.filemanager.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.mirino.filemanager.R;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDroppedReceiver extends BroadcastReceiver {
    private static final String TAG = "com.mirino.filemanager." + FileDroppedReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String folderName = null;
        final NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The extra named data must hold a JSON array whose first element is an object with a
        // foldername string, for example [{"foldername":"Photos"}].
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().getString("data") != null) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(intent.getExtras().getString("data"));
                // An empty array or a missing key throws JSONException here, which is caught and
                // leaves folderName null, so the receiver returns below.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                folderName = jsonObject.getString("foldername");
                Log.d(TAG, "folderName:- " + folderName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (folderName == null) {
                Logger.releaseLog(Logger.DEBUG, TAG, "returning as folder name is null");
                return;
            }

            final String shared = "/mnt/" + Util.sharedFolderName(context) + "/BstSharedFolder/";
            // A name such as ../other resolves outside the shared folder and is refused; an empty
            // name resolves to the shared folder itself and passes.
            if (!isWithinFolder(new File(shared), new File(shared + folderName))) {
                Logger.releaseLog(Logger.WARNING, TAG, "returning as folder is outside the shared folder");
                return;
            }

            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setContentTitle(context.getResources()
                            .getString( R.string.import_file_dialog_message) )
                    .setSmallIcon(R.drawable.ic_logo);

            notificationBuilder
                    .setAutoCancel(true);
            // Id 0 is the same id the copy thread cancels once it finishes, so this notification
            // stays up for the whole import.
            mNotifyManager.notify(0, notificationBuilder.build());

            // Copying a folder of large files outlasts a receiver's time limit on the main
            // thread, so the import runs on a thread of its own.
            final String droppedFolder = folderName;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts true and turns false only when the source folder can't be listed or a
                    // single copy fails.
                    boolean imageCopiedFlag = true;
                    String dest = Environment.getExternalStorageDirectory()
                            + "/DCIM/SharedFolder/";

                    String state = Environment.getExternalStorageState();
                    Logger.releaseLog(Logger.DEBUG, TAG, "External storage status: " + state);

                    // When storage is not mounted nothing is copied. The import update,
                    // broadcast and last import time below still run, as they do when storage
                    // runs short.
                    if (state.equals(Environment.MEDIA_MOUNTED)
                            || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        long freeSize = 0; // Free Size of SD
                        File path = Environment.getExternalStorageDirectory();
                        StatFs stat = new StatFs(path.getPath());
                        long blockSize = 0;
                        long availableBlocks = 0;

                        blockSize = stat.getBlockSizeLong();
                        availableBlocks = stat.getAvailableBlocksLong();

                        // Free bytes are available blocks times block size, read once before the
                        // loop and then lowered locally per copied file rather than read again.
                        freeSize = availableBlocks * blockSize;
                        Logger.releaseLog(Logger.DEBUG, TAG,
                                "sdcard free space" + freeSize);
                        File destDir = new File(dest);
                        if (!destDir.exists()) {
                            // DCIM itself may be missing too.
                            destDir.mkdirs();
                        }
                        File directory;
                        directory = new File(shared + droppedFolder);
                        Logger.qaLog(Logger.DEBUG, TAG, "directory :- " + directory.getAbsolutePath());
                        // list() gives bare names of files and subfolders alike, with no recursion
                        // into subfolders.
                        String[] children = directory.list();
                        ArrayList<String> fileList = new ArrayList<>();
                        // A folder that is missing or can't be read copies nothing and counts as
                        // a failed copy.
                        if (children == null) {
                            children = new String[0];
                            imageCopiedFlag = false;
                        }
                        // Kept apart from imageCopiedFlag so a shortfall reports FAILURE even when
                        // every earlier copy succeeded.
                        boolean enoughSpace = true;

                        for (String child : children) {
                            File source = new File(shared + droppedFolder + "/" + child);
                            long fileLength = source.length();
                            Logger.qaLog(Logger.DEBUG, TAG, "lenghtOfDir" + fileLength);

                            File destination = new File(destDir + "/" + child);
                            // freeSize goes down by each file copied. Each file must leave at least
                            // 250 MiB (262,144,000 bytes). On a shortfall the copying stops and the
                            // import fails; the files copied so far are still announced below.
                            if ((freeSize - source.length()) < (250 * 1024 * 1024)) {
                                Logger.releaseLog(Logger.WARNING, TAG,
                                        "size free is less than 250MB" + freeSize);
                                enoughSpace = false;
                                break;
                            }
                            // A failed copy is only recorded. The loop keeps going, and the final
                            // status becomes EAGAIN instead of success.
                            boolean copied = Util.copyFile(source, destination);

                            // Only successful copies reduce freeSize and enter fileList, so a
                            // failed copy neither uses up the budget nor gets announced.
                            if (!copied) {
                                imageCopiedFlag = false;
                            } else {
                                fileList.add(destination.getAbsolutePath());
                                freeSize -= source.length();
                            }

                        }

                        Util.sendMediaAddedBroadcastToSystem(context,
                                fileList.toArray(new String[fileList.size()]));
                        // A shortfall wins first, then full success; any other case, including an
                        // unreadable folder, reports EAGAIN. An empty but readable folder copies
                        // nothing and still reports SUCCESS.
                        if (!enoughSpace) {
                            Util.importFilesCompleted(context, droppedFolder, Constants.HCALL_DRAG_DROP_FAILURE);
                        } else if (imageCopiedFlag) {
                            Util.importFilesCompleted(context, droppedFolder, Constants.HCALL_DRAG_DROP_SUCCESS);

                        } else {
                            Util.importFilesCompleted(context, droppedFolder, Constants.HCALL_DRAG_DROP_EAGAIN);
                        }


                    }
                    Util.getInstance(context).updateImport();
                    mNotifyManager.cancel(0);
                    Intent importableFileIntent = new Intent(Constants.INTENT_ACTION_FILE_IMPORTED);
                    context.sendBroadcast(importableFileIntent);
                    SharedPref.getInstance(context).putLastImportTime();
                }
            }).start();
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. Appending
     * File.separator keeps a sibling such as BstSharedFolder2 from matching the prefix
     * BstSharedFolder, and the base itself counts as inside.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath)
                    || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // If either path can't be resolved the target is treated as outside, so the receiver
            // returns without importing.
            return false;
        }
    }
}
