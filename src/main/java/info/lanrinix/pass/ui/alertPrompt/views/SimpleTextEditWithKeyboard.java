/*
 * Pairs a non-focusable text field with a KeyboardWidget below it and registers itself as the
 * widget's listener. OnKeyReceived and OnBackspace then edit the field's text at its current
 * selection.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.widget.LinearLayout;

import info.lanrinix.pass.ui.alertPrompt.integratedKeyboard.KeyboardWidget;

public class SimpleTextEditWithKeyboard extends LinearLayout implements KeyboardWidget.OnKeyListener {
    protected final AppCompatEditText fTextEdit;

    public SimpleTextEditWithKeyboard(Context c) {
        super(c);
        fTextEdit = new SimpleTextEdit(c);
        // this line prevents the standard keyboard from popping up.
        fTextEdit.setFocusable(false);
        addView(fTextEdit);
        addView(new KeyboardWidget(c).SetListener(this));
        setOrientation(VERTICAL);
    }

    public SimpleTextEditWithKeyboard setText(String txt) {
        // fTextEdit is typed as AppCompatEditText, so this calls the framework
        // setText(CharSequence) rather than SimpleTextEdit's String overload, and no focus is
        // requested.
        fTextEdit.setText(txt);
        fTextEdit.setSelection(txt.length());
        return this;
    }

    public String getStr() {
        Editable txt = fTextEdit.getText();
        return txt == null ? "" : txt.toString().trim();
    }

    @Override
    public void OnKeyReceived(CharSequence key) {
        fTextEdit.getText().replace(
                fTextEdit.getSelectionStart(),
                fTextEdit.getSelectionEnd(),
                key);
    }

    @Override
    public void OnBackspace() {
        int selEnd = fTextEdit.getSelectionEnd();
        // With a collapsed cursor the one character before it is removed, otherwise the selection
        // is; for example, a cursor at 3 in abcd removes index 2, giving abd, and a cursor at 0
        // gives replace(0, 0), which changes nothing.
        int selStart = Math.max(0, fTextEdit.getSelectionStart() == selEnd
                ? fTextEdit.getSelectionStart() - 1
                : fTextEdit.getSelectionStart());
        fTextEdit.getText().replace(selStart, selEnd, "");
    }
}
