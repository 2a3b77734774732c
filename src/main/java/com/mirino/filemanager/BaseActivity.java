/*
 * Gates startup on the two external storage permissions and then hands over to a subclass's
 * init(). Subclasses call checkForPermissions(), which gets the denied permissions from
 * getDeniedPermissionsList() and either calls init() at once or asks the system for them. The
 * system's answer arrives in onRequestPermissionsResult(), which calls init() when every entry was
 * granted. Otherwise it uses showRationaleDialog() to ask again for the first denied one, and
 * declining that dialog finishes the activity.
 */
package com.mirino.filemanager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Log tag used by every log call in this class.
     */
    private final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtains the analytics instance for this context when the activity is created; the
        // returned reference is not kept.
        FirebaseAnalytics.getInstance(this);
    }

    /**
     * Returns the storage permissions not yet granted, write before read, so the list holds zero
     * to two entries. If any of them should show a rationale, a dialog with requestPermission
     * false is shown for the first such permission only, so its OK button just dismisses it. The
     * same list is returned on all three paths, which differ only in their log text.
     */
    protected List<String> getDeniedPermissionsList() {
        List<String> deniedPermissions = new ArrayList<>();
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.releaseLog(Logger.INFO, TAG, "hasWriteExternalStoragePermission : " + hasWriteExternalStoragePermission);
        if (PackageManager.PERMISSION_GRANTED != hasWriteExternalStoragePermission) {
            deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        Logger.releaseLog(Logger.INFO, TAG, "hasReadExternalStoragePermission : " + hasReadExternalStoragePermission);
        if (PackageManager.PERMISSION_GRANTED != hasReadExternalStoragePermission) {
            deniedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (deniedPermissions.size() > 0) {
            Logger.releaseLog(Logger.INFO, TAG, "deniedPermissions.size() > 0 : ");
            for (String permission : deniedPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    final String[] permissions = {permission};
                    showRationaleDialog(permissions, Constants.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION, "Permission Denied", "Permission is required for showing media", false);
                    for (int i = 0; i < deniedPermissions.size(); i++) {
                        Logger.releaseLog(Logger.INFO, TAG, "deniedPermissions1  : " + deniedPermissions.get(i));
                    }
                    Logger.releaseLog(Logger.INFO, TAG, "deniedPermissions1 return  : ");
                    return deniedPermissions;
                }
            }
            for (int i = 0; i < deniedPermissions.size(); i++) {
                Logger.releaseLog(Logger.INFO, TAG, "deniedPermissions2  : " + deniedPermissions.get(i));
            }
            Logger.releaseLog(Logger.INFO, TAG, "deniedPermissions2 return  : ");
            return deniedPermissions;
        }
        for (int i = 0; i < deniedPermissions.size(); i++) {
            Logger.releaseLog(Logger.INFO, TAG, "deniedPermissions3  : " + deniedPermissions.get(i));
        }
        Logger.releaseLog(Logger.INFO, TAG, "deniedPermissions3 return  : ");
        return deniedPermissions;
    }

    /**
     * Shows a two-button dialog. OK dismisses it and, when requestPermission is true, asks again
     * for the given permissions under requestCode, so the answer returns to
     * onRequestPermissionsResult. Cancel finishes the activity.
     */
    protected void showRationaleDialog(final String[] permissions, final int requestCode, String title, String description, final boolean requestPermission) {
        Logger.releaseLog(Logger.INFO, TAG, "showRationaleDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(description).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (requestPermission) {
                    ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.finish();
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.releaseLog(Logger.INFO, TAG, "onRequestPermissionsResult");
        if (requestCode == Constants.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION) {
            Logger.releaseLog(Logger.INFO, TAG, "requestCode");
            int grantedPermissionsCount = 0;
            for (int i = 0; i < permissions.length; i++) {
                Logger.releaseLog(Logger.INFO, TAG, "permissions : " + permissions[i]);
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    final String[] permission = {permissions[i]};
                    showRationaleDialog(permission, Constants.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION, "Permission Denied", "Permission is required for showing media", true);
                    return;
                }
                Logger.releaseLog(Logger.INFO, TAG, "grantedPermissionsCount : " + grantedPermissionsCount);
                grantedPermissionsCount++;
            }
            // The loop only reaches here when every entry was granted, so the count equals the
            // length; an empty permissions array also gets here with 0 == 0 and calls init().
            if (grantedPermissionsCount == permissions.length) {
                Logger.releaseLog(Logger.INFO, TAG, "if(grantedPermissionsCount == permissions.length){ : init");
                init();
                return;
            }
            return;
        }
        Logger.releaseLog(Logger.INFO, TAG, "super.onRequestPermissionsResult(requestCode, permissions, grantResults);");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starting point for subclasses: init() runs right away when nothing is denied; otherwise the
     * denied list is requested, and init() waits for onRequestPermissionsResult.
     */
    protected void checkForPermissions() {
        Logger.releaseLog(Logger.INFO, TAG, "checkForPermissions");
        List<String> deniedPermissions = getDeniedPermissionsList();
        for (int i = 0; i < deniedPermissions.size(); i++) {
            Logger.releaseLog(Logger.INFO, TAG, "checkForPermissions deniedPermissions  : " + deniedPermissions.get(i));
        }
        if (deniedPermissions.size() == 0) {
            Logger.releaseLog(Logger.INFO, TAG, "checkForPermissions if(deniedPermissions.size() == 0) {");
            init();
            return;
        }
        Logger.releaseLog(Logger.INFO, TAG, "ActivityCompat.requestPermissions(this, deniedPermissions");
        ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[0]), Constants.REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION);
    }

    /**
     * Called when the storage permissions are held, from checkForPermissions or
     * onRequestPermissionsResult.
     */
    protected abstract void init();
}
