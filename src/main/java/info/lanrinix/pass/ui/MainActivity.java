/*
 * Main screen that shows the password folder as an editable list and turns menu choices and list
 * callbacks into dialogs, file changes or other activities. onCreate builds the list rooted at the
 * pass directory and puts it in the scroll container, and onResume refreshes it so changes made
 * elsewhere appear. New-password, new-folder, generate and remove flows use AlertPrompt dialogs
 * whose button callbacks receive the dialog's content view, and each flow refreshes the list after
 * touching files. fLastFileName carries the last name prompt's input between attempts, so a
 * rejected name is offered again.
 */
package info.lanrinix.pass.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.Toast;

import info.lanrinix.pass.R;
import info.lanrinix.pass.generator.PasswordGenerator;
import info.lanrinix.pass.generator.ui.PasswordGeneratorWizard;
import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.FileUtils;
import info.lanrinix.pass.io.IFileInterface;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.settings.ui.SettingsActivity;
import info.lanrinix.pass.ui.alertPrompt.AlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.views.SimpleTextEdit;
import info.lanrinix.pass.ui.alertPrompt.views.TextEditAndCheckbox;
import info.lanrinix.pass.ui.alertPrompt.views.TextView;
import info.lanrinix.pass.ui.passwordList.EditablePasswordListView;
import info.lanrinix.pass.ui.passwordList.PasswordEditListener;
import info.lanrinix.pass.ui.passwordPicker.PasswordPickerFactory;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainActivity extends AppCompatActivity implements PasswordEditListener {

    final Logger log = Logger.getLogger(MainActivity.class.getName());

    private EditablePasswordListView fPasswordListView;
    /**
     * View confirmed in the last new-password prompt; null until the first prompt. It stays set
     * after an error return (empty name, existing file, IO failure), so the next prompt reopens
     * with that text and checkbox state, and it is reset to null only after a file has been handed
     * on.
     */
    protected TextEditAndCheckbox fLastFileName = null;


    /**
     * Runtime permission requests exist only from API level M; below it nothing is requested,
     * because storage permissions are granted at install time there.
     */
    void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, and picks up files added, edited or removed by the edit,
        // sync or settings activities.
        fPasswordListView.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_list);
        setTitle(R.string.title);

        fPasswordListView = new EditablePasswordListView<>(this, PathUtils.GetPassDir(this), false);
        ((ScrollView)findViewById(R.id.passwordListContainer)).addView(fPasswordListView);
        // Asked for after the list view is built, so the screen is in place behind the system
        // prompt.
        requestPermissions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true and unknown ids return false; Menu.NONE, sync and settings
        // break out to the shared true at the end.
        switch (item.getItemId()) {
            case Menu.NONE:
                break;
            case R.id.id_sync:
                startActivity(new Intent(this, GitPullActivity.class));
                break;
            case R.id.new_password:
                CreateNewPassword();
                return true;
            case R.id.new_folder:
                CreateNewFolder();
                return true;
            case R.id.trash:
                // The item's check mark holds the toggle state: each tap flips it and passes the
                // new value to the list, so two taps restore the original display.
                boolean nowDisplayHiddenFiles = !item.isChecked();
                item.setChecked(nowDisplayHiddenFiles);
                fPasswordListView.SetDisplayHiddenFiles(nowDisplayHiddenFiles);
                return true;
            case R.id.settings:
                ShowSettings();
                break;
            default:
                log.log(Level.WARNING, "Error: Unknown MenuItem id: " + item.getItemId());
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // With no version control configured the sync item is removed, so GitPullActivity is
        // reached from here only when one is set.
        if (SettingsManager.GetVCS(this) == null) {
            menu.removeItem(R.id.id_sync);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    protected void CreateNewPassword() {
        // A blank view on first use gives getStr and isChecked below something to read.
        if (fLastFileName == null) {
            fLastFileName = new TextEditAndCheckbox(MainActivity.this);
        }
        final MainActivity activity = this;
        // A fresh input view is built for each prompt and prefilled from fLastFileName instead of
        // showing that same view again.
        AlertPromptGenerator.StaticMake(this)
                .setCancelable(true)
                .setView(
                        new TextEditAndCheckbox(this)
                                .setText(fLastFileName.getStr())
                                .setCheckboxCaption(R.string.add_generate)
                                .setChecked(fLastFileName.isChecked()))
                .setPositiveButton(R.string.add, (d, v) -> {
                    // Kept so that every early return below leaves the user's input for the next
                    // prompt.
                    activity.fLastFileName = (TextEditAndCheckbox)v;
                    String str = activity.fLastFileName.getStr();
                    if (str.length() == 0) {
                        Toast.makeText(activity, "Error: Empty file name", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The name is joined to the list's current directory and gets the extension of
                    // the default encryption type, so a name "mail" becomes the current directory
                    // plus "/mail" plus that extension.
                    File file = new File(activity.fPasswordListView.fCurrentDir + "/" + str
                            + FileInterfaceFactory.GetExtension(SettingsManager.GetDefaultEncryptionType(activity)));
                    try {
                        // An existing file is not handed to the generator, which would write over
                        // it, or remove it if the key is rejected.
                        if (!file.createNewFile() && activity.fLastFileName.isChecked()) {
                            Toast.makeText(activity, "Error: File already exists", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Refresh so a newly created empty file shows up at once. When the file
                        // already exists and generation is unchecked, createNewFile returns false
                        // but the flow goes on and opens the existing file in the editor.
                        activity.fPasswordListView.refresh();
                    } catch (IOException e) {
                        Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        activity.log.log(Level.WARNING, e.getMessage(), e);
                        return;
                    }

                    // The checkbox picks the generator or the editor; both calls pass true, so the
                    // generator may delete the new file on a rejected key.
                    if (activity.fLastFileName.isChecked()) {
                        activity.GeneratePassword(file, true);
                    } else {
                        activity.EditFile(file, true);
                    }
                    // Cleared only after success, so the next prompt starts blank.
                    activity.fLastFileName = null;
                })
                .setNegativeButton(R.string.cancel, (d, v) -> d.cancel())
                .setTitle(R.string.add_title)
                .show();
    }

    /**
     * Same prompt pattern as for passwords but without remembering input; the null negative
     * listener is ignored by AlertPrompt, so cancel only closes.
     */
    protected void CreateNewFolder() {
        final MainActivity activity = this;
        AlertPromptGenerator.StaticMake(this)
                .setCancelable(true)
                .setView(new SimpleTextEdit(this))
                .setPositiveButton(R.string.add, (d, v) -> {
                    String str = ((SimpleTextEdit)v).getStr();
                    if (str.length() == 0) {
                        Toast.makeText(activity, "Error: Empty file name", Toast.LENGTH_LONG).show();
                        return;
                    }
                    File newDir = new File(activity.fPasswordListView.fCurrentDir + "/" + str);
                    // mkdir returns false when the folder exists or its parent is missing; the
                    // list is refreshed in either case.
                    if (!newDir.mkdir()) {
                        Toast.makeText(activity, "Error: cannot create folder", Toast.LENGTH_LONG).show();
                    }
                    activity.fPasswordListView.refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.add_title)
                .show();
    }

    /**
     * Shows the generator wizard and, on confirm, writes a password built from the wizard's
     * settings through the file interface the factory picks for this file.
     */
    protected void GeneratePassword(File file, boolean removeInCaseOfError) {
        PasswordGeneratorWizard generatorWizard = new PasswordGeneratorWizard(this);
        final MainActivity activity = this;

        AlertPromptGenerator.StaticMake(this)
                .setCancelable(true)
                .setView(generatorWizard)
                .setPositiveButton(R.string.add, (d, v) -> {
                    IFileInterface iface =
                            FileInterfaceFactory.GetFileInterface(activity, PasswordPickerFactory.GetPasswordPicker(activity), file);
                    try {
                        // Success needs no action; errors are posted to the UI thread so the Toast
                        // and log run there whatever thread WriteFile reports from.
                        iface.WriteFile(PasswordGenerator.generate(generatorWizard), new OnResponseListener<Void>() {
                            @Override
                            public void OnResponse(Void value) {
                            }

                            @Override
                            public void OnError(String userMsg, Throwable exception) {
                                activity.runOnUiThread(() -> {
                                    Toast.makeText(activity, "Error: " + userMsg, Toast.LENGTH_LONG).show();
                                    activity.log.log(Level.WARNING, userMsg, exception);
                                });
                            }
                        });
                    } catch (IFileInterface.InvalidPasswordException e) {
                        // Only this synchronously thrown failure deletes the file; an error
                        // reported through OnError leaves it in place.
                        if (removeInCaseOfError) {
                            file.delete();
                        }
                        activity.log.log(Level.WARNING, e.getMessage(), e);
                        Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        // Refresh so a deleted file disappears from the list.
                        activity.fPasswordListView.refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.generate_title)
                .show();
    }

    /**
     * The path travels as an absolute string and the flag under INTENT_EDIT; CreateNewPassword
     * passes true, while a tap on a list entry passes false.
     */
    protected void EditFile(File file, boolean generatePasswordAfter) {
        Intent i = new Intent(this, EditPasswordActivity.class);
        i.putExtra(EditPasswordActivity.INTENT_PATH, file.getAbsolutePath());
        i.putExtra(EditPasswordActivity.INTENT_EDIT, generatePasswordAfter);
        startActivity(i);
    }

    protected void ShowSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void OnPasswordClicked(File file) {
        EditFile(file, false);
    }

    @Override
    public void OnRemovePassword(File file) {
        final MainActivity activity = this;
        AlertPromptGenerator.StaticMake(this)
                .setTitle(R.string.are_you_sure)
                .setView(new TextView(this).SetText(
                                String.format(getString(R.string.about_to_rm_file), file.getName())))
                .setPositiveButton(R.string.ok, (d, v) -> {
                    // The file is moved to the trash only here, on OK, and the list refreshed
                    // again after it.
                    FileUtils.TrashFile(file);
                    activity.fPasswordListView.refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Runs as soon as the prompt is shown, before the user answers, so it does not yet reflect
        // the removal.
        fPasswordListView.refresh();
    }

    /**
     * Shared by the confirmed and the unconfirmed paths of OnRemoveDirectory.
     */
    private void DoRemoveDir(File file) {
        FileUtils.rmdir(file);
        fPasswordListView.refresh();
    }

    @Override
    public void OnRemoveDirectory(File file) {
        final MainActivity activity = this;
        // A folder with any entries needs confirmation; an empty one is removed at once.
        if (file.listFiles().length > 0) {
            AlertPromptGenerator.StaticMake(this)
                    .setTitle(R.string.are_you_sure)
                    .setView(new TextView(this).SetText(R.string.about_to_rm_directory))
                    .setPositiveButton(R.string.ok, (d, v) -> activity.DoRemoveDir(file))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            DoRemoveDir(file);
        }
    }

    @Override
    public void OnRestorePassword(File file) {
        FileUtils.RestoreFile(file);
        fPasswordListView.refresh();
    }

    @Override
    public void OnCopyToClipboard(File file) {
        // Reads the file through the interface picked for it, using the password picker when a key
        // is needed, and handles the result in the callbacks below.
        FileInterfaceFactory.GetFileInterface(this, PasswordPickerFactory.GetPasswordPicker(this), file)
                .ReadFile(new OnResponseListener<String>() {
                    @Override
                    public void OnResponse(String value) {
                        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        // Without a clipboard service nothing is copied and no message is shown.
                        if (cm != null) {
                            ClipData cd = ClipData.newPlainText("password", value);
                            cm.setPrimaryClip(cd);
                            Toast.makeText(MainActivity.this, getString(R.string.copied_clipboard), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void OnError(String userMsg, Throwable exception) {
                        Toast.makeText(MainActivity.this, "Error: " + userMsg, Toast.LENGTH_LONG).show();
                        MainActivity.this.log.log(Level.WARNING, userMsg, exception);
                    }
                });
    }

    @Override
    public void OnEncryptionInformation(File file) {
        Intent i = new Intent(MainActivity.this, EncryptionInformationActivity.class);
        i.putExtra(EncryptionInformationActivity.FILE_PATH, file.getAbsolutePath());
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back first moves the list up one folder; only when ShowParent reports it did not move
        // does the default back handling, which closes the screen, run.
        if (!fPasswordListView.ShowParent()) {
            super.onBackPressed();
        }

    }
}
