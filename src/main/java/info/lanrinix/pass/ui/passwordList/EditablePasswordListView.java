/*
 * Adds buttons to each row of the password list that call back into the listener, and a switch
 * that lets trashed entries be listed. The base class's refresh() builds each row and then calls
 * AddActions, which picks the buttons from the kind of entry.
 */
package info.lanrinix.pass.ui.passwordList;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.PathUtils;

import java.io.File;

/**
 * Password list whose rows carry actions: copy, encryption information and trash for a file,
 * restore for a trashed file, remove for a folder.
 */
public class EditablePasswordListView<T extends Context & PasswordEditListener> extends PasswordListView<T> {
    /**
     * When true, IsListed accepts every entry, trashed ones included.
     */
    protected boolean fDisplayHiddenFiles;

    public EditablePasswordListView(T listener, String rootDir, boolean displayHiddenFiles) {
        super(listener, rootDir);
        fDisplayHiddenFiles = displayHiddenFiles;
    }

    /**
     * Shows or hides the trashed entries.
     */
    public void SetDisplayHiddenFiles(boolean displayHiddenFiles) {
        fDisplayHiddenFiles = displayHiddenFiles;
        // Rows are only rebuilt in refresh(), so without this call the change would not show.
        refresh();
    }

    @Override
    protected boolean IsListed(File file) {
        // The flag short-circuits the base filter, so the base check is skipped while hidden
        // entries are displayed.
        return fDisplayHiddenFiles || super.IsListed(file);
    }

    @Override
    protected void AddActions(LinearLayout row, File file) {
        // Folders are tested first, so a folder whose name counts as hidden still gets remove
        // rather than restore.
        if (file.isDirectory()) {
            AddAction(row, R.string.remove, v -> fListener.OnRemoveDirectory(file));
        } else if (PathUtils.IsHidden(file.getName())) {
            AddAction(row, R.string.restore, v -> fListener.OnRestorePassword(file));
        } else {
            AddAction(row, R.string.copy, v -> fListener.OnCopyToClipboard(file));
            AddAction(row, R.string.information, v -> fListener.OnEncryptionInformation(file));
            AddAction(row, R.string.trash, v -> fListener.OnRemovePassword(file));
        }
    }

    /**
     * Buttons are added after the name view, which takes the row's spare width through its weight
     * of 1.
     */
    private void AddAction(LinearLayout row, int text, View.OnClickListener action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(action);
        row.addView(button);
    }
}
