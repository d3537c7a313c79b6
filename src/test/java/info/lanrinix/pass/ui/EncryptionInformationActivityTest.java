/*
 * Robolectric tests for the screen that shows a password file's name and encryption method, opened
 * by an intent carrying the file's absolute path. One test moves a file from no encryption to
 * password encryption and back, checking the file on disk and the texts on screen after each step.
 * The way back first asks for the file's password. Another checks that moving a file to the trash
 * needs confirmation and then closes the screen.
 */
package info.lanrinix.pass.ui;

import static info.lanrinix.pass.UiHelper.Click;
import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.PassDir;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.Texts;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Type;
import static info.lanrinix.pass.UiHelper.Write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import info.lanrinix.pass.settings.SettingsManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptionInformationActivityTest {
    /**
     * Passes the file as an absolute path under FILE_PATH and runs the activity through setup, so
     * its views are laid out before any click.
     */
    static EncryptionInformationActivity Open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EncryptionInformationActivity.class)
                .putExtra(EncryptionInformationActivity.FILE_PATH, file.getAbsolutePath());
        return Robolectric.buildActivity(EncryptionInformationActivity.class, intent).setup().get();
    }

    /**
     * Opens the method dialog by its button label, ticks the option whose text is the method name,
     * then confirms with the positive button.
     */
    static void ChangeTo(View screen, String method) {
        Click(screen, "Change encryption method");
        AlertDialog dialog = Dialog();
        Click(dialog.getWindow().getDecorView(), method);
        Press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void ChangeMethodMigratesTheFile() throws Exception {
        // The stored password "pw" lets the file be encrypted when the method changes to Password,
        // and is typed again below to decrypt it.
        SettingsManager.SetPassword(RuntimeEnvironment.getApplication(), "pw");
        File raw = Write("mail.raw", "secret");
        EncryptionInformationActivity activity = Open(raw);
        View screen = activity.getWindow().getDecorView();
        assertTrue(Texts(screen).containsAll(List.of("mail.raw", "None")));

        // Changing to Password writes mail.pwd in the store and removes mail.raw; the new file
        // must not hold the plain text.
        ChangeTo(screen, "Password");
        File pwd = new File(PassDir(), "mail.pwd");
        assertFalse(raw.exists());
        assertFalse(Read(pwd).contains("secret"));
        // The screen refreshes in place to show the new name and method.
        assertTrue(Texts(screen).containsAll(List.of("mail.pwd", "Password")));

        // Going back to None needs the plain text, so a password prompt titled with the file name
        // appears before anything is written.
        ChangeTo(screen, "None");
        AlertDialog prompt = Dialog();
        assertEquals("Enter password for mail.pwd", Title(prompt));
        Press(Type(prompt, "pw"), AlertDialog.BUTTON_POSITIVE);
        // The typed password restores the original text as mail.raw and removes mail.pwd.
        assertEquals("secret", Read(raw));
        assertFalse(pwd.exists());
        assertTrue(Texts(screen).contains("mail.raw"));
    }

    @Test
    public void TrashClosesTheScreen() throws Exception {
        File raw = Write("mail.raw", "secret");
        EncryptionInformationActivity activity = Open(raw);
        Click(activity.getWindow().getDecorView(), "Move to trash");
        // Declining the confirmation leaves the activity open and, by the next assertion, the file
        // untouched.
        Press(Dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        Click(activity.getWindow().getDecorView(), "Move to trash");
        Press(Dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming renames the file by appending ".trash", keeping its content, and closes the
        // screen.
        assertEquals("secret", Read(new File(PassDir(), "mail.raw.trash")));
        assertTrue(activity.isFinishing());
    }
}
