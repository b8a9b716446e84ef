/*
 * Holds permission names and request codes, and checks whether a runtime permission is granted.
 */
package com.zalrolix.util2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static final String RECORD_AUDIO_PERMISSION = Manifest.permission.RECORD_AUDIO;
    public static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String FINE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * The four request codes are distinct values.
     */
    public static final int REQUEST_CODE_WRITE_STORAGE = 4000;
    public static final int REQUEST_CODE_RECORD_AUDIO = 5000;
    public static final int REQUEST_CODE_6000 = 6000;
    public static final int REQUEST_CODE_READ_STORAGE = 7000;

    public static boolean hasPermission(Context context, String permission) {
        // Before Android 6.0 (API 23) permissions are granted at install, so the check returns
        // true at once; from 6.0 on it reports the current grant state.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
