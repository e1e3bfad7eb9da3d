package app.permission;

/**
 * The callback may run before the call returns, or later once the system answers.
 */
public interface PermissionRequester {
    /**
     * @param permission one
     */
    void requestPermission(PermissionResultCallback callback, String permission);

    /**
     * @param permissions several
     */
    void requestPermissions(PermissionResultCallback callback, String[] permissions);
}
