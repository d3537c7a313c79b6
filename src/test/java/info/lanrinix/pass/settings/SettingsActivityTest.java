/*
 * Robolectric tests of the settings screens: general, encryption, password, GPG and version
 * control. Open starts SettingsActivity directly on one fragment and returns it. Pref and Titles
 * look preferences up by title, and Tap clicks a preference through the fragment's list view so
 * the normal click path runs, then calls Idle. Each test then answers the dialogs that follow and
 * checks stored settings, started intents, toasts, or file contents. ReadWith, backed by the
 * Answer password getter, reads a file through FileInterfaceFactory to confirm what a password
 * change or migration left behind.
 */
package info.lanrinix.pass.settings;

import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Encrypt;
import static info.lanrinix.pass.UiHelper.Idle;
import static info.lanrinix.pass.UiHelper.NewProcess;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.SecretKey;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import info.lanrinix.pass.git.GitSyncTest;
import info.lanrinix.pass.git.Remote;
import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.FileMigratoryUtils;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.pgp.GPGUtil;
import info.lanrinix.pass.settings.ui.SettingsActivity;
import info.lanrinix.pass.ui.GitPullActivity;
import info.lanrinix.pass.ui.passwordPicker.PasswordPickerFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Context context;

    @Before
    public void SetUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess();
    }

    /** Opens the settings on one fragment, as its header does. */
    static PreferenceFragment Open(Class<? extends PreferenceFragment> fragment) {
        // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity show the named fragment in place of its
        // header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment manager may hold other fragments, so the first one that is an instance of
        // the requested class is returned. If none is found, the test fails.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    /**
     * Pref looks only at the top level of the screen and returns the first preference whose title
     * equals the given text exactly.
     */
    static Preference Pref(PreferenceFragment fragment, String title) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (title.contentEquals(screen.getPreference(i).getTitle())) {
                return screen.getPreference(i);
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /** Taps a preference in the fragment's list. */
    static void Tap(PreferenceFragment fragment, String title) {
        Preference preference = Pref(fragment, title);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list item is matched by identity with the preference object. This makes the
            // click go to the preference the test named, even when titles repeat in the adapter.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                // Idle runs the work that the click posted, such as dialogs and started
                // activities, before the caller inspects them.
                Idle();
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    /**
     * Titles lists the top-level preference titles in screen order. The version control test uses
     * it to see which preferences are currently shown.
     */
    static List<String> Titles(PreferenceFragment fragment) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void GeneralTellsWhetherTheKeyboardIsOnAndOpensItsSettings() {
        PreferenceFragment general = Open(SettingsActivity.GeneralPreferenceFragment.class);
        assertEquals("The keyboard is not enabled: tap to enable it", Pref(general, "Keyboard").getSummary());

        // An InputMethodInfo for this package's InputService is enabled in the shadow input method
        // manager. The fragment is then reopened, because the summary is read when the screen
        // opens.
        InputMethodInfo ours = new InputMethodInfo(context.getPackageName(), "info.lanrinix.pass.input.InputService", "Pass", null);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(List.of(ours));
        general = Open(SettingsActivity.GeneralPreferenceFragment.class);
        assertEquals("The keyboard is enabled", Pref(general, "Keyboard").getSummary());
        Tap(general, "Keyboard");
        // Tapping the Keyboard preference opens the system input method settings.
        assertEquals("android.settings.INPUT_METHOD_SETTINGS",
                shadowOf(general.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void EncryptionSavesTheDefaultTypeAndFingerprint() {
        PreferenceFragment encryption = Open(SettingsActivity.EncryptionPreferenceFragment.class);
        ListPreference type = (ListPreference) Pref(encryption, "Default encryption");
        assertEquals("None", type.getSummary());
        Tap(encryption, "Default encryption");
        // The list dialog offers None, GPG and Password in that order, so clicking item 2 selects
        // Password, whose files use the .pwd extension.
        assertEquals(List.of("None", "GPG", "Password"),
                List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).stream().map(Object::toString).toList());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Idle();
        assertEquals(".pwd", FileInterfaceFactory.GetExtension(SettingsManager.GetDefaultEncryptionType(context)));
        // A freshly opened fragment shows "Password" as the summary of enc_type, which proves that
        // the choice was saved and not just displayed.
        assertEquals("Password", Open(SettingsActivity.EncryptionPreferenceFragment.class).findPreference("enc_type").getSummary());

        // Each tap toggles the fingerprint setting, first on and then off.
        Tap(encryption, "Unlock with fingerprint");
        assertTrue(SettingsManager.IsFingerprintEnabled(context));
        Tap(encryption, "Unlock with fingerprint");
        assertFalse(SettingsManager.IsFingerprintEnabled(context));
    }

    /**
     * Answer builds a getter that replies to every password request at once, with the same
     * password and on the caller's thread. It ignores the file and returns itself so that calls
     * can be chained.
     */
    static FileInterfaceFactory.PasswordGetter Answer(String password) {
        return new FileInterfaceFactory.PasswordGetter() {
            @Override
            public FileInterfaceFactory.PasswordGetter GetPassword(FileInterfaceFactory.OnPasswordEnteredListener listener) {
                listener.OnResponse(password);
                return this;
            }

            @Override
            public FileInterfaceFactory.PasswordGetter SetFile(File file) {
                return this;
            }
        };
    }

    /**
     * The one-element array lets the anonymous listener hand back the text. The value is set only
     * if ReadFile calls back before it returns; errors are ignored, and null is returned then.
     */
    String ReadWith(File file, String password) {
        String[] text = {null};
        FileInterfaceFactory.GetFileInterface(context, Answer(password), file).ReadFile(new OnResponseListener<String>() {
            @Override
            public void OnResponse(String response) {
                text[0] = response;
            }

            @Override
            public void OnError(String error, Throwable e) {
            }
        });
        return text[0];
    }

    @Test
    public void PasswordIsSetTwiceThenFilesAreReencrypted() throws Throwable {
        // The two files are encrypted under "old", one of them in a subfolder, so that
        // re-encryption has to reach both.
        SettingsManager.SetPassword(context, "old");
        File first = Encrypt("a.pwd", "one");
        File second = Encrypt("web/b.pwd", "two");

        PreferenceFragment password = Open(SettingsActivity.PasswordPreferenceFragment.class);
        assertEquals("Tap to change the password", Pref(password, "Password").getSummary());
        Tap(password, "Password");
        assertEquals("Type the new password", Title(Dialog()));
        Press(Type(Dialog(), "new1"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Retype the new password", Title(Dialog()));
        // A retype that differs gives a toast and returns to the first prompt, so "new1" is thrown
        // away. The password "new" is stored only after it has been typed the same way twice.
        Press(Type(Dialog(), "typo"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        assertEquals("Type the new password", Title(Dialog()));
        Press(Type(Dialog(), "new"), AlertDialog.BUTTON_POSITIVE);
        Press(Type(Dialog(), "new"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("new", SettingsManager.GetPassword(context));

        assertEquals("Update password files", Title(Dialog()));
        // Accepting the update asks a single time for the old password. After that, both files
        // read back with "new".
        Press(Dialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog old = Dialog();
        assertTrue(Title(old).startsWith("Enter password for "));
        Press(Type(old, "old"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("one", ReadWith(first, "new"));
        assertEquals("two", ReadWith(second, "new"));

        // Running the migration directly again, the first prompt is cancelled. The asserts show
        // that a new password prompt follows, so the cancel does not end the migration.
        FileMigratoryUtils.MigratePasswordToPassword(password.getActivity(), PasswordPickerFactory.GetPasswordPicker(password.getActivity()));
        AlertDialog cancelled = Dialog();
        Press(cancelled, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Dialog() != cancelled);
        assertTrue(Title(Dialog()).startsWith("Enter password for "));
    }

    /** Imports a key file as the file picker hands it back. */
    static void Import(PreferenceFragment gpg, byte[] key) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "key.asc");
        Files.write(file.toPath(), key);
        Tap(gpg, "GPG key");
        Intent pick = shadowOf(gpg.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(gpg.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Idle();
    }

    @Test
    public void GpgImportsAKeyAndSharesIt() throws Exception {
        byte[] key = SecretKey("Test <test@example.com>", "");
        // as on Android, where "BC" is not this library's provider until the app registers it
        Security.removeProvider("BC");
        NewProcess();
        PreferenceFragment gpg = Open(SettingsActivity.GPGPreferenceFragment.class);
        // Sharing stays disabled while no key is stored.
        assertFalse(Pref(gpg, "Share the key").isEnabled());
        // Bytes that are not a key are refused with a toast, and the summary still reports that no
        // key is set.
        Import(gpg, "hello world\n".getBytes());
        assertEquals("The GPG key could not be imported", ShadowToast.getTextOfLatestToast());
        assertEquals("No key: tap to import one", Pref(gpg, "GPG key").getSummary());
        Import(gpg, key);
        assertEquals("GPG key imported", ShadowToast.getTextOfLatestToast());
        // Once a key has been imported, the summary shows its user ID.
        assertEquals("Test <test@example.com>", Pref(gpg, "GPG key").getSummary());

        // an app able to take the share, and the grants the app hands out
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataScheme("content");
        // An activity that accepts SEND for content URIs is registered, so the chooser has a
        // target to offer.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, send);
        List<String> granted = new ArrayList<>();
        // Reflection replaces the activity's base context with a wrapper that records
        // grantUriPermission calls instead of performing them. This lets the test check that the
        // app grants no package access by itself.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(gpg.getActivity(), new ContextWrapper(gpg.getActivity().getBaseContext()) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.add(toPackage);
            }
        });

        Tap(gpg, "Share the key");
        AlertDialog warning = Dialog();
        assertEquals("Are you sure?", Title(warning));
        Press(warning, AlertDialog.BUTTON_POSITIVE);
        // After the warning is confirmed, sharing starts a chooser that wraps a SEND intent whose
        // stream is the provider URI of secret_key.gpg in the cache.
        Intent chooser = shadowOf(gpg.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://info.lanrinix.pass.provider/cache/secret_key.gpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // only the app the user picks reads the key, through the chooser's own grant
        assertEquals(List.of(), granted);
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void GpgGeneratesAKeyThenSetsAndChangesItsPassword() throws Throwable {
        PreferenceFragment gpg = Open(SettingsActivity.GPGPreferenceFragment.class);
        Tap(gpg, "Generate a key");
        AlertDialog names = Dialog();
        Type(names, 0, "Ann");
        Press(Type(names, 1, "ann@example.com"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann <ann@example.com>", Pref(gpg, "GPG key").getSummary());
        // After generation the key password is asked for and confirmed, after which the key counts
        // as password protected.
        assertEquals("Type the new password", Title(Dialog()));
        Press(Type(Dialog(), "kp"), AlertDialog.BUTTON_POSITIVE);
        Press(Type(Dialog(), "kp"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(GPGUtil.CheckIsPasswordProtected(context));

        Tap(gpg, "Key password");
        assertEquals("Enter the old password", Title(Dialog()));
        // A wrong old password brings the same prompt back instead of going on.
        Press(Type(Dialog(), "bad"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter the old password", Title(Dialog()));
        Press(Type(Dialog(), "kp"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Type the new password", Title(Dialog()));
        Press(Type(Dialog(), "kp2"), AlertDialog.BUTTON_POSITIVE);
        Press(Type(Dialog(), "kp2"), AlertDialog.BUTTON_POSITIVE);
        // A file newly encrypted to the key reads back with "kp2", which shows that the changed
        // password is now in effect.
        assertEquals("secret", ReadWith(Encrypt("mail.gpg", "secret"), "kp2"));
        Tap(gpg, "Key password");
        // Cancelling the old-password prompt gives the "Invalid password" toast.
        Press(Dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Error: Invalid password", ShadowToast.getTextOfLatestToast());

        // With this password-protected key, tapping Share starts the chooser at once; no warning
        // dialog is answered first.
        Tap(gpg, "Share the key");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gpg.getActivity()).getNextStartedActivity().getAction());
    }

    /**
     * A fresh folder for each test holds the Remote's repository.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Types into a text preference's dialog. */
    static void Enter(PreferenceFragment fragment, String title, String text) {
        // Enter confirms the typed text with the positive button, which saves the preference and
        // triggers its change handling.
        Tap(fragment, title);
        Press(Type(Dialog(), text), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void VersionControlSettingsAndBranchesFromTheRemote() throws Exception {
        // The remote gets a master and a dev branch, each with one commit, so the branch list has
        // two entries.
        Remote remote = new Remote(folder.getRoot());
        remote.Commit("master", "mail.raw", "secret");
        remote.Commit("dev", "web/forum.raw", "forum");
        PreferenceFragment vcs = Open(SettingsActivity.VCSPreferenceFragment.class);
        // While version control is off, only the first two preferences are shown. Turning it on
        // adds the rest.
        assertEquals(List.of("Use version control", "Version control"), Titles(vcs));
        Tap(vcs, "Use version control");
        assertEquals(List.of("Use version control", "Version control", "URL", "Branch", "Authentication", "User",
                "Password", "Commits", "Name", "E-mail", "Pull"), Titles(vcs));

        Enter(vcs, "URL", remote.fServer.GetUrl());
        ListPreference branches = (ListPreference) Pref(vcs, "Branch");
        // Entering the URL starts a branch lookup against the remote, and the Branch list is
        // enabled only once the answer arrives, so the test polls for that.
        GitSyncTest.Until(branches::isEnabled);
        assertEquals(List.of("dev", "master"), List.of(branches.getEntries()).stream().map(Object::toString).toList());
        Tap(vcs, "Branch");
        // The entries are listed as dev then master, so item 1 selects master. It is stored as
        // "refs/heads/master".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Idle();
        Enter(vcs, "User", "ann");
        Enter(vcs, "Password", "pw");
        Enter(vcs, "Name", "Ann");
        Enter(vcs, "E-mail", "ann@example.com");
        SettingsManager.Git git = (SettingsManager.Git) SettingsManager.GetVCS(context);
        assertEquals(List.of(remote.fServer.GetUrl(), "refs/heads/master", "ann", "pw", "Ann", "ann@example.com"),
                List.of(git.GetUrl(), git.GetBranch(), git.GetUser(), git.GetPassword(), git.GetUsername(), git.GetUserEmail()));
        // The summary shows six asterisks for the two-character "pw", so the masked summary does
        // not reveal the password's length.
        assertEquals("******", Pref(vcs, "Password").getSummary());
        Tap(vcs, "Pull");
        assertEquals(GitPullActivity.class.getName(),
                shadowOf(vcs.getActivity()).getNextStartedActivity().getComponent().getClassName());

        // With the server stopped, entering a new URL makes the branch lookup fail, and the
        // exception's class name starts the toast.
        remote.fServer.Stop();
        Enter(vcs, "URL", remote.fServer.GetUrl() + "/gone");
        GitSyncTest.Until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ConnectException"));

        Tap(vcs, "Use version control");
        // Turning version control off clears the stored settings to null and hides the extra
        // preferences again.
        assertEquals(null, SettingsManager.GetVCS(context));
        assertEquals(List.of("Use version control", "Version control"), Titles(vcs));

        // the screen is left while a remote that has not answered yet is asked for its branches
        Tap(vcs, "Use version control");
        // The server socket listens with a backlog of 1 and never accepts, so the branch request
        // gets no answer. The fragment is removed while that request is pending, and resetting the
        // toasts makes the wait at 693 see only a toast raised after the removal.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Enter(vcs, "URL", "http://127.0.0.1:" + silent.getLocalPort() + "/store.git");
            vcs.getFragmentManager().beginTransaction().remove(vcs).commitNow();
            ShadowToast.reset();
        }
        GitSyncTest.Until(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
