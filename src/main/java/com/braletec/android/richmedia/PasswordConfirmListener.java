/*
 * Confirm-button handler that copies the input field's text into the task's enteredText before the
 * dialog closes, so the dismiss listener can hand it to the engine.
 */
package com.braletec.android.richmedia;

import android.content.DialogInterface;
import android.widget.EditText;

class PasswordConfirmListener
    implements DialogInterface.OnClickListener {
    PasswordConfirmListener(PasswordDialogTask p_task, EditText p_input) {
        task = p_task;
        input = p_input;
    }

    public void onClick(DialogInterface dialog, int button) {
        task.enteredText = input.getText().toString();
    }

    private final EditText input;
    private final PasswordDialogTask task;
}
