package info.lanrinix.pass;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import info.lanrinix.pass.io.PathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
        for (TextView view : Find(root, TextView.class)) {
            if (view.isShown() && text.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + Texts(root));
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

    public static String Read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
