/*
 * Answers a password prompt with a fingerprint instead of typing once a password has been kept.
 * With no kept file, the base class's typed prompt runs with a wrapped listener that writes any
 * accepted password to the file. With the file present, a cancellable dialog shows a fingerprint
 * view while FingerprintManager listens. On success the file is read, deleted, and its password
 * offered to the listener; it is written back only if accepted. GetPassword returns at once and
 * every answer arrives through callbacks.
 */
package info.lanrinix.pass.ui.passwordPicker;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.FileInterfaceFactory.OnPasswordEnteredListener;
import info.lanrinix.pass.io.FileUtils;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.ui.alertPrompt.AlertPrompt;
import info.lanrinix.pass.ui.alertPrompt.AlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.views.FingerprintView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks the password by typing once and keeps the one the listener accepts in the fingerprint
 * file. Later prompts answer with the kept password once a fingerprint is recognised.
 */
@TargetApi(Build.VERSION_CODES.M)
class FingerprintPicker extends PasswordPicker {
    private static final Logger log = Logger.getLogger(FingerprintPicker.class.getName());

    public FingerprintPicker(Context context, AlertPromptGenerator alertPromptGeneratorFactory) {
        super(context, alertPromptGeneratorFactory);
    }

    @Override
    public PasswordPicker GetPassword(final OnPasswordEnteredListener listener) {
        // Whether this file exists is what picks the typed path or the fingerprint path.
        final File kept = new File(PathUtils.GetFingerprintFile(fContext));
        if (!kept.exists()) {
            return super.GetPassword(new OnPasswordEnteredListener() {
                @Override
                public boolean OnResponse(String password) {
                    boolean accepted = listener.OnResponse(password);
                    // A null answer is not kept, and neither is a refused one, so the file only
                    // ever holds an accepted password.
                    if (accepted && password != null) {
                        Keep(kept, password);
                    }
                    return accepted;
                }

                @Override
                public void OnError(String error, Throwable e) {
                    listener.OnError(error, e);
                }
            });
        }

        final FingerprintView view = new FingerprintView(fContext);
        // Shared with the cancel button, so dismissing the dialog also stops the sensor listening.
        final CancellationSignal cancellationSignal = new CancellationSignal();
        // The dialog is shown before authentication starts; authenticate is then called with no
        // crypto object, flags 0 and a null handler, so its callbacks come on the main thread.
        final AlertPrompt prompt = fAlertFactory.Generate(fContext).setCancelable(true)
                .setView(view)
                .setNegativeButton(R.string.cancel, (dialog, v) -> {
                    cancellationSignal.cancel();
                    // A cancel reaches the listener as a null response, and its return value is
                    // ignored.
                    listener.OnResponse(null);
                })
                .setTitle(GetTitle())
                .show();
        ((FingerprintManager) fContext.getSystemService(Context.FINGERPRINT_SERVICE)).authenticate(
                null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The dialog is closed before the password is read, so the refusal path
                        // can show its own prompt.
                        prompt.close();
                        String password;
                        try {
                            password = FileUtils.ReadAllFile(kept);
                        } catch (IOException e) {
                            log.log(Level.WARNING, e.getMessage(), e);
                            // If the file cannot be read, the empty string is what gets offered to
                            // the listener.
                            password = "";
                        }
                        // Dropped before it is tried: a listener that refuses it asks again, and
                        // that ask is typed.
                        kept.delete();
                        if (listener.OnResponse(password)) {
                            Keep(kept, password);
                        } else {
                            // At this point the kept file is already deleted, so the next
                            // GetPassword call takes the typed path.
                            WrongPassword();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // An unrecognised finger only updates the view; the dialog stays open and
                        // the sensor keeps listening.
                        view.onAuthFailed();
                    }
                }, null);
        return this;
    }

    /**
     * A write failure is only logged, and the caller's answer is unchanged; try-with-resources
     * closes the writer either way.
     */
    private static void Keep(File kept, String password) {
        try (FileWriter writer = new FileWriter(kept)) {
            writer.write(password);
        } catch (IOException e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }
}
