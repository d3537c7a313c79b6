/*
 * Displays the name and encryption method of one encrypted file, named by the FILE_PATH extra, and
 * lets the user switch its encryption method or move it to the trash. Changing the method lists
 * every method from FileInterfaceFactory as a radio button, checks the current one, and on
 * confirmation builds a new path by swapping the extension and hands both files to
 * FileMigratoryUtils.MigratePassword. When migration succeeds, fEncrypted is replaced by the new
 * file and FillView redraws the title and labels from it. Removing asks for confirmation, trashes
 * the file and closes the activity.
 */
package info.lanrinix.pass.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.MenuItem;
import android.widget.RadioGroup;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.FileMigratoryUtils;
import info.lanrinix.pass.io.FileUtils;
import info.lanrinix.pass.io.IFileInterface;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.alertPrompt.AlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.views.TextView;
import info.lanrinix.pass.ui.passwordPicker.PasswordPickerFactory;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

public class EncryptionInformationActivity extends AppCompatActivity {
  private static final Logger log = Logger.getLogger(EncryptionInformationActivity.class.getName());

  /**
   * The key is prefixed with the class name so it does not clash with other extras.
   */
  public static final String FILE_PATH = EncryptionInformationActivity.class.getName() + "FILE_PATH";
  /**
   * The file currently shown; it is replaced after a successful migration.
   */
  File fEncrypted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final String path = getIntent().getStringExtra(FILE_PATH);
    // Without a path the activity closes before any layout is set.
    if (path == null) {
      finish();
      return;
    }

    fEncrypted = new File(path);

    setContentView(R.layout.activity_encryption_infos);

    final EncryptionInformationActivity activity = this;

    findViewById(R.id.change_encryption_method).setOnClickListener((v) -> {
      final RadioGroup radioGroup = new RadioGroup(activity);

      final SettingsManager.EncryptionType currentEncMethodID = FileInterfaceFactory.GetEncryptionType(fEncrypted);

      for (Map.Entry<SettingsManager.EncryptionType, String> entry : FileInterfaceFactory.GetEncryptionMethodNames(getResources())) {
        AppCompatRadioButton radioButton = new AppCompatRadioButton(activity);
        // Each button's id is the method's integer value, so the checked id maps back to a method
        // through FromInt.
        radioButton.setId(entry.getKey().IntValue());
        radioButton.setText(entry.getValue());
        radioGroup.addView(radioButton);
        if (currentEncMethodID.equals(entry.getKey())) {
          radioGroup.check(radioButton.getId());
        }
      }

      AlertPromptGenerator.StaticMake(activity)
        .setView(radioGroup)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.change, (dialog, which) -> {
          // Choosing the current method again does nothing.
          if (radioGroup.getCheckedRadioButtonId() != currentEncMethodID.IntValue()) {
            String pathToChange = activity.fEncrypted.getAbsolutePath();
            String oldExtension = FileInterfaceFactory.GetExtension(currentEncMethodID);
            SettingsManager.EncryptionType newEncryption = SettingsManager.EncryptionType.FromInt(radioGroup.getCheckedRadioButtonId());
            // With an old extension ".x" and a new ".y", "site.x" becomes "site" and then
            // "site.y"; a path not ending in ".x" simply gets ".y" appended, giving "site.y" from
            // "site".
            if (pathToChange.endsWith(oldExtension)) {
              pathToChange = pathToChange.substring(0, pathToChange.length() - oldExtension.length());
            }
            pathToChange += FileInterfaceFactory.GetExtension(newEncryption);
            final File file = new File(pathToChange);

            log.info("Migrating from " + fEncrypted.getAbsolutePath() + " to " + pathToChange);
            FileMigratoryUtils.MigratePassword(activity, fEncrypted, file, PasswordPickerFactory.GetPasswordPicker(activity),
              new OnResponseListener<Void>() {
                @Override
                public void OnResponse(Void obj) {
                  // Only on success is the shown file switched and the view refreshed.
                  fEncrypted = file;
                  FillView();
                }

                @Override
                public void OnError(String message, Throwable throwable) {
                }
              }, true);
          }
        })
        .setTitle(R.string.change_encryption_method)
        .show();
    });

    findViewById(R.id.remove).setOnClickListener((v) -> {
      AlertPromptGenerator.StaticMake(activity)
        .setTitle(R.string.are_you_sure)
        .setView(
          new TextView(activity)
            .SetText(String.format(activity.getString(R.string.about_to_rm_file), activity.fEncrypted.getName()))
        )
        .setPositiveButton(R.string.ok, (dialog, which) -> {
          // The file is trashed before finishing, so this screen is never left showing a removed
          // file.
          FileUtils.TrashFile(activity.fEncrypted);
          activity.finish();
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    });

    FillView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button closes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Title and labels are derived from fEncrypted, so this must run after fEncrypted changes; the
   * title drops the extension, and no password picker is passed since only the method name is
   * read.
   */
  final void FillView() {
    setTitle(FileUtils.TrimExtension(fEncrypted.getName()));
    final IFileInterface ifi = FileInterfaceFactory.GetFileInterface(this, null, fEncrypted);
    ((AppCompatTextView) findViewById(R.id.filepath)).setText(fEncrypted.getName());
    ((AppCompatTextView) findViewById(R.id.enc_method)).setText(ifi.GetMethodName());
  }
}
