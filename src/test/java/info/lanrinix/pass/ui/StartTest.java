/*
 * Smoke tests that start the app's entry points the way Android resolves them from the manifest
 * and print the texts each one shows. The launcher intent must reach MainActivity, whose list must
 * show a folder and two files from the store. Each settings fragment is opened through the
 * standard PreferenceActivity extra and must show one known text. The input method service must be
 * the first service found for the input method action, and its view must list a stored password.
 */
package info.lanrinix.pass.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static info.lanrinix.pass.UiHelper.NewProcess;
import static info.lanrinix.pass.UiHelper.PassDir;
import static info.lanrinix.pass.UiHelper.Texts;
import static info.lanrinix.pass.UiHelper.Write;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceActivity;
import android.view.View;

import info.lanrinix.pass.input.InputService;
import info.lanrinix.pass.settings.ui.SettingsActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherListsTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(PassDir(), "web").mkdir();
        // Empty files are enough here, since the list only needs names; "bank" is expected without
        // its ".pwd" extension.
        Write("mail.raw", "");
        Write("bank.pwd", "");

        // Resolving the launch intent through the package manager checks the manifest's launcher
        // entry rather than naming the class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        View screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get()
                .getWindow().getDecorView();
        List<String> texts = Texts(screen);
        System.out.println("MainActivity shows " + texts);
        assertTrue(texts.containsAll(List.of("web/", "mail", "bank")));
    }

    @Test
    public void settingsOpenEachFragment() throws Exception {
        NewProcess();
        // Each pair is a fragment class name and a text that fragment must show once opened.
        String[][] fragments = {
                {SettingsActivity.GeneralPreferenceFragment.class.getName(), "Keyboard"},
                {SettingsActivity.EncryptionPreferenceFragment.class.getName(), "Default encryption"},
                {SettingsActivity.PasswordPreferenceFragment.class.getName(), "No password set: tap to set one"},
                {SettingsActivity.GPGPreferenceFragment.class.getName(), "Generate a key"},
                {SettingsActivity.VCSPreferenceFragment.class.getName(), "Use version control"},
        };
        for (String[] fragment : fragments) {
            // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open straight on the named fragment
            // instead of its header list.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment[0]);
            List<String> texts = Texts(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get()
                    .getWindow().getDecorView());
            System.out.println(fragment[0] + " shows " + texts);
            // The message is the full list of texts, so a failure shows what the fragment did
            // show.
            assertTrue(texts.toString(), texts.contains(fragment[1]));
        }
    }

    @Test
    public void keyboardCreatesItsInputView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Write("mail.raw", "");
        // Finds services of this package that handle the input method action; the first match must
        // be InputService.
        List<ResolveInfo> methods = app.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod").setPackage(app.getPackageName()), 0);
        assertEquals(InputService.class.getName(), methods.get(0).serviceInfo.name);

        InputService service = Robolectric.buildService(InputService.class).create().get();
        // The input view is created before onStartInputView is called, passing no editor info, and
        // the list texts are read after both calls.
        View input = service.onCreateInputView();
        service.onStartInputView(null, false);
        List<String> texts = Texts(input);
        System.out.println("InputService shows " + texts);
        assertTrue(texts.containsAll(List.of("Switch keyboard", "Generate", "mail")));
    }
}
