package info.lanrinix.pass.ui.passwordList;

import java.io.File;

/**
 * Receives the row actions of an {@link EditablePasswordListView}.
 */
public interface PasswordEditListener extends PasswordClickListener {
    void OnRemovePassword(File file);

    void OnRemoveDirectory(File file);

    void OnRestorePassword(File file);

    void OnCopyToClipboard(File file);

    void OnEncryptionInformation(File file);
}
