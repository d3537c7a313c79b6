/*
 * Robolectric tests for the main list screen, run against a store with a plain password, one in a
 * web folder and one in the trash. Each test drives the screen by clicking row actions, menu items
 * and dialog buttons through UiHelper, then checks the listed texts, the files under the store,
 * toasts and the intents the activity started. It covers browsing folders, showing the trash,
 * making folders and passwords, the password generator, copying, trashing, restoring, removing
 * folders and opening the info screen. SetUp creates the files before the activity is built,
 * because the list is filled when the activity starts.
 */
package info.lanrinix.pass.ui;

import static info.lanrinix.pass.UiHelper.Click;
import static info.lanrinix.pass.UiHelper.ClickRowAction;
import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Find;
import static info.lanrinix.pass.UiHelper.Idle;
import static info.lanrinix.pass.UiHelper.PassDir;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.Texts;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Type;
import static info.lanrinix.pass.UiHelper.Write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import info.lanrinix.pass.R;
import info.lanrinix.pass.generator.ui.PasswordGeneratorWizard;
import info.lanrinix.pass.settings.SettingsManager;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept with the activity so tests can drive further lifecycle steps of the same instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Runs before each test: three files are written, then the activity is built and run through
     * setup, and its pending started activity is cleared so later getNextStartedActivity calls see
     * only what the test caused.
     */
    @Before
    public void SetUp() throws Exception {
        Write("mail.raw", "secret");
        Write("web/forum.raw", "forum pass");
        Write("old.raw.trash", "old");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the storage permission request
        shadowOf(activity).clearNextStartedActivities();
    }

    View Screen() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void BrowseEntersFoldersAndBackGoesUp() {
        // Folders come first, shown with a trailing slash and a Remove action; passwords show
        // without extension, with Copy, Info and Trash; the trashed file is hidden.
        assertEquals(List.of("web/", "Remove", "mail", "Copy", "Info", "Trash"), Texts(List()));
        Click(Screen(), "web/");
        assertEquals(List.of("forum", "Copy", "Info", "Trash"), Texts(List()));
        // Back inside a folder goes up to the root; back at the root finishes the activity.
        activity.onBackPressed();
        assertTrue(Texts(List()).contains("mail"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void TrashMenuShowsAndHidesTrashedEntries() {
        // The same item is selected twice: the first selection checks it and lists trashed entries
        // with Restore, the second hides them again.
        RoboMenuItem trash = new RoboMenuItem(R.id.trash);
        activity.onOptionsItemSelected(trash);
        assertTrue(trash.isChecked());
        assertTrue(Texts(List()).containsAll(List.of("old", "Restore")));
        activity.onOptionsItemSelected(trash);
        assertFalse(Texts(List()).contains("old"));
    }

    /**
     * The list is the first child of the container; Texts on it yields each row's texts in row
     * order.
     */
    ViewGroup List() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.passwordListContainer)).getChildAt(0);
    }

    @Test
    public void NewFolderAsksItsName() {
        shadowOf(activity).clickMenuItem(R.id.new_folder);
        // An empty name is refused with a toast and nothing is created.
        Press(Type(Dialog(), ""), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: Empty file name", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.new_folder);
        Press(Type(Dialog(), "bank"), AlertDialog.BUTTON_POSITIVE);
        // A valid name makes the folder in the store and it shows up in the list at once.
        assertTrue(new File(PassDir(), "bank").isDirectory());
        assertTrue(Texts(List()).contains("bank/"));
    }

    @Test
    public void NewPasswordOpensTheEditor() {
        shadowOf(activity).clickMenuItem(R.id.new_password);
        Press(Type(Dialog(), ""), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: Empty file name", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.new_password);
        // A name inside a folder that does not exist fails; only the error prefix is checked.
        Press(Type(Dialog(), "missing/bank"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

        shadowOf(activity).clickMenuItem(R.id.new_password);
        Press(Type(Dialog(), "bank"), AlertDialog.BUTTON_POSITIVE);
        // With the default encryption the new file gets the ".raw" extension and the editor is
        // started for it in edit mode.
        File created = new File(PassDir(), "bank.raw");
        assertTrue(created.exists());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPasswordActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(created.getAbsolutePath(), editor.getStringExtra(EditPasswordActivity.INTENT_PATH));
        assertTrue(editor.getBooleanExtra(EditPasswordActivity.INTENT_EDIT, false));
    }

    @Test
    public void NewPasswordGeneratesIt() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.new_password);
        AlertDialog dialog = Type(Dialog(), "bank");
        // Ticking the dialog's checkbox makes the app open the generator instead of the editor.
        Find(dialog, CheckBox.class).setChecked(true);
        Press(dialog, AlertDialog.BUTTON_POSITIVE);

        AlertDialog generator = Dialog();
        assertEquals("Generate a password", Title(generator));
        PasswordGeneratorWizard wizard = Find(generator, PasswordGeneratorWizard.class);
        wizard.fDifficulty.setSelection(PasswordGeneratorWizard.PRESET_STRONG);
        // Lets the spinner's selection callback run so the preset is applied before the password
        // is generated.
        Idle();
        Press(generator, AlertDialog.BUTTON_POSITIVE);
        // No editor is started after generating; with the strong preset the saved password is 12
        // characters long.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(12, Read(new File(PassDir(), "bank.raw")).length());
    }

    @Test
    public void GeneratedFileThatCannotBeWrittenIsRemoved() throws Exception {
        // Password encryption is made the default while no password is set, so the file can be
        // created but the generated text cannot be encrypted into it.
        SettingsManager.SetDefaultEncryptionType(activity, SettingsManager.EncryptionType.TYPE_PASSWORD);
        shadowOf(activity).clickMenuItem(R.id.new_password);
        AlertDialog dialog = Type(Dialog(), "bank");
        Find(dialog, CheckBox.class).setChecked(true);
        Press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The empty .pwd file exists while the generator is open; a failed write removes it again.
        assertTrue(new File(PassDir(), "bank.pwd").exists());
        Press(Dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: Password not set. Please set password first", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(PassDir(), "bank.pwd").exists());

        // an existing password is neither generated over nor removed
        File kept = Write("kept.pwd", "data");
        shadowOf(activity).clickMenuItem(R.id.new_password);
        dialog = Type(Dialog(), "kept");
        Find(dialog, CheckBox.class).setChecked(true);
        Press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Asking for a name that already exists is refused before the generator opens, and the
        // file keeps its content.
        assertEquals("Error: File already exists", ShadowToast.getTextOfLatestToast());
        assertEquals("data", Read(kept));
    }

    @Test
    public void GeneratorPresetsAndCustomChoice() throws Exception {
        // Calls the generator directly for a file that does not exist yet; it opens on the average
        // preset.
        activity.GeneratePassword(new File(PassDir(), "pin.raw"), true);
        AlertDialog generator = Dialog();
        PasswordGeneratorWizard wizard = Find(generator, PasswordGeneratorWizard.class);
        assertEquals(PasswordGeneratorWizard.PRESET_AVG, wizard.fDifficulty.getSelectedItemPosition());
        wizard.fDifficulty.setSelection(PasswordGeneratorWizard.PRESET_NUM);
        Idle();
        Press(generator, AlertDialog.BUTTON_POSITIVE);
        // The numeric preset yields exactly four digits.
        assertTrue(Read(new File(PassDir(), "pin.raw")).matches("[0-9]{4}"));

        activity.GeneratePassword(new File(PassDir(), "code.raw"), true);
        generator = Dialog();
        wizard = Find(generator, PasswordGeneratorWizard.class);
        wizard.fDifficulty.setSelection(PasswordGeneratorWizard.PRESET_NUM);
        Idle();
        ((View) Find(generator.getWindow().getDecorView(), "Letters").getParent()).performClick();
        Idle();
        assertEquals("Custom", wizard.fDifficulty.getSelectedItem());
        assertTrue(wizard.hasLetters() && wizard.hasNumbers() && !wizard.hasSpecialChar());
        assertEquals(4, wizard.length());
        Press(generator, AlertDialog.BUTTON_POSITIVE);
        // With letters added, the four characters may be digits or lowercase letters.
        assertTrue(Read(new File(PassDir(), "code.raw")).matches("[0-9a-z]{4}"));
    }

    @Test
    public void ClickOpensTheEditorToView() {
        // Clicking a password row opens the editor for viewing; true is the default passed so a
        // missing extra would fail the check.
        Click(Screen(), "mail");
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(PassDir(), "mail.raw").getAbsolutePath(), editor.getStringExtra(EditPasswordActivity.INTENT_PATH));
        assertFalse(editor.getBooleanExtra(EditPasswordActivity.INTENT_EDIT, true));
    }

    @Test
    public void CopyPutsThePasswordOnTheClipboard() {
        // Copy puts the decrypted text on the clipboard and confirms with a toast.
        ClickRowAction(Screen(), "mail", "Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Password copied to the clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void TrashAndRestore() {
        ClickRowAction(Screen(), "mail", "Trash");
        AlertDialog confirm = Dialog();
        // The confirmation names the file with its extension; confirming appends ".trash" and
        // drops the row from the list.
        assertTrue(Texts(confirm.getWindow().getDecorView()).contains("Move mail.raw to the trash?"));
        Press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(PassDir(), "mail.raw.trash").exists());
        assertFalse(Texts(List()).contains("mail"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.trash));
        ClickRowAction(Screen(), "mail", "Restore");
        // Restore removes the ".trash" suffix again; the store listing is sorted before comparing,
        // as File.list gives no order.
        assertEquals(List.of("mail.raw", "old.raw.trash", "web"), List.of(PassDir().list()).stream().sorted().toList());
    }

    @Test
    public void RemoveFolder() {
        // The folder is made after setup, so onResume is called to rebuild the list before it can
        // be clicked.
        new File(PassDir(), "empty").mkdir();
        activity.onResume();
        // An empty folder is removed at once with no dialog; the web folder holds a file and needs
        // confirmation.
        ClickRowAction(Screen(), "empty/", "Remove");
        assertFalse(new File(PassDir(), "empty").exists());

        ClickRowAction(Screen(), "web/", "Remove");
        Press(Dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(PassDir(), "web").exists());
        assertEquals(List.of("mail", "Copy", "Info", "Trash"), Texts(List()));
    }

    @Test
    public void InfoOpensEncryptionInformation() {
        // Info starts the encryption information screen with the file's absolute path under
        // FILE_PATH.
        ClickRowAction(Screen(), "mail", "Info");
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(EncryptionInformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(new File(PassDir(), "mail.raw").getAbsolutePath(), info.getStringExtra(EncryptionInformationActivity.FILE_PATH));
    }
}
