/*
 * The keyboard-backed text field with its input type set to a text password, so the field masks
 * entered characters.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.text.InputType;

public class PasswordTextEdit extends SimpleTextEditWithKeyboard {
    public PasswordTextEdit(Context c) {
        super(c);
        fTextEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }
}
