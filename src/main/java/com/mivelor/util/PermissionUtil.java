package com.mivelor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.mivelor.cam.dialog.NeedPermissionDialog;

public class PermissionUtil {

    public static final int REQUEST_STORAGE = 16899;
    public static final int REQUEST_CAMERA = 16900;
    public static final int REQUEST_AUDIO = 16901;

    /**
     * Asks for one permission, under its own request code, as the activity reads one result per
     * request: the first one not yet granted, or the first one when all are (the activity then
     * hears at once that it is granted). The next one is asked on the next call.
     */
    public static void requestPermission(String[] permissions, Activity activity) {
        String permission = permissions[0];
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                permission = p;
                break;
            }
        }
        int requestCode = Manifest.permission.CAMERA.equals(permission) ? REQUEST_CAMERA
                : Manifest.permission.RECORD_AUDIO.equals(permission) ? REQUEST_AUDIO : REQUEST_STORAGE;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Explains why the permission is needed; retry asks again, or, without permissions (the
     * system no longer asks), opens the app's settings page.
     */
    public static void showPermissionDialog(final FragmentActivity activity, NeedPermissionDialog.Permission permission,
                                            final String[] permissions) {
        NeedPermissionDialog dialog = NeedPermissionDialog.newInstance(permission);
        dialog.setListener(new NeedPermissionDialog.NeedPermissionListener() {
            @Override
            public void tryAgain() {
                if (permissions != null) {
                    requestPermission(permissions, activity);
                } else {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "");
    }
}
