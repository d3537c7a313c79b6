/*
 * A vertical pair of an edit field above a checkbox, set up through chaining setters and read back
 * through getStr and isChecked. setText places the cursor after the text and focuses the field,
 * and getStr trims the content, returning an empty string when the field has none. The checkbox
 * caption comes from a string resource id.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.widget.LinearLayout;

public class TextEditAndCheckbox extends LinearLayout {
    private final AppCompatEditText fTextEdit;
    private final AppCompatCheckBox fCheckbox;

    public TextEditAndCheckbox(Context c) {
        super(c);
        this.setOrientation(LinearLayout.VERTICAL);
        fTextEdit = new AppCompatEditText(c);
        addView(fTextEdit);
        fCheckbox = new AppCompatCheckBox(c);
        addView(fCheckbox);
    }

    public TextEditAndCheckbox setText(String txt) {
        fTextEdit.setText(txt);
        fTextEdit.setSelection(txt.length());
        fTextEdit.requestFocus();
        return this;
    }

    public TextEditAndCheckbox setChecked(boolean checked) {
        fCheckbox.setChecked(checked);
        return this;
    }

    public TextEditAndCheckbox setCheckboxCaption(int resource) {
        fCheckbox.setText(resource);
        return this;
    }

    public String getStr() {
        Editable txt = fTextEdit.getText();
        return txt == null ? "" : txt.toString().trim();
    }

    public boolean isChecked() {
        return fCheckbox.isChecked();
    }
}
