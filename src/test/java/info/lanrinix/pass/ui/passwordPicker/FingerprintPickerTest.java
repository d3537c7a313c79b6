/*
 * Robolectric test for unlocking a password file with the fingerprint sensor after its password
 * has been typed once. The file is encrypted with a stored password, the sensor is given one
 * enrolled fingerprint, and the editor is opened three times. The first open asks for the password
 * and keeps it in the fingerprint file. The second is unlocked by a scan. After the file is
 * re-encrypted with a new password, a successful scan gives a wrong password, deletes the kept one
 * and falls back to typing.
 */
package info.lanrinix.pass.ui.passwordPicker;

import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Editor;
import static info.lanrinix.pass.UiHelper.Encrypt;
import static info.lanrinix.pass.UiHelper.Find;
import static info.lanrinix.pass.UiHelper.Idle;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.alertPrompt.views.FingerprintView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerprintPickerTest {
    /**
     * Shared by all steps: the settings and the sensor are looked up through it.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by EncryptWith; each later Open works on it.
     */
    File file;

    /**
     * The password is stored before encrypting, so the file opens with this password; calling it
     * again replaces both.
     */
    void EncryptWith(String password, String text) throws Throwable {
        SettingsManager.SetPassword(context, password);
        file = Encrypt("bank.pwd", text);
    }

    /**
     * Opens the editor on the current file and returns its password field, which is empty until
     * the file is unlocked.
     */
    EditText Open() {
        return Editor(file, true).findViewById(R.id.password_edit);
    }

    @Test
    public void TypedOnceThenOpenedByFingerprint() throws Throwable {
        SettingsManager.SetFingerprintEnabled(context, true);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        // One enrolled fingerprint is needed for the scan prompt to appear.
        sensor.setDefaultFingerprints(1);
        File kept = new File(PathUtils.GetFingerprintFile(context));
        EncryptWith("old", "hidden");

        EditText field = Open();
        // Nothing is kept yet, so the typed prompt shows; once it succeeds, reading the
        // fingerprint file gives the typed password back.
        Press(Type(Dialog(), "old"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("hidden", field.getText().toString());
        assertEquals("old", Read(kept));

        field = Open();
        AlertDialog scan = Dialog();
        // The scan dialog holds a FingerprintView whose first ImageView shows the sensor state.
        ImageView icon = Find(Find(scan, FingerprintView.class), ImageView.class).get(0);
        sensor.authenticationFails();
        // A failed scan swaps the icon's background to the failure drawable and leaves the dialog
        // open.
        assertEquals(R.drawable.ic_fingerprint_fail, shadowOf(icon.getBackground()).getCreatedFromResId());
        sensor.authenticationSucceeds();
        // Lets the success callback finish before checking that the field is filled and the dialog
        // closed.
        Idle();
        assertEquals("hidden", field.getText().toString());
        assertFalse(scan.isShowing());

        EncryptWith("new", "hidden again");
        field = Open();
        // The kept password "old" no longer decrypts the file, so the scan ends in "Wrong
        // password" and the fingerprint file is deleted.
        sensor.authenticationSucceeds();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(kept.exists());
        AlertDialog typed = Dialog();
        assertEquals("Enter password for bank.pwd", Title(typed));
        Press(Type(typed, "new"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("hidden again", field.getText().toString());
        // Typing the new password fills the field and keeps it for the next scan.
        assertEquals("new", Read(kept));
    }
}
