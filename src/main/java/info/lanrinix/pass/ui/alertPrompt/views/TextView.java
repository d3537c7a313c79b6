/*
 * A text view whose SetText overloads return the view itself, so text from a resource id or a
 * string can be set while chaining.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

public class TextView extends AppCompatTextView {
    public TextView(Context c) {
        super (c);
    }

    public TextView SetText(int r) {
        setText(r);
        return this;
    }

    public TextView SetText(String txt) {
        setText(txt);
        return this;
    }
}
