package com.mirino.filemanager;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirino.filemanager.utils.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    private final String TAG = "BaseActivity";

    @Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
    }

    protected List<String> getDeniedPermissionsList() {
        List<String> deniedPermissions = new ArrayList<>();
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        Logger.releaseLog(Logger.INFO, "BaseActivity", "hasWriteExternalStoragePermission : " + hasWriteExternalStoragePermission);
        if (0 != hasWriteExternalStoragePermission) {
            deniedPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        Logger.releaseLog(Logger.INFO, "BaseActivity", "hasReadExternalStoragePermission : " + hasReadExternalStoragePermission);
        if (0 != hasReadExternalStoragePermission) {
            deniedPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (deniedPermissions.size() > 0) {
            Logger.releaseLog(Logger.INFO, "BaseActivity", "deniedPermissions.size() > 0 : ");
            for (String permission : deniedPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    final String[] permissions = {permission};
                    showRationaleDialog(permissions, 1052, "Permission Denied", "Permission is required for showing media", false);
                    for (int i = 0; i < deniedPermissions.size(); i++) {
                        Logger.releaseLog(Logger.INFO, "BaseActivity", "deniedPermissions1  : " + deniedPermissions.get(i));
                    }
                    Logger.releaseLog(Logger.INFO, "BaseActivity", "deniedPermissions1 return  : ");
                    return deniedPermissions;
                }
            }
            for (int i2 = 0; i2 < deniedPermissions.size(); i2++) {
                Logger.releaseLog(Logger.INFO, "BaseActivity", "deniedPermissions2  : " + deniedPermissions.get(i2));
            }
            Logger.releaseLog(Logger.INFO, "BaseActivity", "deniedPermissions2 return  : ");
            return deniedPermissions;
        }
        for (int i3 = 0; i3 < deniedPermissions.size(); i3++) {
            Logger.releaseLog(Logger.INFO, "BaseActivity", "deniedPermissions3  : " + deniedPermissions.get(i3));
        }
        Logger.releaseLog(Logger.INFO, "BaseActivity", "deniedPermissions3 return  : ");
        return deniedPermissions;
    }

    protected void showRationaleDialog(final String[] permissions, final int requestCode, String title, String description, final boolean requestPermission) {
        Logger.releaseLog(Logger.INFO, "BaseActivity", "showRationaleDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(description).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (requestPermission) {
                    ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                }
            }
        }).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.finish();
            }
        }).show();
    }

    @Override // android.app.Activity, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.releaseLog(Logger.INFO, "BaseActivity", "onRequestPermissionsResult");
        if (requestCode == 1052) {
            Logger.releaseLog(Logger.INFO, "BaseActivity", "requestCode");
            int grantedPermissionsCount = 0;
            for (int i = 0; i < permissions.length; i++) {
                Logger.releaseLog(Logger.INFO, "BaseActivity", "permissions : " + permissions[i]);
                if (grantResults[i] == -1) {
                    final String[] permission = {permissions[i]};
                    showRationaleDialog(permission, 1052, "Permission Denied", "Permission is required for showing media", true);
                    return;
                }
                Logger.releaseLog(Logger.INFO, "BaseActivity", "grantedPermissionsCount : " + grantedPermissionsCount);
                grantedPermissionsCount++;
            }
            if (grantedPermissionsCount == permissions.length) {
                Logger.releaseLog(Logger.INFO, "BaseActivity", "if(grantedPermissionsCount == permissions.length){ : init");
                init();
                return;
            }
            return;
        }
        Logger.releaseLog(Logger.INFO, "BaseActivity", "super.onRequestPermissionsResult(requestCode, permissions, grantResults);");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void checkForPermissions() {
        Logger.releaseLog(Logger.INFO, "BaseActivity", "checkForPermissions");
        List<String> deniedPermissions = getDeniedPermissionsList();
        for (int i = 0; i < deniedPermissions.size(); i++) {
            Logger.releaseLog(Logger.INFO, "BaseActivity", "checkForPermissions deniedPermissions  : " + deniedPermissions.get(i));
        }
        if (deniedPermissions.size() == 0) {
            Logger.releaseLog(Logger.INFO, "BaseActivity", "checkForPermissions if(deniedPermissions.size() == 0) {");
            init();
            return;
        }
        Logger.releaseLog(Logger.INFO, "BaseActivity", "ActivityCompat.requestPermissions(this, deniedPermissions");
        ActivityCompat.requestPermissions(this, (String[]) deniedPermissions.toArray(new String[0]), 1052);
    }

    protected abstract void init();
}
