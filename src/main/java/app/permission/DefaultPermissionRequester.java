/*
 * Checks runtime permissions and asks the system for those not yet granted. It answers each caller
 * through a PermissionResultCallback whose two flags mean "all granted" and "a request was
 * possible". A request that is already fully granted, names a permission absent from the manifest,
 * or runs below API 23 is answered at once. Otherwise the caller is queued in pendingCallbacks and
 * one system dialog is raised. The activity's result must be forwarded to
 * onRequestPermissionsResult, which records the grants, empties all shared state and answers every
 * queued caller from that single result.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.braletec.android.richmedia.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultPermissionRequester implements PermissionRequester {

    /**
     * Callers waiting on the system dialog, each with the ungranted permissions it asked for; a
     * callback queued twice keeps only its latest list.
     */
    private final Map<PermissionResultCallback, List<String>> pendingCallbacks = new HashMap<>();
    private final Set<String> grantedPermissions = new HashSet<>();
    /**
     * True from the moment a system request is started until its result arrives; while set, new
     * callers are only queued.
     */
    private boolean requestPending = false;
    private int pendingCount = 0;

    private static Activity currentActivity() {
        return AppConfig.app.currentActivity;
    }

    /**
     * Returns the subset of permissions not currently granted, in input order. From API 23 it uses
     * checkSelfPermission, below that the package manager's check for this package.
     */
    private String[] filterUngranted(String[] permissions) {
        List<String> ungranted = new ArrayList<>(permissions.length);
        Activity activity = currentActivity();
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
            for (String perm : permissions) {
                if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    ungranted.add(perm);
                }
            }
        } else {
            PackageManager pm = activity.getPackageManager();
            for (String perm : permissions) {
                if (pm.checkPermission(perm, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    ungranted.add(perm);
                }
            }
        }
        return ungranted.toArray(new String[ungranted.size()]);
    }

    // Returns the permissions that are not declared in the manifest
    private String[] filterUnrequested(String[] permissions) {
        List<String> unrequested = new ArrayList<>(permissions.length);
        Activity activity = currentActivity();
        try {
            String[] requestedPermissions = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // A manifest that declares no permissions gives null.
            List<String> requestedList = requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(requestedPermissions);
            for (String perm : permissions) {
                if (!requestedList.contains(perm)) {
                    unrequested.add(perm);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, no permission is reported as undeclared.
            e.printStackTrace();
        }
        return unrequested.toArray(new String[unrequested.size()]);
    }

    @Override
    public void requestPermission(PermissionResultCallback callback, String permission) {
        requestPermissions(callback, new String[]{permission});
    }

    @Override
    public void requestPermissions(PermissionResultCallback callback, String[] permissions) {
        String[] ungranted = filterUngranted(permissions);
        if (ungranted.length == 0) {
            callback.onPermissionResult(true, true);
            return;
        }
        // Every requested permission is checked here, not only the ungranted ones, so one
        // undeclared permission fails the whole call with (false, false).
        String[] unrequested = filterUnrequested(permissions);
        if (unrequested.length != 0) {
            callback.onPermissionResult(false, false);
            return;
        }
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
            List<String> list = Arrays.asList(ungranted);
            pendingCallbacks.put(callback, list);
            ++pendingCount;
            // A second caller arriving while a dialog is open joins the queue and is answered by
            // the first dialog's result.
            if (!requestPending) {
                requestPending = true;
                Activity activity = currentActivity();
                // request code of the permission request
                activity.requestPermissions(ungranted, 784220047);
            }
        } else {
            // Below API 23 permissions are fixed at install time, so an ungranted one cannot be
            // asked for.
            callback.onPermissionResult(false, false);
        }
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // grantResults is read at the same index as permissions, so both arrays are expected to be
        // the same length.
        for (int i = 0, n = permissions.length; i < n; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            boolean granted = grantResult == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                grantedPermissions.add(permission);
            } else {
                grantedPermissions.remove(permission);
            }
        }
        --pendingCount;
        // Everything is reset before the callbacks run, so a callback's own request starts a new
        // system request.
        Map<PermissionResultCallback, List<String>> answered = new HashMap<>(pendingCallbacks);
        Set<String> grantedNow = new HashSet<>(grantedPermissions);
        requestPending = false;
        pendingCount = 0;
        grantedPermissions.clear();
        pendingCallbacks.clear();
        for (Map.Entry<PermissionResultCallback, List<String>> entry : answered.entrySet()) {
            List<String> permissionsList = entry.getValue();
            PermissionResultCallback callback = entry.getKey();
            boolean granted = true;
            // Only grants from this one result count.
            for (String permission : permissionsList) {
                // Example: a caller waiting on CAMERA and RECORD_AUDIO, with only CAMERA granted
                // in the result, gets (false, true).
                granted &= grantedNow.contains(permission);
                if (!granted) {
                    break;
                }
            }
            callback.onPermissionResult(granted, true);
        }
    }

}
