package info.lanrinix.pass;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.io.pgp.GPGStorageEngine;
import info.lanrinix.pass.ui.EditPasswordActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Reads and drives screens and dialogs the way a person does: by the texts they show.
 */
public class UiHelper {
    /** The texts of the visible views, in layout order. */
    public static List<String> Texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(Texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The views of a type under a root, in layout order. */
    public static <V extends View> List<V> Find(View view, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(Find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first view of a type in a dialog. */
    public static <V extends View> V Find(AlertDialog dialog, Class<V> type) {
        return Find(dialog.getWindow().getDecorView(), type).get(0);
    }

    /** The first visible text view that shows the text. */
    public static TextView Find(View root, String text) {
        TextView found = Visible(root, text);
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in " + Texts(root));
        }
        return found;
    }

    private static TextView Visible(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = Visible(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view that shows the text, or the button after the row's name that shows it. */
    public static void Click(View root, String text) {
        Find(root, text).performClick();
        Idle();
    }

    /** Clicks the action of the row whose name is given. */
    public static void ClickRowAction(View root, String name, String action) {
        ViewGroup row = (ViewGroup) Find(root, name).getParent();
        Click(row, action);
    }

    public static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog Dialog() {
        Idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shows");
        }
        return dialog;
    }

    public static String Title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Types into the dialog's n-th text field. */
    public static AlertDialog Type(AlertDialog dialog, int field, String text) {
        Find(dialog.getWindow().getDecorView(), EditText.class).get(field).setText(text);
        return dialog;
    }

    public static AlertDialog Type(AlertDialog dialog, String text) {
        return Type(dialog, 0, text);
    }

    /** Presses a dialog button: AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void Press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Idle();
    }

    /**
     * Each test has a new app, as a new process would: the key store engine and the file
     * provider's paths, built once per process for an earlier test's app, are dropped.
     */
    public static void NewProcess() throws ReflectiveOperationException {
        Field engine = GPGStorageEngine.class.getDeclaredField("fDefaultEngine");
        engine.setAccessible(true);
        engine.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Opens the editor on a password file, as the store screen does. */
    public static EditPasswordActivity Editor(File file, boolean edit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPasswordActivity.class)
                .putExtra(EditPasswordActivity.INTENT_PATH, file.getAbsolutePath())
                .putExtra(EditPasswordActivity.INTENT_EDIT, edit);
        return Robolectric.buildActivity(EditPasswordActivity.class, intent).setup().get();
    }

    public static File PassDir() {
        File dir = new File(PathUtils.GetPassDir(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        return dir;
    }

    public static File Write(String path, String content) throws IOException {
        File file = new File(PassDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Writes a password file in its own format, as the app does. */
    public static File Encrypt(String path, String text) throws Throwable {
        File file = new File(PassDir(), path);
        file.getParentFile().mkdirs();
        FileInterfaceFactory.GetFileInterface(RuntimeEnvironment.getApplication(), null, file).WriteFile(text, Written);
        return file;
    }

    /** Takes a write's answer: an error fails the test. */
    public static final OnResponseListener<Void> Written = new OnResponseListener<Void>() {
        @Override
        public void OnResponse(Void response) {
        }

        @Override
        public void OnError(String error, Throwable e) {
            throw new AssertionError(error, e);
        }
    };

    public static String Read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A secret key made with Bouncy Castle, armored. */
    public static byte[] SecretKey(String id, String passphrase) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(1024);
        PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        PGPSecretKey key = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pair, id, sha1, null, null,
                new JcaPGPContentSignerBuilder(pair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).setProvider("BC").build(passphrase.toCharArray()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream armored = new ArmoredOutputStream(bytes);
        key.encode(armored);
        armored.close();
        return bytes.toByteArray();
    }

}
