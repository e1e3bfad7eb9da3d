package app.plugin;

import android.content.Context;
import android.content.ContextWrapper;

public interface PluginHost {

    /*
     * Callback associated to a request to give the
     * result of operation.
     */
    interface ResultCallback {
        /**
         * Indicates if the request has been granted or denied.
         *
         * @param allGranted  true if all permissions have been accepted.
         * @param anyRequested true if at least one is requested.
         */
        void onPermissionResult(boolean allGranted, boolean anyRequested);
    }

    void requestPermissions(ResultCallback callback, String[] permissions);

    /**
     * Used as the context for FileProvider lookups, package manager queries and startActivity.
     */
    ContextWrapper getContextWrapper();

    Context getContext();

    /**
     * Callers handle a null result by starting activities with FLAG_ACTIVITY_NEW_TASK.
     */
    androidx.appcompat.app.AppCompatActivity getActivity();

}
