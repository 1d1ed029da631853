/*
 * Shared storage locations and a helper that creates directories.
 */
package ota.internal;

import android.os.Environment;

import java.io.File;

public abstract class StorageUtils {
    public static final String otaFileName = "usb_ota.txt";
    /**
     * Computed once when the class loads, from the external storage root plus a trailing slash.
     */
    public static final String storageDir = Environment.getExternalStorageDirectory() + "/";

    public static void ensureDir(String dirPath) {
        File directory = new File(dirPath);
        if (!directory.exists()) {
            // A failed mkdirs is not reported; the lock only serializes directory creation across
            // callers.
            synchronized (StorageUtils.class) {
                directory.mkdirs();
            }
        }
    }
}
