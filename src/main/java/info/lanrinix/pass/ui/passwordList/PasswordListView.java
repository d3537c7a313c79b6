package info.lanrinix.pass.ui.passwordList;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.lanrinix.pass.io.FileUtils;
import info.lanrinix.pass.io.PathUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the folders, then the password files, of fCurrentDir, one row each. A folder row enters the
 * folder; a file row goes to the listener. Nothing is listed until refresh() or reset().
 */
public class PasswordListView<T extends Context & PasswordClickListener> extends LinearLayout {
    protected final T fListener;
    protected final File fRoot;
    public File fCurrentDir;

    public PasswordListView(T listener, String rootDir) {
        super(listener);
        setOrientation(VERTICAL);
        fListener = listener;
        fRoot = fCurrentDir = new File(rootDir);
        // The pass folder is made here, so a new install starts with an empty list.
        fRoot.mkdirs();
    }

    /**
     * Trashed entries are left out.
     */
    protected boolean IsListed(File file) {
        return !PathUtils.IsHidden(file.getName());
    }

    public void refresh() {
        removeAllViews();
        File[] files = fCurrentDir.listFiles(this::IsListed);
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> a.isDirectory() == b.isDirectory()
                ? a.getName().compareToIgnoreCase(b.getName())
                : a.isDirectory() ? -1 : 1);
        for (File file : files) {
            LinearLayout row = new LinearLayout(getContext());
            TextView name = new TextView(getContext());
            name.setText(file.isDirectory()
                    ? file.getName() + "/"
                    : FileUtils.TrimExtension(PathUtils.UnHiddenPath(file.getName())));
            name.setTextSize(18);
            name.setPadding(0, 16, 0, 16);
            name.setOnClickListener(v -> {
                if (file.isDirectory()) {
                    fCurrentDir = file;
                    refresh();
                } else {
                    fListener.OnPasswordClicked(file);
                }
            });
            row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            AddActions(row, file);
            addView(row);
        }
    }

    /**
     * Hook for the buttons that follow an entry's name.
     */
    protected void AddActions(LinearLayout row, File file) {
    }

    /**
     * Back to the pass folder.
     */
    public void reset() {
        fCurrentDir = fRoot;
        refresh();
    }

    /**
     * Goes up one folder; false, with nothing changed, at the pass folder.
     */
    public boolean ShowParent() {
        if (fCurrentDir.equals(fRoot)) {
            return false;
        }
        fCurrentDir = fCurrentDir.getParentFile();
        refresh();
        return true;
    }
}
