// Stand-in for the XXPermissions library (com.hjq.permissions): the invisible fragment that asks the system and hands the result on.
package com.hjq.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for all the given permissions in one requestPermissions call, then removes
 * itself and reports grants and denials to the callback; XXPermissions opens settings screens for
 * special permissions such as overlay or all-files access, but this stub sends those through the
 * same call.
 */
public final class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 0x51;

    private List<String> permissions;
    private OnPermissionCallback callback;

    static void request(FragmentActivity activity, List<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "permissions@" + System.identityHashCode(fragment))
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            // Recreated by the system after the request that made it is gone.
            removeSelf();
            return;
        }
        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        if (requestCode != REQUEST_CODE || callback == null) return;
        OnPermissionCallback target = callback;
        callback = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            int index = indexOf(names, permission);
            boolean ok = index >= 0 && index < results.length
                    && results[index] == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(permission);
        }
        boolean never = false;
        for (String permission : denied) {
            never |= !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission);
        }
        removeSelf();
        if (denied.isEmpty()) {
            target.onGranted(granted, true);
            return;
        }
        if (!granted.isEmpty()) {
            target.onGranted(granted, false);
        }
        target.onDenied(denied, never);
    }

    private static int indexOf(String[] names, String permission) {
        if (names == null) return -1;
        for (int i = 0; i < names.length; i++) {
            if (permission.equals(names[i])) return i;
        }
        return -1;
    }

    private void removeSelf() {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
