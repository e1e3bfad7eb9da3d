/*
 * Builds and shows, on the UI thread, the engine's text-entry dialog: an optional message, one
 * masked input field and an optional footer stacked vertically, with confirm and cancel buttons.
 * run() first dismisses any dialog the host is showing and then stores the new one in
 * host.currentDialog. The confirm listener copies the typed text into enteredText. On any
 * dismissal, the dismiss listener sends enteredText with passwordId to the engine, so a cancelled
 * dialog reports null.
 */
package com.braletec.android.richmedia;

import android.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// All-in-one password dialog handler
class PasswordDialogTask
    implements Runnable {
    /**
     * The numeric argument is stored as isPassword; true selects the number keypad in run(), false
     * a masked text field.
     */
    PasswordDialogTask(RmeEngineHost h,
                       String ttl,
                       String msg,
                       boolean numeric,
                       String helper,
                       String yesBtn,
                       String noBtn,
                       long id) {
        host = h;
        title = ttl;
        message = msg;
        isPassword = numeric;
        footer = helper;
        positiveLabel = yesBtn;
        negativeLabel = noBtn;
        passwordId = id;
        enteredText = null;
    }

    public void run() {
        // Clean up any open dialog
        if (host.currentDialog != null && host.currentDialog.isShowing()) {
            host.currentDialog.dismiss();
            host.currentDialog = null;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(host.activity);

        if (title != null && title.length() > 0) {
            dlg.setTitle(title);
        }
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same params object is shared by all three views, giving each a 10 dp side and bottom
        // margin and a 5 dp top margin.
        params.setMargins(host.dpToPx(10), host.dpToPx(5), host.dpToPx(10),
                host.dpToPx(10));
        LinearLayout container = new LinearLayout(host.activity);
        container.setOrientation(LinearLayout.VERTICAL);

        if (message != null && message.length() > 0) {
            TextView info = new TextView(host.activity);
            info.setTextAppearance(host.activity, android.R.style.TextAppearance_Theme_Dialog);
            info.setText(message);
            info.setLayoutParams(params);
            container.addView(info);
        }
        final EditText input = new EditText(host.activity);

        // Numeric entry: the phone keypad is requested as the raw input type, while the password
        // transformation masks the digits.
        if (isPassword) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setRawInputType(InputType.TYPE_CLASS_PHONE);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Keeps the keyboard from opening its full-screen extract editor, so the dialog stays
        // visible.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setLayoutParams(params);
        container.addView(input);

        if (footer != null && footer.length() > 0) {
            TextView foot = new TextView(host.activity);
            foot.setTextAppearance(host.activity, android.R.style.TextAppearance_Theme_Dialog);
            foot.setText(footer);
            foot.setLayoutParams(params);
            container.addView(foot);
        }
        dlg.setView(container);

        // A null label falls back to "OK" or "CANCEL"; an empty string is kept as given.
        dlg.setPositiveButton(positiveLabel == null ? "OK" : positiveLabel, new PasswordConfirmListener(this,
                input));
        dlg.setNegativeButton(negativeLabel == null ? "CANCEL" : negativeLabel,
                new PasswordCancelListener(this));
        host.currentDialog = dlg.create();
        // Touches outside do not close the dialog, but the back key still can, which reaches the
        // dismiss listener with no text.
        host.currentDialog.setCanceledOnTouchOutside(false);

        host.currentDialog.setOnDismissListener(new PasswordDismissListener(this));
        input.requestFocus();
        // Asks for the soft keyboard to be shown together with the dialog, with focus on the input
        // field.
        host.currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        host.currentDialog.show();
    }

    private final boolean isPassword;
    private final String title;
    private final String message;
    private final String footer;
    private final String positiveLabel;
    private final String negativeLabel;
    final long passwordId;
    final RmeEngineHost host;
    /**
     * Set only by the confirm listener; stays null on cancel or back.
     */
    String enteredText;
}
