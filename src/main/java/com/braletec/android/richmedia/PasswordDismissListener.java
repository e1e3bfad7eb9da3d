/*
 * Runs on any dismissal of the password dialog and passes the task's enteredText, which is null
 * unless confirmed, and its passwordId to the engine through the host's handle.
 */
package com.braletec.android.richmedia;

import android.content.DialogInterface;

import com.braletec.android.rmenginesdk.RMEInterface;

// Handle dialog dismissal and notify engine
class PasswordDismissListener
    implements DialogInterface.OnDismissListener {
    PasswordDismissListener(PasswordDialogTask p_task) {
        task = p_task;
    }

    public void onDismiss(DialogInterface dialog) {
        RMEInterface.setUserPassword(task.host.engineHandle, task.enteredText, task.passwordId);
    }

    private final PasswordDialogTask task;
}
