/*
 * An OnShowListener receives only the dialog, so the activity, the login dialog's views and the
 * return URL are carried in fields and forwarded together to the static
 * MainActivity.onNativeLoginDialogShown. This class holds no logic of its own. The call runs each
 * time the listener fires, and the same captured values are used every time.
 */
package kr.co.evdelin.portalpush;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * When the dialog is shown, this runs MainActivity.onNativeLoginDialogShown with the
 * values captured at construction.
 */
public final class NativeLoginDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Each field is assigned once in the constructor and read only in onShow.
     */
    public final MainActivity activity;
    public final Button submitButton;
    public final EditText memberIdInput;
    public final EditText passwordInput;
    public final CheckBox keepSignedInInput;
    public final CheckBox saveCredentialsInput;
    public final TextView errorText;
    public final ProgressBar loginProgress;
    /**
     * Passed through unchanged; this class neither reads nor checks it.
     */
    public final String returnUrl;

    /**
     * No argument is checked, so a null is stored as given and reaches the callee.
     */
    public NativeLoginDialogShowListener(MainActivity activity, Button submitButton, EditText memberIdInput, EditText passwordInput, CheckBox keepSignedInInput, CheckBox saveCredentialsInput, TextView errorText, ProgressBar loginProgress, String returnUrl) {
        this.activity = activity;
        this.submitButton = submitButton;
        this.memberIdInput = memberIdInput;
        this.passwordInput = passwordInput;
        this.keepSignedInInput = keepSignedInInput;
        this.saveCredentialsInput = saveCredentialsInput;
        this.errorText = errorText;
        this.loginProgress = loginProgress;
        this.returnUrl = returnUrl;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Arguments go in field order, with the shown dialog last. The callee's
        // parameter order must match.
        MainActivity.onNativeLoginDialogShown(this.activity, this.submitButton, this.memberIdInput, this.passwordInput, this.keepSignedInInput, this.saveCredentialsInput, this.errorText, this.loginProgress, this.returnUrl, dialog);
    }
}
