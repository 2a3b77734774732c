/*
 * Imports a folder dropped from the host's shared folder by copying its contents into
 * DCIM/SharedFolder through a root shell cp, and then reports the outcome. It shares the static
 * progress dialog created by ReceiveResponseWindowsAsyncTask. onPreExecute shows that dialog's
 * neutral button and rewires it to dismiss the dialog and cancel this task, and onPostExecute
 * dismisses the dialog. doInBackground lists the source, runs the copy, turns the shell's exit
 * status into a response code, and broadcasts the new media and the list of copied paths.
 * onPostExecute then passes that code to Util.importFilesCompleted and refreshes the imported
 * view.
 */
package com.mirino.filemanager.async;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;
import com.mirino.utils.Rooted;
import com.google.common.base.Strings;

import org.json.JSONObject;

import java.io.File;

public class GetFilesFromWindowsAsyncTask extends AsyncTask<String, Long, String> {

    private final String TAG = "com.mirino.filemanager" + GetFilesFromWindowsAsyncTask.class.getSimpleName();

    private final String mFilesFromGetWindows;
    private final Context mContext;
    /**
     * Starts as HCALL_DRAG_DROP_SUCCESS. doInBackground lowers it to EAGAIN or FAILURE, and
     * onPostExecute reads it.
     */
    int response;
    /**
     * Holds the source folder's entry names, read before the copy. It is null when the source is
     * not a listable directory, and onPostExecute treats null the same as an empty folder.
     */
    String[] files;
    private String currentFileName = null;

