/*
 * Robolectric tests that drive the keyboard service against a real EditText. SetUp writes two
 * plain files, builds the service, binds the field's input connection through the service's input
 * method interface and creates the input view, so every key tapped afterwards edits that one
 * field. The tests find keys on the view by their labels. They check typing at the cursor, moving
 * into folders, password prompts attached to the keyboard window, switching keyboards, opening the
 * app, and generating a new password file from inside the keyboard.
 */
package info.lanrinix.pass.input;

import static info.lanrinix.pass.UiHelper.Click;
import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Encrypt;
import static info.lanrinix.pass.UiHelper.Find;
import static info.lanrinix.pass.UiHelper.PassDir;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.Texts;
import static info.lanrinix.pass.UiHelper.Type;
import static info.lanrinix.pass.UiHelper.Write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.MainActivity;
import info.lanrinix.pass.ui.alertPrompt.integratedKeyboard.KeyboardUtils;
import info.lanrinix.pass.ui.alertPrompt.integratedKeyboard.KeyboardWidget;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputServiceTest {
    /**
     * SetUp rebuilds all three fields before every test. The keyboard field is the view returned
     * by onCreateInputView, and the click helpers search it for labels.
     */
    InputService service;
    View keyboard;
    EditText field;

    @Before
    public void SetUp() throws Exception {
        Write("mail.raw", "secret");
        Write("web/forum.raw", "forum pass");
        field = new EditText(RuntimeEnvironment.getApplication());
        service = Robolectric.buildService(InputService.class).create().get();
        // the system binds the focused field's connection, then shows the input view
        InputConnection connection = field.onCreateInputConnection(new EditorInfo());
        // The cast exposes bindInput, which hands the field's connection to the service the way
        // the system would, so text committed by the keyboard lands in the field.
        InputMethodService.InputMethodImpl input = (InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface();
        input.bindInput(new InputBinding(connection, null, 0, 0));
        keyboard = service.onCreateInputView();
        // Starting the input view lists the store from its root, which is why calling it again
        // later brings the listing back to the root.
        service.onStartInputView(new EditorInfo(), false);
    }

    @Test
    public void TapTypesThePasswordAndFoldersAreEntered() {
        // With "x;y" and the cursor at 1, tapping "mail" inserts its password at the cursor to
        // give "xsecret;y". Delete then removes the character before the cursor, leaving
        // "xsecre;y".
        field.setText("x;y");
        field.setSelection(1);
        Click(keyboard, "mail");
        assertEquals("xsecret;y", field.getText().toString());
        Click(keyboard, "Delete");
        assertEquals("xsecre;y", field.getText().toString());

        Click(keyboard, "web/");
        // The texts from index 4 onward are the folder's listing. The only file in web is
        // forum.raw, which is shown without its extension.
        assertEquals(List.of("forum"), Texts(keyboard).subList(4, Texts(keyboard).size()));
        service.onStartInputView(new EditorInfo(), false);
        assertTrue(Texts(keyboard).contains("mail"));
    }

    @Test
    public void PasswordFileAsksInADialogOnTheKeyboard() throws Throwable {
        // bank.pwd is encrypted under the password set here. Restarting the input view refreshes
        // the listing so that bank shows up.
        SettingsManager.SetPassword(service, "pw");
        Encrypt("bank.pwd", "hidden");
        service.onStartInputView(new EditorInfo(), false);
        Click(keyboard, "bank");
        AlertDialog prompt = Dialog();
        // The prompt comes from a service rather than an activity, so the test checks that its
        // window is typed as attached to the keyboard.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, prompt.getWindow().getAttributes().type);
        Press(Type(prompt, "pw"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("hidden", field.getText().toString());
    }

    @Test
    public void SwitchKeyboardAndOpenApp() {
        Click(keyboard, "Switch keyboard");
        assertNull(ShadowToast.getTextOfLatestToast());
        Click(keyboard, "Open app");
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Key presses the first key whose label matches, passing its first code as the primary code
     * along with the whole code array, as a touch would. It throws AssertionError when no key
     * carries the label.
     */
    static void Key(KeyboardWidget widget, String label) {
        for (Keyboard.Key key : widget.getKeyboard().getKeys()) {
            if (label.contentEquals(key.label)) {
                widget.onKey(key.codes[0], key.codes);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void GenerateNamesTheFileOnTheBuiltInKeyboard() throws Exception {
        Click(keyboard, "web/");
        Click(keyboard, "Generate");
        AlertDialog name = Dialog();
        Press(name, AlertDialog.BUTTON_POSITIVE);
        // Confirming the name dialog without typing anything is refused with a toast.
        assertEquals("Error: Empty file name", ShadowToast.getTextOfLatestToast());

        Click(keyboard, "Generate");
        name = Dialog();
        KeyboardWidget widget = Find(name, KeyboardWidget.class);
        // The key sequence types letters, goes to the number page for "1", goes to another page
        // for "_", deletes it and returns to letters. The field then holds "Mail1".
        for (String key : new String[]{"Shift", "m", "Shift", "a", "i", "l", "?123", "1", "=<", "_", "Del", "ABC"}) {
            Key(widget, key);
        }
        assertEquals("Mail1", Find(name, EditText.class).getText().toString());
        Press(name, AlertDialog.BUTTON_POSITIVE);
        // The second dialog confirms the generation. The new 8-character password is then both
        // stored in web/Mail1.raw and typed into the field.
        Press(Dialog(), AlertDialog.BUTTON_POSITIVE);
        String password = Read(new File(PassDir(), "web/Mail1.raw"));
        assertEquals(8, password.length());
        assertEquals(password, field.getText().toString());

        // an existing name is refused, so its password is not replaced
        Click(keyboard, "Generate");
        Press(Type(Dialog(), "Mail1"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: File already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(password, Read(new File(PassDir(), "web/Mail1.raw")));

        // a password that cannot be written is told, and leaves no empty file
        SettingsManager.SetDefaultEncryptionType(service, SettingsManager.EncryptionType.TYPE_GPG);
        Click(keyboard, "Generate");
        Press(Type(Dialog(), "bank"), AlertDialog.BUTTON_POSITIVE);
        Press(Dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: GPG key not set", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(PassDir(), "web/bank.gpg").exists());
    }

    @Test
    public void NoSubtypeGivesNoFormat() {
        // Nothing in SetUp selects an input method subtype, and GetFormat is expected to return
        // null in that case.
        assertNull(KeyboardUtils.GetFormat(service));
    }
}
