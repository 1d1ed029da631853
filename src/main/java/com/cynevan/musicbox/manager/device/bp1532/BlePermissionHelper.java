/*
 * Picks and checks the runtime permissions that Bluetooth LE work needs, switching on Android 12
 * (API S). From S on, scanning needs BLUETOOTH_SCAN and connecting needs BLUETOOTH_CONNECT, while
 * older releases gate both on ACCESS_FINE_LOCATION. requiredPermissions gives the list to request,
 * and each has* check funnels into isGranted.
 */
package com.cynevan.musicbox.manager.device.bp1532;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class BlePermissionHelper {

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private BlePermissionHelper() {
    }

    public static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasScanPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasConnectPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True only when both checks pass; before API S both checks test the same location permission.
     */
    public static boolean hasPermissions(Context context) {
        return hasScanPermissions(context) && hasConnectPermissions(context);
    }

    private static boolean isGranted(Context context, String permission) {
        // A null context yields false rather than an exception.
        return context != null
            && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
