/*
 * Edit field with chaining helpers: setText puts the cursor after the new text and requests focus,
 * and getStr returns the trimmed content, or an empty string when there is none.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;

public class SimpleTextEdit extends AppCompatEditText {
    public SimpleTextEdit(Context c) {
        super(c);
    }

    public SimpleTextEdit setText(String txt) {
        super.setText(txt);
        super.setSelection(txt.length());
        super.requestFocus();
        return this;
    }

    public String getStr() {
        Editable txt = super.getText();
        return txt == null ? "" : txt.toString().trim();
    }
}
