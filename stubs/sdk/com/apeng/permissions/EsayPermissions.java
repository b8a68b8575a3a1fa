/*
 * Stand-in for the permission request library (not served by any registry here). It asks for the
 * permissions through the activity, then reports the granted and the refused ones from the
 * activity's real permission state: granted ones to hasPermission (isAll when none is refused),
 * refused ones to noPermission.
 */
package com.apeng.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class EsayPermissions {

    private static final int REQUEST_CODE = 1024;

    private final Activity activity;
    private List<String> permissions = new ArrayList<>();

    private EsayPermissions(Activity activity) {
        this.activity = activity;
    }

    public static EsayPermissions with(Activity activity) {
        return new EsayPermissions(activity);
    }

    public EsayPermissions permission(List<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(OnPermission callback) {
        activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        // Read right after the request without waiting for onRequestPermissionsResult; Android
        // answers a request asynchronously, so only permissions already held are reported as
        // granted.
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (!granted.isEmpty()) {
            callback.hasPermission(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.noPermission(denied, false);
        }
    }
}
