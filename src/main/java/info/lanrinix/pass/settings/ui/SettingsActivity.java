/*
 * Builds the app's settings screen as a list of headers, one pane on most devices and two side by
 * side on extra-large screens, with one nested preference fragment per header. Each fragment loads
 * its own XML, attaches click or change listeners that write through SettingsManager or the GPG
 * storage engine, and then refreshes summaries and enabled states from what is stored.
 * isValidFragment limits which fragments the activity will host. The VCS fragment hides and
 * restores Git-only preferences after every change and fills its branch list when an asynchronous
 * answer arrives, while the GPG fragment imports, generates, protects and shares a key.
 */
package info.lanrinix.pass.settings.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import info.lanrinix.pass.R;
import info.lanrinix.pass.git.GitInterface;
import info.lanrinix.pass.git.GitInterfaceFactory;
import info.lanrinix.pass.git.entities.GitRef;
import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.FileMigratoryUtils;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.pgp.GPGStorageEngine;
import info.lanrinix.pass.io.pgp.GPGUtil;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.settings.SettingsManager.EncryptionType;
import info.lanrinix.pass.settings.SettingsManager.Git;
import info.lanrinix.pass.ui.GitPullActivity;
import info.lanrinix.pass.ui.alertPrompt.AlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.views.TextView;
import info.lanrinix.pass.ui.alertPrompt.views.UsernameAndEmail;
import info.lanrinix.pass.ui.passwordPicker.PasswordPickerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

	/**
	 * Static so the nested static fragments can use it; the only use shown is when writing the
	 * exported key to the cache fails.
	 */
	private final static Logger log = Logger.getLogger(SettingsActivity.class.getName());

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// screenLayout packs several fields into one int, so the mask keeps only the size bits,
		// and the >= test makes any size class at or above XLARGE count as extra-large.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}

	/**
	 * Set up the {@link android.support.v7.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// The action bar can be absent, for example under a theme without one, so the Up button is
		// only turned on when a bar exists.
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		// The Up button arrives as android.R.id.home and is treated as Back, returning to the
		// previous screen; the fragments' own handlers instead start SettingsActivity again.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Two panes are used only on extra-large screens; every other size gets the single header
		// list.
		return isXLargeTablet(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Every header loaded here names a fragment that must also pass isValidFragment, or the
		// system refuses to show it.
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	/**
	 * This method stops fragment injection in malicious applications.
	 * Make sure to deny any unknown fragments here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Any fragment class name not matched here is refused when a header or an incoming intent
		// asks for it, so a new fragment class must be added to this list before it can be shown.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName)
				|| EncryptionPreferenceFragment.class.getName().equals(fragmentName)
				|| VCSPreferenceFragment.class.getName().equals(fragmentName)
				|| GPGPreferenceFragment.class.getName().equals(fragmentName)
				|| PasswordPreferenceFragment.class.getName().equals(fragmentName)
				;
	}

	/**
	 * This fragment shows password preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class PasswordPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			// The XML must contain the id_pwd_password preference, which the lookup below and
			// UpdateSummary both depend on.
			addPreferencesFromResource(R.xml.pref_enc_password);
			setHasOptionsMenu(true);

			final PreferenceFragment fragment = this;
			Preference passwordPreference = findPreference(getString(R.string.id_pwd_password));
			// Sets the summary from the stored state before any click, so the screen shows at once
			// whether a password already exists.
			UpdateSummary();
			passwordPreference.setOnPreferenceClickListener(preference -> {
				// The editor starts at the new-password step; on success the callback stores the
				// password, refreshes the summary and then offers to re-encrypt the existing
				// files.
				PasswordPickerFactory.GetPasswordEditor(fragment.getActivity())
						.SetStep(FileInterfaceFactory.ChangePasswordGetter.eStep.eNewPassword)
						.GetPassword(new FileInterfaceFactory.OnPasswordEnteredListener() {

							@Override
							public boolean OnResponse(String password) {
								// Saved before UpdateSummary runs so HasPassword already sees the
								// new password; the migration offered below runs only if the user
								// answers yes.
								SettingsManager.SetPassword(fragment.getActivity(), password);
								UpdateSummary();
								// Offer to re-encrypt the existing password files with the new password
								AlertPromptGenerator.StaticMake(fragment.getActivity())
										.setTitle(R.string.update_password)
										.setView(new TextView(fragment.getActivity()).SetText(R.string.update_password_confirm))
										.setPositiveButton(R.string.yes, (dialog, which) ->
												FileMigratoryUtils.MigratePasswordToPassword(fragment.getActivity(), PasswordPickerFactory.GetPasswordPicker(fragment.getActivity())))
										.setNegativeButton(R.string.no, null)
										.show();
								return true;
							}

							// Editor errors are ignored, so the stored password and the summary
							// stay as they were.
							@Override
							public void OnError(String errorMessage, Throwable e) {

							}
						});
				return true;
			});
		}
		/**
		 * Shows the change-password text when HasPassword is true and the create-password text
		 * otherwise; it is called on creation and after each new password.
		 */
		final void UpdateSummary(){
			findPreference(getString(R.string.id_pwd_password))
					.setSummary(SettingsManager.HasPassword(getActivity())
							? R.string.pref_summary_pwd_password
							: R.string.pref_summary_pwd_new_password);
		}
	}

	public static class GPGPreferenceFragment extends PreferenceFragment {

		/**
		 * Passed to startActivityForResult and checked again in onActivityResult to recognise the
		 * key-file picker's result.
		 */
		public static final int ACTIVITY_REQUEST_CODE_BROWSE_GPG = 1;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_gpg);
			setHasOptionsMenu(true);

			final GPGPreferenceFragment instance = this;

			findPreference(this.getResources().getString(R.string.id_gpg_key_file))
					.setOnPreferenceClickListener(preference -> {
						// Any MIME type is accepted, and CATEGORY_OPENABLE limits the picker to
						// items that can be opened as a stream, which onActivityResult reads
						// through the content resolver.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						// Started from the fragment, not the activity, so the result is delivered
						// to this fragment's onActivityResult.
						instance.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_BROWSE_GPG);
						return true;
					});

			findPreference(this.getResources().getString(R.string.id_gpg_generate))
					.setOnPreferenceClickListener(preference -> {
						AlertPromptGenerator.StaticMake(instance.getActivity())
								.setView(new UsernameAndEmail(getActivity()))
								.setTitle(R.string.pref_gpg_title_username_mail)
								.setPositiveButton(R.string.ok, (dialog, view) -> {
									// The dialog's positive listener receives the prompt's view,
									// which is the UsernameAndEmail set just above, so this cast
									// matches it.
									UsernameAndEmail uae = (UsernameAndEmail)view;
									// The generated key bytes replace the stored key content; the
									// label is then refreshed and the user is asked right away to
									// protect the new key with a password.
									byte[] generatedKey = GPGUtil.Generate(uae.GetUserAndEmail());
									GPGStorageEngine.GetDefaultEngine(getActivity())
											.SetGPGKeyContent(new ByteArrayInputStream(generatedKey));
									updateGpgFileLabel();
									GPGSetPassword();
								})
								.setNegativeButton(R.string.cancel, null)
								.show();
						return true;
					});

			findPreference(this.getResources().getString(R.string.id_gpg_password))
					.setOnPreferenceClickListener(preference -> {
						GPGSetPassword();
						return true;
					});

			findPreference(this.getResources().getString(R.string.id_gpg_export))
					.setOnPreferenceClickListener(v -> {
						// If CheckIsPasswordProtected throws an IOException, the click returns
						// false and nothing is exported.
						try {
							// Ask for confirmation before sharing a key that has no password
							if (!GPGUtil.CheckIsPasswordProtected(instance.getActivity())){
								AlertPromptGenerator.StaticMake(instance.getActivity())
										.setCancelable(true)
										.setPositiveButton(R.string.yes, (dialog, view) -> {
											instance.DoExportKey();
										})
										.setNegativeButton(R.string.no, null)
										.setTitle(R.string.are_you_sure)
										.setView(new TextView(getActivity()).SetText(R.string.unprotected_key))
										.show();
							}
							else
								instance.DoExportKey();
							return true;
						} catch (IOException e) {
							return false;
						}
					});

			this.updateGpgFileLabel();
		}

		/**
		 * Hands the password editor to GPGUtil.ChangePassword; its listener refreshes the label on
		 * success and shows a toast on error, and an IOException thrown at once also ends in a
		 * toast.
		 */
		private void GPGSetPassword() {
			try {
				GPGUtil.ChangePassword(getActivity(), PasswordPickerFactory.GetPasswordEditor(getActivity()), new OnResponseListener<Void>(){
					@Override
					public void OnResponse(Void v) {
						updateGpgFileLabel();
					}

					@Override
					public void OnError(String errorMessage, Throwable e) {
						Toast.makeText(GPGPreferenceFragment.this.getActivity(), "Error: " + errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			} catch (IOException e) {
				Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// Also refreshes the label straight away, whether or not the listener has been called
			// yet.
			this.updateGpgFileLabel();
		}

		private void DoExportKey() {
			// Always the same name in the app's cache directory, so each export overwrites the
			// previous file.
			File file = new File(getActivity().getCacheDir().getAbsolutePath() + "/secret_key.gpg");
			try {
				// createNewFile returns false if the file already exists; the FileOutputStream
				// then truncates it anyway, so old content never mixes with the new key.
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				GPGStorageEngine.GetDefaultEngine(getActivity()).ExportGPGKeyContent(fOut);
				fOut.close();
			} catch (IOException e1) {
				Toast.makeText(getActivity(), "Cannot prepare key for sharing: " + e1.getMessage(), Toast.LENGTH_LONG).show();
				log.log(Level.SEVERE, "Cannot write key to cache", e1);
				// Returns before the share step, so no intent is built for a file that was not
				// fully written.
				return;
			}

			// The authority packageName + ".provider" has to match a FileProvider declared by the
			// app, and that provider's paths must cover the cache directory, or getUriForFile
			// throws.
			Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
			// The read grant travels with the intent, so only the app the user picks can read the
			// exported file, and only for as long as it handles the share.
			Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
					.setStream(uri)
					.setType("application/octet-stream")
					.getIntent()
					.setData(uri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The chooser is titled with the text of R.string.id_gpg_export and lets the user pick
			// the app that receives the key file.
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.id_gpg_export)));
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
			// Other request codes and cancelled picks are ignored entirely, and in that case the
			// label is not refreshed.
			if (requestCode == ACTIVITY_REQUEST_CODE_BROWSE_GPG
					&& resultCode == Activity.RESULT_OK) {
				boolean isSuccess;
				try {
					// A result without a URI counts as a failed import, giving the import-failed
					// toast.
					Uri uri = resultData.getData();
					if (uri != null)
						isSuccess = GPGStorageEngine.GetDefaultEngine(getActivity())
								.SetGPGKeyContent(getActivity().getContentResolver().openInputStream(uri));
					else
						isSuccess = false;
					// The toast reflects the boolean returned by SetGPGKeyContent.
					Toast.makeText(getActivity(), getResources().getString(isSuccess ? R.string.gpg_import_ok : R.string.gpg_import_ko), Toast.LENGTH_LONG).show();
				} catch (FileNotFoundException e) {
					// When the chosen item cannot be opened, RemoveGpgKey is called on the engine
					// before the label refresh below.
					Toast.makeText(getActivity(), getResources().getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
					GPGStorageEngine.GetDefaultEngine(getActivity()).RemoveGpgKey();
				}
				this.updateGpgFileLabel();
			}
		}

		/**
		 * Keeps the key-file summary and the enabled state of the password and export entries in
		 * step with HasGPGKey; it runs after every change to the key.
		 */
		protected void updateGpgFileLabel() {
			if (GPGStorageEngine.GetDefaultEngine(getActivity()).HasGPGKey()) {
				findPreference(this.getResources().getString(R.string.id_gpg_key_file))
						.setSummary(GPGUtil.GetGPGKeyName(getActivity()));
				findPreference(this.getResources().getString(R.string.id_gpg_password))
						.setEnabled(true);
				findPreference(this.getResources().getString(R.string.id_gpg_export))
						.setEnabled(true);
			} else {
				findPreference(this.getResources().getString(R.string.id_gpg_key_file))
						.setSummary(R.string.pref_summary_gpg_key_file);
				findPreference(this.getResources().getString(R.string.id_gpg_password))
						.setEnabled(false);
				findPreference(this.getResources().getString(R.string.id_gpg_export))
						.setEnabled(false);
			}
		}
	}

	/**
	 * This fragment shows version control preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class VCSPreferenceFragment extends PreferenceFragment {

		/**
		 * Keyed by string resource id, it holds preferences taken off the screen so that
		 * FindPreference can put them back; an id stays here only while its preference is hidden.
		 */
		final SparseArray<Preference> hiddenPreferences = new SparseArray<Preference>();

		@Override
		public void onCreate(Bundle savedInstanceState) {

			// Saves the new value, then refreshes the whole screen
			abstract class PrefListener implements Preference.OnPreferenceChangeListener {
				/**
				 * Saves first, then reload rebuilds the visible preferences from the stored
				 * config; returning true lets the preference keep its new value.
				 */
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					savePref(preference, newValue);
					reload();
					return true;
				}
				abstract void savePref(Preference preference, Object newValue);
			}
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_vcs);
			setHasOptionsMenu(true);

			// Turning the switch on stores a new Git config and turning it off stores null, which
			// reload treats as disabled and answers by hiding every Git preference.
			findPreference(this.getResources().getString(R.string.id_vcs_enable))
					.setOnPreferenceChangeListener(new PrefListener(){
						@Override
						void savePref(Preference preference, Object newValue) {
							if((boolean)newValue)
								SettingsManager.SetVCS(getActivity(), new Git());
							else
								SettingsManager.SetVCS(getActivity(), null);
						}});

			findPreference(this.getResources().getString(R.string.id_vcs_list))
					.setOnPreferenceChangeListener(new PrefListener() {
						@Override
						void savePref(Preference preference, Object newValue) {
							SettingsManager.VCS current = SettingsManager.GetVCS(getActivity());
							// List values are string indexes, and only 0, meaning Git, is handled;
							// any other value saves nothing, but reload still runs.
							int idx = Integer.parseInt((String) newValue);
							switch (idx) {
								case 0:
									SettingsManager.VCS git = new Git();
									// The list is only enabled while a VCS is set (see reload), so
									// current is expected to be non-null; picking the type already
									// in use keeps the existing Git settings instead of replacing
									// them.
									if (!current.GetName().equals(git.GetName()))
										SettingsManager.SetVCS(getActivity(), git);
									break;
							}
						}
					});

			findPreference(this.getResources().getString(R.string.id_vcs_git_url))
					.setOnPreferenceChangeListener(new PrefListener(){
						@Override void savePref(Preference preference, Object newValue) {
							// Each Git field follows the same steps: read the stored Git, change
							// one field with surrounding whitespace trimmed (" user " becomes
							// "user") and write it back. The cast holds because these preferences
							// are only on screen while the config is Git.
							Git git = (Git)SettingsManager.GetVCS(getActivity());
							git.SetUrl(((String)newValue).trim());
							SettingsManager.SetVCS(getActivity(), git);
						}
					});

			findPreference(this.getResources().getString(R.string.id_vcs_git_user))
					.setOnPreferenceChangeListener(new PrefListener(){
						@Override void savePref(Preference preference, Object newValue) {
							Git git = (Git)SettingsManager.GetVCS(getActivity());
							git.SetUser(((String)newValue).trim());
							SettingsManager.SetVCS(getActivity(), git);
						}
					});

			findPreference(this.getResources().getString(R.string.id_vcs_git_pass))
					.setOnPreferenceChangeListener(new PrefListener(){
						@Override void savePref(Preference preference, Object newValue) {
							Git git = (Git)SettingsManager.GetVCS(getActivity());
							git.SetPassword(((String)newValue).trim());
							SettingsManager.SetVCS(getActivity(), git);
						}
					});

			findPreference(this.getResources().getString(R.string.id_vcs_git_ci_username))
					.setOnPreferenceChangeListener(new PrefListener(){
						@Override void savePref(Preference preference, Object newValue) {
							Git git = (Git)SettingsManager.GetVCS(getActivity());
							git.SetUsername(((String)newValue).trim());
							SettingsManager.SetVCS(getActivity(), git);
						}
					});

			findPreference(this.getResources().getString(R.string.id_vcs_git_ci_user_email))
					.setOnPreferenceChangeListener(new PrefListener(){
						@Override void savePref(Preference preference, Object newValue) {
							Git git = (Git)SettingsManager.GetVCS(getActivity());
							git.SetUserEmail(((String)newValue).trim());
							SettingsManager.SetVCS(getActivity(), git);
						}
					});

			findPreference(this.getResources().getString(R.string.id_vcs_git_branches))
					.setOnPreferenceChangeListener(new PrefListener() {
						@Override void savePref(Preference preference, Object newValue) {
							Git git = (Git)SettingsManager.GetVCS(getActivity());
							// The value saved here is a branch value from populateBranches, the
							// GetBranch of one ref, not its display name.
							git.SetBranch(((String)newValue).trim());
							SettingsManager.SetVCS(getActivity(), git);
						}
					});

			findPreference(this.getResources().getString(R.string.id_vcs_git_pull))
					.setOnPreferenceClickListener(preference -> {
						startActivity(new Intent(getActivity(), GitPullActivity.class));
						return true;
					});

			// Runs once on creation so the visible preferences already match the stored config
			// before the user changes anything.
			reload();
		}

		// Removes the preferences from the screen, keeping them aside so FindPreference can restore them
		private void RemovePrefs(int... ids){
			// Ids whose preference is already off the screen are skipped, so calling this twice
			// never overwrites a saved preference with null.
			for(int id : ids) {
				Preference toHide = findPreference(this.getResources().getString(id));
				if(toHide != null) {
					this.getPreferenceScreen().removePreference(toHide);
					hiddenPreferences.put(id, toHide);
				}
			}
		}

		// Finds a preference, putting it back on the screen if it was hidden
		private Preference FindPreference(int id){
			// A preference still on the screen is returned as it is; otherwise it is taken out of
			// hiddenPreferences and added back, and null comes back only if it is in neither
			// place.
			Preference p = findPreference(this.getResources().getString(id));
			if(p != null)
				return p;
			p = hiddenPreferences.get(id);
			// Dropped from the map once restored so that a later RemovePrefs can store it again.
			hiddenPreferences.remove(id);
			if(p != null)
				this.getPreferenceScreen().addPreference(p);
			return p;
		}

		protected void reload() {
			// Rebuilds the whole VCS screen from stored state; FindPreference is used for every
			// entry that RemovePrefs may have hidden, so each Git preference comes back before it
			// is filled.
			SettingsManager.VCS current = SettingsManager.GetVCS(getActivity());
			if (current != null) {
				((SwitchPreference) findPreference(this.getResources().getString(R.string.id_vcs_enable))).setChecked(true);
				ListPreference listPref = (ListPreference) FindPreference(R.string.id_vcs_list);
				listPref.setEnabled(true);

				if (current instanceof Git) {
					// Git sits at index 0 of the list, the same index savePref handles as case 0.
					listPref.setValueIndex(0);
					listPref.setSummary(listPref.getEntries()[0]);

					EditTextPreference urlPref = (EditTextPreference) FindPreference(R.string.id_vcs_git_url);
					Git git = (Git) current;
					urlPref.setSummary(git.GetUrl());
					urlPref.setText(git.GetUrl());

					// Called only to restore the category to the screen; the returned preference
					// is not needed.
					FindPreference(R.string.id_vcs_git_auth_category);
					EditTextPreference userPref = (EditTextPreference) FindPreference(R.string.id_vcs_git_user);
					userPref.setSummary(git.GetUser());
					userPref.setText(git.GetUser());
					EditTextPreference passPref = (EditTextPreference) FindPreference(R.string.id_vcs_git_pass);
					// The summary masks the password: an empty password shows nothing, any other
					// shows six asterisks whatever its length, and the real value stays in the
					// text for editing.
					passPref.setSummary(git.GetPassword().length() == 0 ? "" : "******");
					passPref.setText(git.GetPassword());

					FindPreference(R.string.id_vcs_git_commit_info_category);

					populateBranches((ListPreference) FindPreference(R.string.id_vcs_git_branches), git);
					FindPreference(R.string.id_vcs_git_pull);
					EditTextPreference userNickPref = (EditTextPreference)FindPreference(R.string.id_vcs_git_ci_username);
					userNickPref.setSummary(git.GetUsername());
					// The commit name and email fill the default value, while URL, user and
					// password above fill the text.
					userNickPref.setDefaultValue(git.GetUsername());
					EditTextPreference userMailPref = (EditTextPreference)FindPreference(R.string.id_vcs_git_ci_user_email);
					userMailPref.setSummary(git.GetUserEmail());
					userMailPref.setDefaultValue(git.GetUserEmail());
				} else {
					// A VCS that is not Git keeps the switch and list but hides every Git-specific
					// preference.
					RemovePrefs(
							R.string.id_vcs_git_url,
							R.string.id_vcs_git_user,
							R.string.id_vcs_git_pass,
							R.string.id_vcs_git_branches,
							R.string.id_vcs_git_pull,
							R.string.id_vcs_git_ci_username,
							R.string.id_vcs_git_ci_user_email,
							R.string.id_vcs_git_commit_info_category,
							R.string.id_vcs_git_auth_category
					);
				}
			} else {
				((SwitchPreference) findPreference(this.getResources().getString(R.string.id_vcs_enable))).setChecked(false);
				ListPreference listPref = (ListPreference) findPreference(this.getResources().getString(R.string.id_vcs_list));
				listPref.setEnabled(false);
				listPref.setSummary("");
				// With no VCS, the list is greyed out and blanked and the same Git preferences are
				// hidden as in the non-Git case.
				RemovePrefs(
						R.string.id_vcs_git_url,
						R.string.id_vcs_git_user,
						R.string.id_vcs_git_pass,
						R.string.id_vcs_git_branches,
						R.string.id_vcs_git_pull,
						R.string.id_vcs_git_ci_username,
						R.string.id_vcs_git_ci_user_email,
						R.string.id_vcs_git_commit_info_category,
						R.string.id_vcs_git_auth_category
				);
			}
		}

		/**
		 * The list stays disabled until refs arrive; when the factory returns null it is left
		 * empty and disabled.
		 */
		protected void populateBranches(final ListPreference listPref, final Git git){
			listPref.setEnabled(false);
			// Kept for the answer, which may come after the user has left this screen.
			final Activity activity = getActivity();
			GitInterface gi = GitInterfaceFactory.factory(git);
			if(gi != null) {
				// Preference views must be changed on the UI thread, so both the answer and the
				// error are posted there through runOnUiThread.
				gi.GetRefs(new OnResponseListener<GitRef[]>() {
					@Override
					public void OnResponse(final GitRef[] refs) {
						activity.runOnUiThread(() -> {
							// Display names go to entries and branch values to entry values. For
							// three refs where the second's GetBranch equals the stored branch,
							// valueIndex becomes 1 and that entry is selected and shown as the
							// summary; with no match it stays -1 and nothing is selected.
							CharSequence entries[] = new CharSequence[refs.length];
							CharSequence values[] = new CharSequence[refs.length];
							int valueIndex = -1;
							for (int i = 0; i < refs.length; ++i) {
								entries[i] = refs[i].GetBranchName();
								values[i] = refs[i].GetBranch();
								// If several refs share the stored branch, the last one wins
								// because the loop keeps overwriting valueIndex.
								if(refs[i].GetBranch().equals(git.GetBranch()))
									valueIndex = i;
							}
							listPref.setEntries(entries);
							listPref.setEntryValues(values);
							listPref.setEnabled(true);
							if(valueIndex >= 0) {
								listPref.setSummary(entries[valueIndex]);
								listPref.setValueIndex(valueIndex);
							}
						});
					}

					@Override
					public void OnError(final String errorMessage, Throwable e) {
						// On error only a toast is shown, so the list stays disabled as set at the
						// start.
						activity.runOnUiThread(() -> Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show());
					}
				});
			} else {
				listPref.setEntryValues(new CharSequence[0]);
				listPref.setEntries(new CharSequence[0]);
				listPref.setEnabled(false);
			}
		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// Up from this fragment starts SettingsActivity again rather than going back.
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This fragment shows encryption preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class EncryptionPreferenceFragment extends PreferenceFragment {

		/**
		 * Filled by GetEncryptionMethodNames in the collection's iteration order; a name's
		 * position in this array is also its list value.
		 */
		String fEncryptionMethodNames[];

		/**
		 * Returns the position of the first method whose key equals selected, or -1 when none
		 * does, and rebuilds fEncryptionMethodNames as it goes.
		 */
		protected int GetEncryptionMethodNames(EncryptionType selected){
			Collection<Map.Entry<EncryptionType, String>> methods = FileInterfaceFactory.GetEncryptionMethodNames(getResources());
			fEncryptionMethodNames = new String[methods.size()];
			int idx = 0;
			int selectedIdx = -1;
			for(Map.Entry<EncryptionType, String> e : methods){
				// The -1 check makes the first match win if a type appears twice.
				if(selectedIdx == -1 && e.getKey().equals(selected))
					selectedIdx = idx;
				fEncryptionMethodNames[idx++] = e.getValue();
			}
			return selectedIdx;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_encryption);
			setHasOptionsMenu(true);

			final PreferenceFragment instance = this;

			ListPreference enc_type_pref = (ListPreference) findPreference(this.getResources().getString(R.string.id_enc_type));
			int selectedIdx = GetEncryptionMethodNames(SettingsManager.GetDefaultEncryptionType(getActivity()));
			enc_type_pref.setEntries(fEncryptionMethodNames);
			// Entry values are the positions "0", "1", "2" and so on, so a chosen value parses
			// straight back to an index into the names.
			String[] entryValues = new String[fEncryptionMethodNames.length];
			for (int i = 0; i < entryValues.length; ++i) {
				entryValues[i] = i + "";
			}
			enc_type_pref.setEntryValues(entryValues);
			// The stored default type has to be among the listed methods, because selectedIdx
			// indexes the entries directly here.
			enc_type_pref.setSummary(enc_type_pref.getEntries()[selectedIdx]);
			enc_type_pref.setValueIndex(selectedIdx);
			enc_type_pref.setOnPreferenceChangeListener((preference, data) -> {
				// The list position is passed to EncryptionType.FromInt, so the collection's order
				// and FromInt's numbering have to agree for the right type to be saved.
				int idx = Integer.parseInt(data.toString());
				preference.setSummary(((ListPreference)preference).getEntries()[idx]);
				SettingsManager.SetDefaultEncryptionType(instance.getActivity(), EncryptionType.FromInt(idx));
				return true;
			});

			SwitchPreference fingerprint_pref = (SwitchPreference)findPreference(getString(R.string.id_pref_enc_type_fingerprint));
			fingerprint_pref.setChecked(SettingsManager.IsFingerprintEnabled(getActivity()));
			fingerprint_pref.setOnPreferenceChangeListener((preference, data) -> {
				// A SwitchPreference passes its new state as a Boolean, which is unboxed and saved
				// directly.
				SettingsManager.SetFingerprintEnabled(instance.getActivity(), (boolean)data);
				return true;
			});
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

			findPreference(this.getResources().getString(R.string.id_softSettings))
					.setOnPreferenceClickListener(preference ->
					{
						// Opens the system input-method settings, where the user can turn on this
						// app's keyboard.
						startActivity( new Intent( Settings.ACTION_INPUT_METHOD_SETTINGS ) );
						return true;
					});
		}

		@Override
		public void onResume() {
			// Done in onResume rather than onCreate so the summary is updated when the user comes
			// back from the system settings.
			super.onResume();
			findPreference(this.getResources().getString(R.string.id_softSettings))
					.setSummary(this.IsKeyboardEnabled()
									? R.string.pref_summary_keyboard_enabled
									: R.string.pref_summary_enable_keyboard
					);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * True when any enabled input method's package equals this app's package name, false when
		 * none does, including when the list is empty.
		 */
		public boolean IsKeyboardEnabled() {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE);
			for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
				if (imi.getPackageName().equals(getActivity().getApplicationContext().getPackageName()))
					return true;
			}
			return false;
		}
	}
}
