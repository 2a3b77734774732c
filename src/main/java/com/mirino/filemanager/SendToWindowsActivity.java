package com.mirino.filemanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.mirino.filemanager.utils.Constants;

/**
 * Stores the file paths passed in "file_path" and asks BstCommandProcessorService
 * to export them, waiting until the service broadcasts that it is done.
 */
public class SendToWindowsActivity extends Activity {

    private String[] mFilePaths;
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle saveInstance) {

        // Window features must be requested before setContentView below, or the platform throws.
        // This is why it comes before super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(saveInstance);

        setContentView(R.layout.activity_send_to_windows);

        // Registered here, as onDestroy unregisters it even when onCreate finishes, and before the
        // service starts, so a quick "finishSendToWindowsActivity" broadcast is not missed.
        registerReceiver(mMessageReceiver, new IntentFilter("finishSendToWindowsActivity"));

        if (getIntent() == null) {
            finish();
        }

        // The paths come as a String array extra. A null or empty array ends the activity.
        mFilePaths = getIntent().getStringArrayExtra(Constants.ARG_FILE_PATH);
        if (mFilePaths == null || mFilePaths.length == 0) {
            finish();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The export starts once; a later resume finds its wait message still showing.
        if (mAlertDialog != null) {
            return;
        }

        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setMessage(getResources().getString(R.string.please_wait));
        // Not cancelable, so the wait message stays until the finish broadcast arrives.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();

        SharedPreferences.Editor sharedPrefsEditor =
                getSharedPreferences("ExportFilesList", Context.MODE_MULTI_PROCESS).edit();

        // Paths are joined one per line, e.g. ["a/x.jpg", "b/y.png"] becomes "a/x.jpg\nb/y.png".
        sharedPrefsEditor.putString(
                "export_files_list",
                TextUtils.join("\n", mFilePaths));
        // commit writes synchronously, so the list is stored before the service is started below.
        sharedPrefsEditor.commit();

        Intent startExportFileManager = new Intent();
        startExportFileManager.setComponent(new ComponentName("com.mirino.BstCommandProcessor",
                "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
        startExportFileManager.setAction("startExportFiles");
        this.startService(startExportFileManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Any matching broadcast ends the wait: the dialog is dismissed and the activity finishes.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            finish();
        }
    };
}
