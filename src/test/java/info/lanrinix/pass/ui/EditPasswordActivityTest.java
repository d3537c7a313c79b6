/*
 * Robolectric tests for the password editor screen, each driving it through UiHelper calls and
 * asserting on its views, toasts and finishing state. One test opens a plain file, toggles the
 * show-password box, edits the text and saves it back. Another expects a read error to close the
 * screen with a toast. A third checks that the sync menu starts the git pull screen. The last
 * covers a password-encrypted file: the prompt repeats after a wrong password, fills the field
 * after the right one, and closes the screen when cancelled.
 */
package info.lanrinix.pass.ui;

import static info.lanrinix.pass.UiHelper.Click;
import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Editor;
import static info.lanrinix.pass.UiHelper.Encrypt;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Type;
import static info.lanrinix.pass.UiHelper.Write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import info.lanrinix.pass.R;
import info.lanrinix.pass.settings.SettingsManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditPasswordActivityTest {
    /**
     * Compares only the variation bits of the input type, so the text class bits are ignored; a
     * field counts as masked only when its variation is exactly the password variation.
     */
    static boolean Masked(EditText field) {
        return (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    @Test
    public void ViewToggleMaskEditAndSave() throws Exception {
        File file = Write("mail.raw", "secret");
        EditPasswordActivity activity = Editor(file, false);
        EditText field = activity.findViewById(R.id.password_edit);
        CheckBox show = activity.findViewById(R.id.showPasswordCheckbox);
        assertEquals("secret", field.getText().toString());
        // A plain file opens with the box ticked and the text shown, so the first click is
        // expected to mask the field and the second to unmask it again.
        assertTrue(show.isChecked());
        assertFalse(Masked(field));
        show.performClick();
        assertTrue(Masked(field));
        show.performClick();
        assertFalse(Masked(field));

        field.setText("changed");
        // Finds the Save button by its label; saving both writes the edited text back to the same
        // file and finishes the activity.
        Click(activity.getWindow().getDecorView(), "Save");
        assertEquals("changed", Read(file));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ReadErrorClosesWithAToast() {
        // The parent folder does not exist, so the read fails; only the "Error: " prefix is
        // checked because the rest of the message comes from the failure.
        EditPasswordActivity activity = Editor(new File("/missing/mail.raw"), true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void SyncMenuStartsTheSync() {
        Context context = RuntimeEnvironment.getApplication();
        // Version control is switched to Git first; the sync item is expected to open
        // GitPullActivity.
        SettingsManager.SetVCS(context, new SettingsManager.Git());
        EditPasswordActivity activity = Editor(new File(context.getFilesDir(), "mail.raw"), true);
        shadowOf(activity).clickMenuItem(R.id.id_sync);
        assertEquals(GitPullActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void PasswordFileAsksItsPasswordAgainUntilRight() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager.SetPassword(context, "right");
        // The stored password is set before the file is made, so that "right" decrypts it later in
        // this test.
        File file = Encrypt("web/bank.pwd", "hidden");

        EditPasswordActivity activity = Editor(file, false);
        AlertDialog prompt = Dialog();
        // The prompt title names the file by its path relative to the store, with its folder and
        // extension.
        assertEquals("Enter password for web/bank.pwd", Title(prompt));
        // nothing to save over the file until it is read
        assertFalse(activity.findViewById(R.id.saveButton).isEnabled());
        // A wrong password shows "Wrong password" and opens a fresh prompt rather than reusing the
        // first dialog, which the identity check below confirms.
        Press(Type(prompt, "wrong"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        AlertDialog again = Dialog();
        assertTrue(again != prompt);
        Press(Type(again, "right"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("hidden", ((EditText) activity.findViewById(R.id.password_edit)).getText().toString());
        // Save becomes usable only once the decrypted text is in the field.
        assertTrue(activity.findViewById(R.id.saveButton).isEnabled());

        // A second editor on the same file; cancelling its prompt gives an "Invalid password"
        // error and finishes the activity.
        activity = Editor(file, false);
        Press(Dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.showedToast("Error: Invalid password"));
        assertTrue(activity.isFinishing());
    }
}
