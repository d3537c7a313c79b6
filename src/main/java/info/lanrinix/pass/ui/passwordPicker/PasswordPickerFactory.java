/*
 * Chooses which password prompt to build. Both GetPasswordPicker overloads return a
 * FingerprintPicker only when the fingerprint setting is on and the device runs Android M or
 * later; otherwise they return a plain PasswordPicker. The overloads differ only in the alert
 * prompt generator they pass on. GetPasswordEditor always returns a ChangePasswordPicker and
 * ignores the fingerprint setting.
 */
package info.lanrinix.pass.ui.passwordPicker;

import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.view.View;

import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.alertPrompt.AlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.ServiceAlertPromptGenerator;

public class PasswordPickerFactory {
    public static FileInterfaceFactory.PasswordGetter GetPasswordPicker(Context context) {
        AlertPromptGenerator alertPromptGeneratorFactory = new AlertPromptGenerator();
        // Both conditions are required, so an enabled setting on a device below M falls back to
        // the text prompt.
        if (SettingsManager.IsFingerprintEnabled(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return new FingerprintPicker(context, alertPromptGeneratorFactory);
        return new PasswordPicker(context, alertPromptGeneratorFactory);
    }

    public static FileInterfaceFactory.PasswordGetter GetPasswordPicker(Service service, View view) {
        // The Service overload builds its prompts with a ServiceAlertPromptGenerator tied to the
        // given view.
        AlertPromptGenerator alertPromptGeneratorFactory = new ServiceAlertPromptGenerator(view);
        if (SettingsManager.IsFingerprintEnabled(service) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return new FingerprintPicker(service, alertPromptGeneratorFactory);
        return new PasswordPicker(service, alertPromptGeneratorFactory);
    }

    public static FileInterfaceFactory.ChangePasswordGetter GetPasswordEditor(Context context) {
        return new PasswordPicker.ChangePasswordPicker(context, new AlertPromptGenerator());
    }
}
