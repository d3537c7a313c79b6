package info.lanrinix.pass.ui.alertPrompt.integratedKeyboard;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    /**
     * Locale string of the active input method subtype, or null when there is no input method
     * service or no current subtype.
     */
    public static String GetFormat(Context c) {
        InputMethodManager ime = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null && ime.getCurrentInputMethodSubtype() != null) {
            return ime.getCurrentInputMethodSubtype().getLocale();
        }
        return null;
    }
}