    public GetFilesFromWindowsAsyncTask(Context context,
                                        String filesFromGetWindows) {
        mContext = context;
        mFilesFromGetWindows = filesFromGetWindows;
        response = Constants.HCALL_DRAG_DROP_SUCCESS;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // getButton returns null until the dialog has been created. Setting a View listener
        // replaces the button's built-in handler, which would otherwise dismiss the dialog, so the
        // listener below dismisses it explicitly before cancelling.
        if (ReceiveResponseWindowsAsyncTask.pDialog != null
                && ReceiveResponseWindowsAsyncTask.pDialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
            ReceiveResponseWindowsAsyncTask.pDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
            ReceiveResponseWindowsAsyncTask.pDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.qaLog(Logger.DEBUG, TAG, "setButton later");
                    if (ReceiveResponseWindowsAsyncTask.pDialog != null) {
                        ReceiveResponseWindowsAsyncTask.pDialog.dismiss();
                    }
                    // After cancel, AsyncTask skips onPostExecute, so no completion is reported
                    // and the success toast does not appear.
                    cancel(true);
                }
            });
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // An empty folder name does no work, and onPostExecute then only dismisses the dialog.
        if (mFilesFromGetWindows.equals("")) {
            return mFilesFromGetWindows;
        }
        String sharedFolder = "/mnt/" + Util.sharedFolderName(mContext) + "/BstSharedFolder/";
        String outputFolder = Environment.getExternalStorageDirectory() + "/DCIM/SharedFolder/";

        final String externalStorageState = Environment.getExternalStorageState();
        Logger.releaseLog(Logger.DEBUG, TAG, "External storage status: " + externalStorageState);
        // Both the writable and the read-only mounted states go ahead with the copy.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED) || externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            File dir = new File(outputFolder);
            if (!dir.exists()) {
                // DCIM itself may be missing too.
                dir.mkdirs();
            }
            File file = new File(sharedFolder + mFilesFromGetWindows);
            Logger.qaLog(Logger.DEBUG, TAG, "directory :- " + file.getAbsolutePath());
            files = file.list();
            // single quotes inside the paths are escaped for the shell
            String copyCommand = "cp -r '" + file.getAbsolutePath().replace("'", "'\\''") + "/.' '"
                    + dir.getAbsolutePath().replace("'", "'\\''") + "/'";
            // The trailing "/." copies the folder's contents into dir rather than nesting the
            // folder itself. A path such as /a/it's becomes '/a/it'\''s': the quote is closed, an
            // escaped quote is written, and the quote is reopened.
            String result = Rooted.exec(new String[]{copyCommand});
            Logger.releaseLog(Logger.INFO, TAG, "res: " + result);
            // The shell exits with cp's status. A failed copy, or no shell at all, is reported as
            // HCALL_DRAG_DROP_EAGAIN, as a failed copy of a dropped folder is.
            try {
                if (new JSONObject(result).getInt("exit_value") != 0) {
                    response = Constants.HCALL_DRAG_DROP_EAGAIN;
                }
            } catch (Exception e) {
                response = Constants.HCALL_DRAG_DROP_EAGAIN;
            }

            // The media scan broadcast is sent even when the copy failed.
            Util.sendMediaAddedBroadcastToSystem(mContext, dir.getAbsolutePath());
            // The paths of the copies in DCIM/SharedFolder, which a picker hands back to its caller;
            // none when the copy failed
            String[] copied = new String[files == null || response != Constants.HCALL_DRAG_DROP_SUCCESS ? 0 : files.length];
            // After a successful copy of {"a.jpg", "b.png"}, this yields dir/a.jpg and dir/b.png.
            // On EAGAIN the array is empty, but the broadcast is still sent.
            for (int i = 0; i < copied.length; i++) copied[i] = new File(dir, files[i]).getAbsolutePath();
            sendBroadCastImported(copied);
        } else {
            // Unmounted storage is reported as a failed import.
            response = Constants.HCALL_DRAG_DROP_FAILURE;
        }
        // Returns the folder name, which onPostExecute checks for being non-empty and not "false".
        return mFilesFromGetWindows;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger.qaLog(Logger.INFO, TAG, "onPostExecute" + result);
        if (ReceiveResponseWindowsAsyncTask.pDialog != null) {
            ReceiveResponseWindowsAsyncTask.pDialog.dismiss();
        }
        if (mFilesFromGetWindows.equals("")) {
            return;
        }
        if (!Strings.isNullOrEmpty(result) && !result.equals("false")) {
            if (files != null && files.length != 0) {
                Logger.qaLog(Logger.DEBUG, TAG, "files list:-" + files.length);
                Logger.releaseLog(Logger.DEBUG, TAG, "response :" + response);
                // EAGAIN marks a failed copy, FAILURE unmounted storage.
                if (response == Constants.HCALL_DRAG_DROP_EAGAIN) {
                    // A failed copy still refreshes the imported view, just as a successful one
                    // does, and differs only in the code it reports.
                    updateImported();
                    Util.importFilesCompleted(mContext, mFilesFromGetWindows, Constants.HCALL_DRAG_DROP_EAGAIN);
                } else if (response == Constants.HCALL_DRAG_DROP_SUCCESS) {
                    updateImported();
                    Util.importFilesCompleted(mContext, mFilesFromGetWindows, Constants.HCALL_DRAG_DROP_SUCCESS);
                } else {
                    // Reached only when storage was not mounted, which is the one case that sets
                    // FAILURE.
                    Util.importFilesCompleted(mContext, mFilesFromGetWindows, Constants.HCALL_DRAG_DROP_FAILURE);
                }
            } else {
                // An empty or unreadable source still reports completion as success and skips the
                // toast.
                Util.importFilesCompleted(mContext, mFilesFromGetWindows, Constants.HCALL_DRAG_DROP_SUCCESS);
                return;
            }
        }
        // The success toast shows once per pick-from-windows flow, and only for a copy that
        // succeeded, because the flag is cleared right after.
        if (Constants.IS_PICK_FROM_WINDOWS) {
            // The message joins two string resources on separate lines.
            String successText = mContext.getResources().getString(R.string.success_text) + "\n" + mContext.getResources().getString(R.string.success_text_1);
            if (response == Constants.HCALL_DRAG_DROP_SUCCESS) {
                Toast.makeText(mContext, successText, Toast.LENGTH_LONG).show();
            }
            Constants.IS_PICK_FROM_WINDOWS = false;
        }

    }


    @SuppressWarnings("unused")
    private void showImportedSection(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.ARG_OPTION, Constants.OPTION_IMPORTED_FILES);
        context.startActivity(intent);
    }

    private void sendBroadCastImported(String[] filesCopied) {
        Intent intent = new Intent(Constants.INTENT_ACTION_FILE_IMPORTED);
        // Receivers read the copied absolute paths as a String array under "filescopied".
        intent.putExtra("filescopied", filesCopied);
        mContext.sendBroadcast(intent);
    }

    /**
     * Updates the stored import state through Util. It refreshes the current fragment only while a
     * MainActivity instance exists.
     */
    private void updateImported() {
        Util util = Util.getInstance(mContext);
        util.updateImport();
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().refreshCurrentFragment();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Only the first progress value is used, narrowed to an int to fit the dialog's 0–100
        // range.
        if (ReceiveResponseWindowsAsyncTask.pDialog != null && values != null && values.length > 0) {
            ReceiveResponseWindowsAsyncTask.pDialog.setProgress(values[0].intValue());
        }
        if (currentFileName != null) {
            if (currentFileName.length() > 25) {
                // Long names are cut to their first 25 characters before being put into the
                // importing message.
                currentFileName = currentFileName.substring(0, 25);
            }
            if (ReceiveResponseWindowsAsyncTask.pDialog != null) {
                ReceiveResponseWindowsAsyncTask.pDialog.setMessage(
                        String.format(mContext.getString(R.string.importing_file), currentFileName));
            }
        }
    }


}
