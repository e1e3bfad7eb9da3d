package app.permission;

/**
 * Answers a permission request. (false, false) means no system prompt could be shown.
 */
public interface PermissionResultCallback {
    /**
     * Indicates if the request has been granted or denied.
     *
     * @param allRequestedGranted  true if all permissions have been accepted.
     * @param anyRequested      false if the permissions could not be requested.
     */
    void onPermissionResult(boolean allRequestedGranted, boolean anyRequested);
}
