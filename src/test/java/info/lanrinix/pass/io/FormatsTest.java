/*
 * Robolectric tests of the three storage formats, plain .raw, password .pwd and GPG .gpg,
 * exercised through EditPasswordActivity. Save opens an editor on a file, types text and presses
 * Save. Reopening the editor, answering any password prompt, and reading the field checks the
 * round trip. Other tests cover refusal when no password or key is set, detection of changed
 * ciphertext, a GPG message with several recipients, and file interfaces keeping their own paths.
 * ImportKey loads a freshly generated secret key into the default GPG engine before the GPG cases.
 */
package info.lanrinix.pass.io;

import static info.lanrinix.pass.UiHelper.Click;
import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Editor;
import static info.lanrinix.pass.UiHelper.NewProcess;
import static info.lanrinix.pass.UiHelper.PassDir;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.SecretKey;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Type;
import static info.lanrinix.pass.UiHelper.Write;
import static info.lanrinix.pass.UiHelper.Written;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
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

    /**
     * Field returns the editor's password text box, which is where a read file's text appears and
     * where text to be saved is typed.
     */
    static EditText Field(EditPasswordActivity editor) {
        return editor.findViewById(R.id.password_edit);
    }

    /**
     * Save returns the editor so that callers can check isFinishing. Finishing means the save
     * succeeded and the editor closed; staying open follows an error toast.
     */
    static EditPasswordActivity Save(File file, String text) {
        EditPasswordActivity editor = Editor(file, true);
        Field(editor).setText(text);
        Click(editor.getWindow().getDecorView(), "Save");
        return editor;
    }

    /**
     * The import must report success. The passphrase argument decides whether the key itself is
     * protected: ProtectedKeyAsksItsPassword uses "kp" and then sees a prompt, while the other
     * tests open .gpg files without one.
     */
    void ImportKey(String passphrase) throws Exception {
        assertTrue(GPGStorageEngine.GetDefaultEngine(context)
                .SetGPGKeyContent(new ByteArrayInputStream(SecretKey("Test <test@example.com>", passphrase))));
    }

    @Test
    public void EachFormatReadsBackWhatItWrote() throws Exception {
        SettingsManager.SetPassword(context, "pw");
        ImportKey("");
        // Only the .pwd file asks for a password on reopening. The .gpg file opens directly with
        // the imported key.
        for (String name : new String[]{"a.raw", "b.pwd", "c.gpg"}) {
            File file = Write(name, "");
            assertTrue(Save(file, "text of " + name).isFinishing());
            // The saved text is readable in the file's bytes only for .raw. The encrypted formats
            // must not contain it.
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

        // Without a key the .gpg interface names itself "GPG (no key)". Opening a non-empty .gpg
        // file then closes the editor with the error, whereas a failed save keeps the editor open.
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

    @Test
    public void ChangedFileIsRefused() throws Exception {
        SettingsManager.SetPassword(context, "pw");
        ImportKey("");
        for (String name : new String[]{"b.pwd", "c.gpg"}) {
            File file = Write(name, "");
            // One hundred characters make the ciphertext long enough that the byte 70 from the end
            // lies inside the encrypted text.
            Save(file, "x".repeat(100));
            byte[] bytes = Files.readAllBytes(file.toPath());
            // a bit of the text, well before the integrity packet at the end
            bytes[bytes.length - 70] ^= 1;
            Files.write(file.toPath(), bytes);
            EditPasswordActivity editor = Editor(file, true);
            if (name.endsWith(".pwd")) {
                Press(Type(Dialog(), "pw"), AlertDialog.BUTTON_POSITIVE);
            }
            // Both formats must refuse the altered file: the editor closes with an "Error: " toast
            // instead of showing the damaged text.
            assertTrue(name, editor.isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        }
    }

    @Test
    public void GpgFileForSeveralRecipientsOpensWithTheStoredKey() throws Exception {
        ImportKey("");
        // A second generated key ring supplies a public key other than the stored one.
        PGPPublicKey other = new PGPSecretKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(SecretKey("Other <o@example.com>", ""))),
                new JcaKeyFingerprintCalculator()).getPublicKey();
        PGPPublicKey stored = GPGStorageEngine.GetDefaultEngine(context).GetGPGSecretKey().getPublicKey();
        // The message is built by hand with AES-128 and an integrity packet. The other recipient
        // is added first, so the stored key's session-key entry is not the first one in the file.
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_128).setWithIntegrityPacket(true).setProvider("BC"));
        generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(other).setProvider("BC"));
        generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(stored).setProvider("BC"));
        ByteArrayOutputStream literal = new ByteArrayOutputStream();
        // The literal packet is binary with an empty name, and its length of 6 matches "shared".
        // It is written to a buffer first so that its total size is known when the encrypted
        // stream is opened at 318.
        try (OutputStream text = new PGPLiteralDataGenerator().open(literal, PGPLiteralData.BINARY, "", 6, new Date())) {
            text.write("shared".getBytes());
        }
        File file = Write("shared.gpg", "");
        try (OutputStream out = generator.open(new FileOutputStream(file), literal.size())) {
            out.write(literal.toByteArray());
        }
        assertEquals("shared", Field(Editor(file, true)).getText().toString());
    }

    @Test
    public void PlainFilesKeepTheirOwnPaths() throws Throwable {
        // A second interface is created before the first one writes. The asserts show that writing
        // through the first still targets a.raw and leaves b.raw unchanged.
        IFileInterface first = FileInterfaceFactory.GetFileInterface(context, null, Write("a.raw", "one"));
        FileInterfaceFactory.GetFileInterface(context, null, Write("b.raw", "two"));
        first.WriteFile("changed", Written);
        assertEquals("changed", Read(new File(PassDir(), "a.raw")));
        assertEquals("two", Read(new File(PassDir(), "b.raw")));
    }
}
