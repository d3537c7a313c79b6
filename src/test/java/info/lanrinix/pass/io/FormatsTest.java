package info.lanrinix.pass.io;

import static info.lanrinix.pass.UiHelper.Click;
import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Editor;
import static info.lanrinix.pass.UiHelper.NewProcess;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.SecretKey;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Type;
import static info.lanrinix.pass.UiHelper.Write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.pgp.GPGStorageEngine;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.EditPasswordActivity;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The three formats, written and read through the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    Context context;

    @Before
    public void SetUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess();
    }

    static EditText Field(EditPasswordActivity editor) {
        return editor.findViewById(R.id.password_edit);
    }

    static EditPasswordActivity Save(File file, String text) {
        EditPasswordActivity editor = Editor(file, true);
        Field(editor).setText(text);
        Click(editor.getWindow().getDecorView(), "Save");
        return editor;
    }

    void ImportKey(String passphrase) throws Exception {
        assertTrue(GPGStorageEngine.GetDefaultEngine(context)
                .SetGPGKeyContent(new ByteArrayInputStream(SecretKey("Test <test@example.com>", passphrase))));
    }

    @Test
    public void EachFormatReadsBackWhatItWrote() throws Exception {
        SettingsManager.SetPassword(context, "pw");
        ImportKey("");
        for (String name : new String[]{"a.raw", "b.pwd", "c.gpg"}) {
            File file = Write(name, "");
            assertTrue(Save(file, "text of " + name).isFinishing());
            assertEquals(name.endsWith(".raw"), Read(file).contains("text of"));

            EditPasswordActivity editor = Editor(file, true);
            if (name.endsWith(".pwd")) {
                Press(Type(Dialog(), "pw"), AlertDialog.BUTTON_POSITIVE);
            }
            assertEquals("text of " + name, Field(editor).getText().toString());
        }
    }

    @Test
    public void PasswordFileNeedsThePasswordSet() throws Exception {
        EditPasswordActivity editor = Save(Write("b.pwd", ""), "text");
        assertEquals("Error: Password not set. Please set password first", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void GpgFileNeedsAKey() throws Exception {
        EditPasswordActivity editor = Save(Write("c.gpg", ""), "text");
        assertEquals("Error: GPG key not set", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        assertEquals("GPG (no key)", FileInterfaceFactory.GetFileInterface(context, null, new File("d.gpg")).GetMethodName());
        editor = Editor(Write("d.gpg", "not empty"), true);
        assertEquals("Error: GPG key not set", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void ProtectedKeyAsksItsPassword() throws Exception {
        ImportKey("kp");
        File file = Write("c.gpg", "");
        Save(file, "secret");
        assertEquals("GPG (password protected)", FileInterfaceFactory.GetFileInterface(context, null, file).GetMethodName());
        EditPasswordActivity editor = Editor(file, true);
        AlertDialog prompt = Dialog();
        assertEquals("Enter password for c.gpg", Title(prompt));
        Press(Type(prompt, "kp"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("secret", Field(editor).getText().toString());
    }
}
