/*
 * Checks runtime permissions against the application context, reporting whether any of the given
 * permissions is currently denied.
 */
package com.talmelia.hospital.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private final Context appContext;

    public PermissionChecker(Context context) {
        // Keeping the application context means the checker does not hold on to a shorter-lived
        // Activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Stops at the first denied permission, and no arguments gives false.
     */
    public boolean anyDenied(String... permissions) {
        for (String permission : permissions) {
            if (isDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDenied(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_DENIED;
    }


}
