/*
 * An input method that types stored passwords into the focused field. onCreateInputView builds a
 * keyboard holding a password list rooted at the password directory. Picking an entry decrypts it
 * through the interface chosen by the file's extension and commits the text. The generate button
 * runs two chained dialogs: CreatePassword makes an empty file, then GeneratePassword fills it and
 * commits the new password, deleting the file if generation or writing fails. fInputView and
 * fPasswordListView are set only in onCreateInputView and are read by every later step, so those
 * steps assume the view already exists.
 */
package info.lanrinix.pass.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import info.lanrinix.pass.R;
import info.lanrinix.pass.generator.PasswordGenerator;
import info.lanrinix.pass.generator.ui.PasswordGeneratorWizard;
import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.IFileInterface;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.MainActivity;
import info.lanrinix.pass.ui.alertPrompt.ServiceAlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.views.SimpleTextEditWithKeyboard;
import info.lanrinix.pass.ui.passwordList.PasswordClickListener;
import info.lanrinix.pass.ui.passwordList.PasswordListView;
import info.lanrinix.pass.ui.passwordPicker.PasswordPickerFactory;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputService extends InputMethodService implements PasswordClickListener {

	private static final Logger log = Logger.getLogger(InputService.class.getName());
	/**
	 * Built together with fInputView; its fCurrentDir decides where new files are created, and
	 * refresh is called after a file is added or removed.
	 */
	protected PasswordListView fPasswordListView;
	protected View fInputView;

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);
		// Input can start before the view is created, so the list may still be null; otherwise it
		// is reset each time the keyboard is shown.
		if (fPasswordListView != null) {
			fPasswordListView.reset();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateInputView() {
		fInputView = LayoutInflater.from(this).inflate(R.layout.input, null, false);
		fPasswordListView = new PasswordListView<>(this, PathUtils.GetPassDir(this));
		((ScrollView) fInputView.findViewById(R.id.passwordListContainer)).addView(fPasswordListView);
		InputService service = this;

		// Opens the system keyboard picker so the user can switch away from this keyboard.
		fInputView.findViewById(R.id.prevButton).setOnClickListener(view -> {
			InputMethodManager systemService = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (systemService == null) {
				Toast.makeText(service, "Android error", Toast.LENGTH_LONG).show();
				log.log(Level.SEVERE, "Cannot get Input method service");
			} else {
				systemService.showInputMethodPicker();
			}
		});

		// Deletes one character before the cursor in the target field.
		fInputView.findViewById(R.id.backspaceButton)
			.setOnClickListener(view -> service.getCurrentInputConnection().deleteSurroundingText(1, 0));

		fInputView.findViewById(R.id.generateButton).setOnClickListener(view -> service.CreatePassword());

		// FLAG_ACTIVITY_NEW_TASK is needed because a service, not an activity, starts
		// MainActivity.
		fInputView.findViewById(R.id.openAppButton)
			.setOnClickListener(view -> service.startActivity(new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));

		return fInputView;
	}

	/**
	 * Asks for a file name, creates the empty file, then hands it to GeneratePassword. An empty
	 * name or an existing file stops the flow with a toast before any password is made.
	 */
	protected void CreatePassword() {
		InputService service = this;

		// Create file
		new ServiceAlertPromptGenerator(fInputView)
			.Generate(this)
			.setCancelable(true)
			.setView(new SimpleTextEditWithKeyboard(this))
			.setPositiveButton(R.string.add, (dialog, view) -> {
				String fileName = ((SimpleTextEditWithKeyboard) view).getStr();
				if (fileName.length() == 0) {
					Toast.makeText(service, "Error: Empty file name", Toast.LENGTH_LONG).show();
					return;
				}
				// The name gets the default encryption type's suffix, so GetEncryptionMethod later
				// maps the file back to that type; e.g. current dir /p, name bank and type GPG
				// give /p/bank.gpg.
				File file = new File(fPasswordListView.fCurrentDir
					+ "/"
					+ fileName
					+ FileInterfaceFactory.GetExtension(SettingsManager.GetDefaultEncryptionType(service)));
				try {
					// createNewFile returns false without throwing when the file exists: an existing
					// file is refused, so its password is not generated over.
					if (!file.createNewFile()) {
						Toast.makeText(service, "Error: File already exists", Toast.LENGTH_LONG).show();
						return;
					}
					// Refreshes before generating, so the new entry shows even if the generation
					// dialog is then cancelled.
					fPasswordListView.refresh();
				} catch (IOException e) {
					Toast.makeText(service, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					log.log(Level.WARNING, e.getMessage(), e);
					return;
				}
				// Reached only after the file was newly created.
				GeneratePassword(file);
			})
			.setNegativeButton(R.string.cancel, null)
				 .setTitle(R.string.add_title)
				 .show();
	}

	/**
	 * Shows the generator wizard; on confirm, a password is built from the wizard's settings and
	 * written through the interface picked for the file's extension. Cancelling leaves the empty
	 * file in place.
	 */
	protected void GeneratePassword(final File file) {
		// Generate password
		final PasswordGeneratorWizard wizard = new PasswordGeneratorWizard(this);
		InputService service = this;

		new ServiceAlertPromptGenerator(fInputView)
			.Generate(this)
			.setCancelable(true)
			.setView(wizard)
			.setPositiveButton(R.string.add, (dialog, view) -> {

				IFileInterface fileInterface =
					FileInterfaceFactory.GetFileInterface(service, PasswordPickerFactory.GetPasswordPicker(service), file);
				String password;
				try {
					// Both generate and WriteFile can throw InvalidPasswordException; either way
					// the catch below deletes the file and refreshes the list.
					password = PasswordGenerator.generate(wizard);
					fileInterface.WriteFile(password, new OnResponseListener<Void>() {
						@Override
						public void OnResponse(Void response) {
							// The password is typed only after the write reports success, so a
							// typed password has a saved copy.
							service.sendPassword(password);
						}

						@Override
						public void OnError(String error, Throwable err) {
							// A failed write removes the new file, as a rejected password does.
							file.delete();
							log.log(Level.WARNING, error, err);
							Toast.makeText(service, "Error: " + error, Toast.LENGTH_LONG).show();
							fPasswordListView.refresh();
						}
					});
				} catch (IFileInterface.InvalidPasswordException e) {
					file.delete();
					log.log(Level.WARNING, e.getMessage(), e);
					Toast.makeText(service, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					fPasswordListView.refresh();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			    .setTitle(R.string.generate_title)
			    .show();
	}

	/**
	 * Commits the text with the cursor placed after it, then ends the input session.
	 */
	public void sendPassword(String password) {
		getCurrentInputConnection().commitText(password, 1);
		onFinishInput();
	}

	@Override
	public void OnPasswordClicked(File file) {
		FileInterfaceFactory
			.GetFileInterface(this, PasswordPickerFactory.GetPasswordPicker(this, fInputView), file)
			.ReadFile(new OnResponseListener<String>() {
				@Override
				public void OnResponse(String password) {
					InputService.this.sendPassword(password);
				}
				@Override
				public void OnError(String error, Throwable err) {
					Toast.makeText(InputService.this, "Error: " + error, Toast.LENGTH_LONG).show();
					log.log(Level.SEVERE, error, err);
				}
			});
	}

}
