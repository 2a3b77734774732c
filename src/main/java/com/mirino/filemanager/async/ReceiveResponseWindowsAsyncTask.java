/*
 * Asks an external command-processor service to start importing files, and shows a wait dialog
 * that cannot be cancelled while the request is sent. onPreExecute shows the wait dialog and
 * prepares a horizontal progress dialog. doInBackground starts the service with an explicit
 * component and the action "startImportFiles", then returns "true". onPostExecute replaces the
 * wait dialog with the progress dialog and hides its neutral button. The progress dialog is kept
 * in a static field so that GetFilesFromWindowsAsyncTask can later show that button, update the
 * dialog and dismiss it.
 */
package com.mirino.filemanager.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.mirino.filemanager.R;
import com.mirino.filemanager.interfaces.OnReceiverFromWindowsListener;
import com.mirino.filemanager.utils.Logger;
import com.google.common.base.Strings;

public class ReceiveResponseWindowsAsyncTask extends AsyncTask<String, Long, String> {
    /**
     * Shared across tasks and replaced on each onPreExecute, so other classes always reach the
     * dialog of the most recent import.
     */
    public static ProgressDialog pDialog = null;
    private final String TAG = "com.mirino.filemanager" + ReceiveResponseWindowsAsyncTask.class.getSimpleName();
    private final Intent mIntent;
    private final Context mContext;
    private String filesNo;
    private AlertDialog mDialog;

    private String mimeType;

    public ReceiveResponseWindowsAsyncTask(Context context, Intent intent,
                                           OnReceiverFromWindowsListener listener) {
        mContext = context;
        mIntent = intent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.setMessage(mContext.getString(R.string.windows_response_wait_message));
        mDialog.setCancelable(false);
        mDialog.show();
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.background_title));
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The empty handler means a click only dismisses the dialog, which AlertDialog does after
        // running a button's listener. Nothing here stops the import.
        pDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.background_text), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // A placeholder handler. GetFilesFromWindowsAsyncTask replaces it with a View listener
        // that dismisses the dialog and cancels its copy.
        pDialog.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getString(R.string.cancel_import), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.qaLog(Logger.DEBUG, TAG, "setButton earlier");
                    }
                });
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger.qaLog(Logger.DEBUG, TAG, "result:" + result);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // doInBackground always returns "true", so this branch is always taken. The dialog is
        // shown first because getButton returns null until the dialog has been created.
        if (!Strings.isNullOrEmpty(result) && result.equals("true")) {
            pDialog.show();
            if (pDialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
                pDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        ComponentName comp = new ComponentName(
                "com.mirino.BstCommandProcessor",
                "com.mirino.BstCommandProcessor.BstCommandProcessorService");
        // The caller's intent, with its extras, is sent to the named service in the package
        // com.mirino.BstCommandProcessor.
        mIntent.setComponent(comp);
        mIntent.setAction("startImportFiles");
        mContext.startService(mIntent);
        Logger.qaLog(Logger.DEBUG, TAG, "result in do in background:- " + "true");
        return "true";
    }
}
