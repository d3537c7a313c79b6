/*
 * Shows a password dialog and hands the result to a caller's listener. GetPassword builds the
 * dialog from the alert prompt generator with a PasswordTextEdit field: OK passes the typed text
 * to the listener, Cancel passes null, and a false return calls WrongPassword. SetFile sets the
 * name that GetTitle puts in the title, so it must be called before GetPassword.
 * ChangePasswordPicker walks the steps old, new and retype by routing the new and retype dialogs
 * to its own listeners. Only a retyped password that matches reaches the caller.
 */
package info.lanrinix.pass.ui.passwordPicker;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.FileInterfaceFactory.ChangePasswordGetter;
import info.lanrinix.pass.io.FileInterfaceFactory.ChangePasswordGetter.eStep;
import info.lanrinix.pass.io.FileInterfaceFactory.OnPasswordEnteredListener;
import info.lanrinix.pass.io.FileInterfaceFactory.PasswordGetter;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.ui.alertPrompt.AlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.views.PasswordTextEdit;

import java.io.File;

class PasswordPicker implements PasswordGetter {
    protected final Context fContext;
    protected final AlertPromptGenerator fAlertFactory;

    protected String fName = null;

    public static class ChangePasswordPicker extends PasswordPicker implements ChangePasswordGetter {
        /**
         * Starts at the old-password step and selects both the title and which listener
         * GetPassword uses; the caller advances it with SetStep.
         */
        protected eStep fCurrentStep = eStep.eOldPassword;

        public ChangePasswordPicker(Context context, AlertPromptGenerator alertPromptGeneratorFactory) {
            super(context, alertPromptGeneratorFactory);
        }

        @Override
        public String GetTitle() {
            Resources res = fContext.getResources();
            switch (fCurrentStep) {
                case eOldPassword: return res.getString(R.string.enter_old_password);
                case eNewPassword: return res.getString(R.string.type_new_password);
                case eRetypePassword: return res.getString(R.string.retype_new_password);
            }
            // Fallback title for any step not matched above.
            return res.getString(R.string.enter_password);
        }


        @Override
        public PasswordPicker GetPassword(OnPasswordEnteredListener listener) {
            // Stored before dispatch so the internal listeners can forward the final result,
            // errors and cancels to the caller, and pass it back when they re-prompt.
            fListener = listener;
            switch (fCurrentStep) {
                case eOldPassword: super.GetPassword(listener); break;
                case eNewPassword: super.GetPassword(fOnFirstPassEntered); break;
                case eRetypePassword: super.GetPassword(fOnRetypePassEntered); break;
                // Any other step opens no dialog, and the listener is never called.
                default: break;
            }
            return this;
        }

        /**
         * Left empty so a false return from the internal listeners, which already re-prompt or
         * show a mismatch toast, adds no wrong-password toast; at the old-password step a false
         * return from the caller also shows nothing.
         */
        @Override
        public void WrongPassword() {
            // do nothing
        }

        @Override
        public ChangePasswordGetter SetStep(eStep step) {

            fCurrentStep = step;
            return this;
        }

        /**
         * Holds the first new-password entry until the retype step compares against it.
         */
        private String fFirstPassword = "";

        private OnPasswordEnteredListener fListener;
        private final OnPasswordEnteredListener fOnFirstPassEntered = new OnPasswordEnteredListener() {
            @Override
            public boolean OnResponse(String str) {
                // Cancelling the new-password dialog ends the sequence by reporting null to the
                // caller.
                if (str == null) {
                    fListener.OnResponse(null);
                    return false;
                }
                fFirstPassword = str;
                SetStep(eStep.eRetypePassword);
                // Opens the retype dialog from inside this OK callback, still routed through the
                // caller's listener.
                GetPassword(fListener);

                return true;
            }

            @Override
            public void OnError(String errorType, Throwable cause) {
                fListener.OnError(errorType, cause);
            }
        };

        private final OnPasswordEnteredListener fOnRetypePassEntered = new OnPasswordEnteredListener() {
            @Override
            public boolean OnResponse(String str) {
                if (str == null) {
                    // Cancelling the retype returns to the new-password step instead of aborting.
                    SetStep(eStep.eNewPassword);
                    GetPassword(fListener);
                    return false;
                }
                // For example, entering "abc" then "abd" shows the mismatch toast, resets to
                // eNewPassword and asks for the new password again.
                if (!fFirstPassword.equals(str)) {
                    String txt = fContext.getResources().getString(R.string.password_mismatch);
                    Toast.makeText(fContext, txt, Toast.LENGTH_LONG).show();
                    SetStep(eStep.eNewPassword);
                    GetPassword(fListener);
                    return false;
                }
                fListener.OnResponse(str);
                return true;
            }

            @Override
            public void OnError(String errorType, Throwable cause) {
                fListener.OnError(errorType, cause);
            }
        };
    }

    public String GetTitle() {
        Resources res = fContext.getResources();
        if (fName == null)
            return res.getString(R.string.enter_password);
        return String.format(res.getString(R.string.enter_password_for), fName);
    }

    public PasswordPicker(Context context, AlertPromptGenerator alertPromptGeneratorFactory) {
        fContext = context;
        fAlertFactory = alertPromptGeneratorFactory;
    }

    @Override
    public PasswordGetter SetFile(File file) {
        if (file == null)
            fName = null;
        else {
            // Used as a prefix length: with a pass directory of "/data/pass" and a file
            // "/data/pass/mail/site.gpg", the cut leaves "/mail/site.gpg", and the slash check
            // gives "mail/site.gpg"; if the path is no longer than the directory, the full
            // absolute path is kept.
            int baseLength = PathUtils.GetPassDir(fContext).length();
            fName = file.getAbsolutePath();
            if (fName.length() > baseLength) {
                fName = fName.substring(baseLength);
                if (fName.startsWith("/"))
                    fName = fName.substring(1);
            }
        }
        return this;
    }

    @Override
    public PasswordPicker GetPassword(final OnPasswordEnteredListener listener) {
        // The button lambdas call WrongPassword through this reference, so the
        // ChangePasswordPicker override applies.
        final PasswordPicker me = this;
        final PasswordTextEdit view = new PasswordTextEdit(fContext);

        // GetTitle is read when the dialog is built, so the file or step must already be set.
        fAlertFactory.Generate(fContext).setCancelable(true)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (!listener.OnResponse(view.getStr()))
                        me.WrongPassword();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (!listener.OnResponse(null))
                        me.WrongPassword();
                })
                .setTitle(GetTitle())
                .show();
        return this;
    }

    public void WrongPassword() {
        Toast.makeText(fContext, fContext.getResources().
                getString(R.string.wrongPassword), Toast.LENGTH_LONG).show();
    }
}
