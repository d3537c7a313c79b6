/*
 * Scrollable form inflated from a layout with a username field and an email field. GetUserAndEmail
 * joins them untrimmed as the name followed by the email in angle brackets, so x and y give x <y>.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import info.lanrinix.pass.R;

public class UsernameAndEmail extends ScrollView {
    private final AppCompatEditText usernameEdit;
    private final AppCompatEditText emailEdit;

    public UsernameAndEmail(Context c) {
        super(c);
        LayoutInflater inflater  = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.username_and_email, this);
        usernameEdit = findViewById(R.id.username);
        emailEdit = findViewById(R.id.email);
    }

    public String GetUserAndEmail() {
        return usernameEdit.getText().toString()
                + " <"
                + emailEdit.getText().toString()
                + ">";
    }
}
