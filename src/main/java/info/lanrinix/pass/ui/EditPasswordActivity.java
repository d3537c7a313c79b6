/*
 * Shows the decrypted text of one password file, named by the path extra, for editing, and writes
 * the edited text back to it. onCreate needs the path, wires the show-password checkbox and the
 * Save button, then calls populateContent, which reads the file asynchronously and keeps the field
 * and Save disabled until the text arrives. Reading and saving each get a file interface from
 * FileInterfaceFactory together with a password picker, and both report back through
 * OnResponseListener callbacks. A successful save finishes the activity, while errors are shown as
 * a toast and logged. The menu opens encryption details for the same file or a sync screen.
 */
package info.lanrinix.pass.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.IFileInterface;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.passwordPicker.PasswordPickerFactory;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EditPasswordActivity extends AppCompatActivity {
  static final Logger log = Logger.getLogger(EditPasswordActivity.class.getName());

  /**
   * Intent extra keys: the path extra is required, and the edit flag defaults to true when absent.
   */
  public static final String INTENT_PATH = "EditPasswordActivity_PATH";
  public static final String INTENT_EDIT = "EditPasswordActivity_EDIT";

  protected File fOutputFile;
  protected AppCompatEditText fTextEdit;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.editpassword_menu, menu);
    // The sync entry is offered only when the settings return a version-control setup.
    if (SettingsManager.GetVCS(this) == null) {
      menu.removeItem(R.id.id_sync);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.encryption_information) {
      Intent intent = new Intent(this, EncryptionInformationActivity.class);
      // fOutputFile is set in onCreate before the menu is built, so its path is available here.
      intent.putExtra(EncryptionInformationActivity.FILE_PATH, fOutputFile.getAbsolutePath());
      startActivity(intent);

      return true;
    }
    if (id == R.id.id_sync) {
      startActivity(new Intent(this, GitPullActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pass_edit);

    final String lPath = getIntent().getStringExtra(INTENT_PATH);
    // Without a path there is no file to read or write, so the activity is closed and the error is
    // raised.
    if (lPath == null) {
      finish();
      throw new RuntimeException("Error: unset PATH");
    }
    fOutputFile = new File(lPath);
    fTextEdit = findViewById(R.id.password_edit);

    final EditPasswordActivity activity = this;

    ((AppCompatCheckBox) findViewById(R.id.showPasswordCheckbox))
      .setOnCheckedChangeListener((buttonView, isChecked) -> {
        // The selection end is captured and restored so the cursor stays where it was across the
        // input type change.
        int selectionEnd = activity.fTextEdit.getSelectionEnd();
        // Text class and multi-line are kept in both states, and only the variation flips between
        // masked and visible.
        activity.fTextEdit.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                (buttonView.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        activity.fTextEdit.setSelection(selectionEnd);
      });

    findViewById(R.id.saveButton).setOnClickListener((v) -> {
      Editable text = activity.fTextEdit.getText();
      // A null Editable is written as an empty string, so the file is still saved.
      final String password = text == null ? "" : text.toString();
      try {
        // A fresh file interface is built on each save, so the current password picker is used.
        final IFileInterface ifi
          = FileInterfaceFactory.GetFileInterface(activity, PasswordPickerFactory.GetPasswordPicker(activity), activity.fOutputFile);
        ifi.WriteFile(password, new OnResponseListener<Void>() {
          @Override
          public void OnResponse(Void obj) {
            finish();
          }

          @Override
          public void OnError(String message, Throwable throwable) {
            // The callback may arrive off the UI thread, so the toast and log are posted to it.
            runOnUiThread(() -> {
              Toast.makeText(EditPasswordActivity.this, "Error: " + message, Toast.LENGTH_LONG).show();
              log.log(Level.WARNING, message, throwable);
            });
          }
        });
      } catch (IFileInterface.InvalidPasswordException e) {
        log.log(Level.WARNING, e.getMessage(), e);
        Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
    });

    // When not editing, the field gets no focus and the text is shown unmasked by checking the
    // checkbox.
    boolean edit = getIntent().getBooleanExtra(INTENT_EDIT, true);
    populateContent(edit);
    if (!edit) {
      ((AppCompatCheckBox) findViewById(R.id.showPasswordCheckbox)).setChecked(true);
    }
  }

  protected void populateContent(final boolean requestFocus) {
    // The field stays disabled until the text arrives, so nothing typed is overwritten by setText,
    // and so does Save, so the file is not written over before it is read.
    fTextEdit.setEnabled(false);
    findViewById(R.id.saveButton).setEnabled(false);

    final IFileInterface fileInterface
      = FileInterfaceFactory.GetFileInterface(this, PasswordPickerFactory.GetPasswordPicker(this), fOutputFile);
    fileInterface.ReadFile(new OnResponseListener<String>() {
      @Override
      public void OnResponse(String obj) {
        // UI changes from the read callback are posted to the UI thread.
        runOnUiThread(() -> {
          fTextEdit.setEnabled(true);
          findViewById(R.id.saveButton).setEnabled(true);
          fTextEdit.setText(obj);
          if (requestFocus) {
            // The cursor goes to the end of the loaded text; for a 12-character text, selection is
            // set to 12.
            fTextEdit.setSelection(obj.length());
            fTextEdit.requestFocus();
          }
        });
      }

      @Override
      public void OnError(String message, Throwable throwable) {
        runOnUiThread(() -> {
          Toast.makeText(EditPasswordActivity.this, "Error: " + message, Toast.LENGTH_LONG).show();
          log.log(Level.WARNING, message, throwable);
          // A failed read closes the activity, so Save is never enabled over a file that was not
          // read.
          finish();
        });
      }
    });
  }
}
