/*
 * Routes file-sharing intents by the action of the launching intent in onCreate. Send actions are
 * forwarded with all their extras to a send service in this package, and the activity finishes.
 * Pick, get-content and view actions ask a command processor service to import files and then wait
 * for a broadcast. A main or missing action shows a help dialog. The receiver, created in an
 * instance initializer and registered in onCreate, turns the imported paths into the activity
 * result through processResult() and finishes.
 */
package com.mirino.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import java.io.File;

public class BlueStacksFileSharerActivity extends Activity {
    Intent mReceivedIntent;
    String mSharedFolder;
    BroadcastReceiver mFilesPickedFromWindowReceiver;
    /**
     * True for a main or missing action; onBackPressed then leaves the result unset.
     */
    boolean mDirectLaunch = false;
    boolean mAllowMultiple = false;
    String mType = "*/*";
    private final String TAG = "BlueStacksFileSharerActivity";
    public static ProgressDialog mProgressDialog;

    private void showToast() {
        Toast.makeText(this, getResources().getString(R.string.success_text).
                concat("\n" + getResources().getString(R.string.success_text_1)), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a cancelable progress dialog; cancelling goes through onBackPressed, so a caller
     * expecting a result gets RESULT_CANCELED.
     */
    public void ShowProgressBar() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getResources().getString(R.string.notification_title));
        mProgressDialog.setMessage(getResources().getString(R.string.copying));

        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onBackPressed();
            }
        });
        mProgressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so a caller that
        // started it for a result sees RESULT_CANCELED.
        if (!mDirectLaunch)
            setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Help dialog for a direct launch; touching outside it does not dismiss it.
     */
    private void ShowHelpDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.help_text).setMessage(R.string.helper_dialog_text);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK starts the import and finishes at once, so this instance does not wait for
                // the import broadcast.
                Constants.IS_PICK_FROM_WINDOWS = true;
                startImportFiles(BlueStacksFileSharerActivity.this);
                BlueStacksFileSharerActivity.this.finish();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onBackPressed();
            }
        });
        Dialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so these calls run ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        Logger.qaLog(Logger.DEBUG, TAG, "Launched");
        mReceivedIntent = getIntent();
        mSharedFolder = "/mnt/" + Util.sharedFolderName(getApplicationContext()) + "/BstSharedFolder/";
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(mReceivedIntent.getAction())) {
                // A true return extra is reset to false on the received intent and the send is
                // skipped; an absent or false extra forwards the extras to the send service.
                if (!mReceivedIntent.getBooleanExtra("return", false)) {
                    Intent i = new Intent(getResources().getString(R.string.copy_multiple_files));
                    i.setComponent(new ComponentName("com.mirino.filemanager", "com.mirino.filemanager.service.BlueStacksSendToWindowsService"));
                    i.putExtras(mReceivedIntent);
                    startService(i);
                } else {
                    mReceivedIntent.putExtra("return", false);
                }
                finish();
            } else if (Intent.ACTION_SEND.equals(mReceivedIntent.getAction())) {
                Intent i = new Intent(getResources().getString(R.string.copy_single_file));
                i.setComponent(new ComponentName("com.mirino.filemanager", "com.mirino.filemanager.service.BlueStacksSendToWindowsService"));
                i.putExtras(mReceivedIntent);
                startService(i);
                finish();
            } else if (Intent.ACTION_PICK.equals(mReceivedIntent.getAction()) || Intent.ACTION_GET_CONTENT.equals(mReceivedIntent.getAction())
                    || Intent.ACTION_VIEW.equals(mReceivedIntent.getAction())) {
                // These must be set before startImportFiles, which copies mType and mAllowMultiple
                // into the service intent.
                Constants.IS_PICK_FROM_WINDOWS = true;
                mType = mReceivedIntent.getType();
                mAllowMultiple = mReceivedIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                startImportFiles(BlueStacksFileSharerActivity.this);
            } else if (mReceivedIntent == null || mReceivedIntent.getAction() == null
                    || Intent.ACTION_MAIN.equals(mReceivedIntent.getAction())) {
                mDirectLaunch = true;
                ShowHelpDialog();
            } else {
                finish();
            }
        } catch (Exception ex) {
            Logger.releaseLog(Logger.ERROR, TAG, "Error occured, Err: " + ex.getLocalizedMessage());
        }
        // Registration runs on every branch, even after finish(), because finish() only schedules
        // destruction; onDestroy unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.INTENT_ACTION_FILE_IMPORTED);
        // Only senders holding the app's signature permission (the app itself) may return files.
        registerReceiver(mFilesPickedFromWindowReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
        Logger.qaLog(Logger.DEBUG, TAG, "finished");
    }

    /**
     * Starts a service in another package with action startImportFiles, carrying the MIME type and
     * the allow-multiple flag; the imported paths come back as the broadcast registered in
     * onCreate.
     */
    private void startImportFiles(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor" +
                ".BstCommandProcessorService"));
        intent.setType(mType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mAllowMultiple);
        intent.setAction("startImportFiles");
        context.startService(intent);
    }

    /**
     * Turns the filescopied path array into the activity result. A null or empty array gives
     * RESULT_CANCELED with an empty intent. Three paths with mAllowMultiple true become ClipData
     * of three URIs; with it false, only the first path is returned as the data URI.
     */
    private void processResult(Intent data) {
        Intent i = new Intent();
        String[] files = data.getStringArrayExtra("filescopied");
        if (files == null || files.length == 0) {
            setResult(Activity.RESULT_CANCELED, i);
            return;
        }
        Uri uri = Util.getUriCompat(this, new File(files[0]));
        if (files.length > 1 && mAllowMultiple) {
            ClipData clipData = new ClipData(null, new String[]{"*/*"}, new ClipData.Item(uri));
            for (int ii = 1; ii < files.length; ii++) {
                Uri filesUri = Util.getUriCompat(this, files[ii]);
                clipData.addItem(new ClipData.Item(filesUri));
            }
            i.setClipData(clipData);
        } else {
            i.setData(uri);
        }
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(Activity.RESULT_OK, i);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mFilesPickedFromWindowReceiver);
        super.onDestroy();
    }

    {
        // Created in an instance initializer so the field is non-null when onCreate registers it;
        // finish() after processResult delivers the result just set.
        mFilesPickedFromWindowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processResult(intent);
                finish();
            }
        };
    }
}
