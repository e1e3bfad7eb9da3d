/*
 * Cancel-button handler for the password dialog; it stores nothing, so the dismiss listener later
 * reports the task's text as still null.
 */
package com.braletec.android.richmedia;

import android.content.DialogInterface;

// Handle dialog cancel action
class PasswordCancelListener
    implements DialogInterface.OnClickListener {
    PasswordCancelListener(PasswordDialogTask p_task) {
        task = p_task;
    }

    public void onClick(DialogInterface dialog, int button) {
    }

    private final PasswordDialogTask task;
}
