package info.lanrinix.pass.ui.passwordList;

import java.io.File;

/**
 * Receives the password file that was tapped in a {@link PasswordListView}.
 */
public interface PasswordClickListener {
    void OnPasswordClicked(File file);
}
