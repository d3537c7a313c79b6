/*
 * Tests the app's git sync end to end against a bare repository in a temporary folder, served over
 * HTTP on a local port. Each test sets up the remote with Remote.Commit and runs GitPullActivity
 * through Sync(). It then checks the pass folder, the activity's log view, or the bare repository
 * through git commands. SetUp points the app's git settings at the server before any sync, and
 * TearDown stops the server. Until drives the main looper while the sync works in the background.
 */
package info.lanrinix.pass.git;

import static info.lanrinix.pass.UiHelper.Click;
import static info.lanrinix.pass.UiHelper.Dialog;
import static info.lanrinix.pass.UiHelper.Find;
import static info.lanrinix.pass.UiHelper.Idle;
import static info.lanrinix.pass.UiHelper.PassDir;
import static info.lanrinix.pass.UiHelper.Press;
import static info.lanrinix.pass.UiHelper.Read;
import static info.lanrinix.pass.UiHelper.Texts;
import static info.lanrinix.pass.UiHelper.Title;
import static info.lanrinix.pass.UiHelper.Write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.NetworkUtils;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.GitPullActivity;
import info.lanrinix.pass.ui.alertPrompt.views.ConflictView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sync against a bare repository made with Debian's git and served by the stub git host.
 */
@RunWith(RobolectricTestRunner.class)
public class GitSyncTest {
    /**
     * A new folder per test holds both the bare repository and the clone.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Remote remote;
    Context context;

    @Before
    public void SetUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the store screen, where the app starts, has made the pass folder
        PassDir();
        // The remote is made first because the settings need its server URL.
        remote = new Remote(folder.getRoot());
        SettingsManager.Git git = new SettingsManager.Git();
        git.SetUrl(remote.fServer.GetUrl());
        // The branch is given as a full ref name; MissingBranchEndsTheSync swaps in one the remote
        // lacks.
        git.SetBranch("refs/heads/master");
        git.SetUsername("Ann");
        git.SetUserEmail("ann@example.com");
        SettingsManager.SetVCS(context, git);
    }

    @After
    public void TearDown() {
        // Stops the server so it does not outlive the test; FailedPushEndsTheSync stops it early
        // on purpose.
        remote.fServer.Stop();
    }

    void Commit(String... pathsAndTexts) throws Exception {
        remote.Commit("master", pathsAndTexts);
    }

    public static void Until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling plus 20 ms sleeps, so at least about 20 seconds before
        // giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Idling runs the main-thread work the sync posts, such as log updates and dialogs.
            Idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails here with "timed
        // out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the sync; the activity once it ends or asks about conflicts. */
    GitPullActivity Sync() throws Exception {
        // setup() takes the activity through create, start and resume, and that starts the sync.
        GitPullActivity activity = Robolectric.buildActivity(GitPullActivity.class).setup().get();
        View close = activity.findViewById(R.id.close_bt);
        // The wait ends either when the close button is enabled, meaning the sync is over, or when
        // a dialog shows, such as the conflict prompt.
        Until(() -> close.isEnabled() || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return activity;
    }

    static String Log(GitPullActivity activity) {
        return ((TextView) activity.findViewById(R.id.logView)).getText().toString();
    }
    /**
     * Covers a first pull into an empty store, then a pull that changes one file and removes
     * another.
     */
    @Test
    public void PullWritesChangesAndTrashesRemovedFiles() throws Exception {
        Commit("mail.raw", "secret", "web/forum.raw", "forum", "web/deep/x.raw", "x");
        Sync();
        assertEquals("secret", Read(new File(PassDir(), "mail.raw")));
        assertEquals("x", Read(new File(PassDir(), "web/deep/x.raw")));
        String hashes = Read(new File(PathUtils.GetGitFile(context)));
        // Each line of the git file pairs the blob hash from rev-parse with the path relative to
        // the pass folder, with a leading slash, separated by one space.
        assertTrue(hashes, hashes.contains(Remote.Git(remote.fBare, "rev-parse", "master:web/deep/x.raw").trim() + " /web/deep/x.raw"));

        Commit("mail.raw", "secret 2", "web/forum.raw", null);
        Sync();
        assertEquals("secret 2", Read(new File(PassDir(), "mail.raw")));
        assertFalse(new File(PassDir(), "web/forum.raw").exists());
        // A file removed on the remote is not deleted locally; it is renamed with a .trash suffix.
        assertEquals("forum", Read(new File(PassDir(), "web/forum.raw.trash")));
    }

    /**
     * The failed fetch must not stop the sync, so the removal that follows it is still applied.
     */
    @Test
    public void FailedFetchGoesOnWithTheNextFile() throws Exception {
        Commit("mail.raw", "secret", "web/forum.raw", "forum");
        Sync();
        // the changed file, fetched first, cannot be read from the remote; the removed one comes next
        Commit("mail.raw", null, "web/forum.raw", "forum 2");
        String hash = Remote.Git(remote.fBare, "rev-parse", "master:web/forum.raw").trim();
        // The deleted object sits at objects/ plus the hash's first two characters as the folder
        // and the rest as the file name; the assert makes sure it really was a loose object.
        assertTrue(new File(remote.fBare, "objects/" + hash.substring(0, 2) + "/" + hash.substring(2)).delete());
        GitPullActivity activity = Sync();
        assertTrue(Log(activity), Log(activity).contains("Error while fetching forum.raw"));
        assertEquals("secret", Read(new File(PassDir(), "mail.raw.trash")));
        // The failed file keeps its old local content.
        assertEquals("forum", Read(new File(PassDir(), "web/forum.raw")));
    }

    /**
     * Checks that a reply that arrives in several parts is read to its end.
     */
    @Test
    public void PushReplyIsReadWhole() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // A length of 0 makes the server send the body chunked, so the client cannot know its
            // size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // a first short part, then the rest
                out.write(new byte[10]);
                out.flush();
                out.write(new byte[2000]);
            }
        });
        server.start();
        // An array so the callback can write to it; -1 until the reply arrives.
        int[] length = {-1};
        NetworkUtils.ProtoPost(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/git-receive-pack"), Map.of(),
                new SettingsManager.Git(), new OnResponseListener<byte[]>() {
                    @Override
                    public void OnResponse(byte[] reply) {
                        length[0] = reply.length;
                    }

                    @Override
                    public void OnError(String error, Throwable e) {
                    }
                }, new OnResponseListener<OutputStream>() {
                    @Override
                    public void OnResponse(OutputStream body) {
                    }

                    @Override
                    public void OnError(String error, Throwable e) {
                    }
                });
        Until(() -> length[0] >= 0);
        server.stop(0);
        // 10 + 2000 = 2010 bytes, so both parts were read, not only the first.
        assertEquals(2010, length[0]);
    }

    /**
     * Three local changes, two of them new files whose names differ only in case, must reach the
     * remote as one commit.
     */
    @Test
    public void LocalChangesArePushedAsOneCommit() throws Exception {
        Commit("mail.raw", "secret", "web/forum.raw", "forum");
        Sync();
        Write("web/a.raw", "new a");
        Write("web/B.raw", "new b");
        Write("web/forum.raw", "forum 2");
        GitPullActivity activity = Sync();
        assertTrue(Log(activity), Log(activity).contains("\nDone\n"));
        // Remote.Git asserts a zero exit status, so any malformed object the app pushed fails the
        // test here.
        Remote.Git(remote.fBare, "fsck", "--strict");
        // The author name and email come from the settings made in SetUp.
        assertEquals("Ann ann@example.com Android pass sync\n", Remote.Git(remote.fBare, "log", "-1", "--format=%an %ae %s"));
        // Two commits: the remote's first one plus exactly one pushed by the app.
        assertEquals("2\n", Remote.Git(remote.fBare, "rev-list", "--count", "master"));
        assertEquals("new a", remote.Show("web/a.raw"));
        assertEquals("new b", remote.Show("web/B.raw"));
        assertEquals("forum 2", remote.Show("web/forum.raw"));
        assertEquals("secret", remote.Show("mail.raw"));
    }

    /**
     * Only mail.raw changed on both sides, so it is the only conflict, while the forum change is
     * pulled normally.
     */
    @Test
    public void ConflictsAskMineOrTheirs() throws Exception {
        Commit("mail.raw", "secret", "web/forum.raw", "forum");
        Sync();
        Commit("mail.raw", "remote mail", "web/forum.raw", "remote forum");
        Write("mail.raw", "local mail");
        GitPullActivity activity = Sync();
        AlertDialog dialog = Dialog();
        assertEquals("Conflicting files", Title(dialog));
        View conflicts = Find(dialog, ConflictView.class);
        assertEquals(List.of("/mail.raw", "Mine", "Theirs"), Texts(conflicts));
        // Confirming stays disabled until a side is picked for every conflict.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        Click(conflicts, "Mine");
        Press(dialog, AlertDialog.BUTTON_POSITIVE);
        Until(activity.findViewById(R.id.close_bt)::isEnabled);
        assertEquals("local mail", remote.Show("mail.raw"));
        // The non-conflicting remote change is written locally as well.
        assertEquals("remote forum", Read(new File(PassDir(), "web/forum.raw")));

        Commit("mail.raw", "remote again");
        Write("mail.raw", "local again");
        activity = Sync();
        dialog = Dialog();
        // The second round picks the remote side, which overwrites the local edit.
        Click(Find(dialog, ConflictView.class), "Theirs");
        Press(dialog, AlertDialog.BUTTON_POSITIVE);
        Until(activity.findViewById(R.id.close_bt)::isEnabled);
        assertEquals("remote again", Read(new File(PassDir(), "mail.raw")));
    }

    @Test
    public void FailedPushEndsTheSync() throws Exception {
        Commit("mail.raw", "secret");
        Sync();
        Commit("mail.raw", "remote mail");
        Write("mail.raw", "local mail");
        GitPullActivity activity = Sync();
        AlertDialog dialog = Dialog();
        // With the server stopped after the conflict prompt, the push that follows "Mine" fails;
        // the test passes once the sync ends instead of hanging.
        remote.fServer.Stop();
        Click(Find(dialog, ConflictView.class), "Mine");
        Press(dialog, AlertDialog.BUTTON_POSITIVE);
        Until(activity.findViewById(R.id.close_bt)::isEnabled);
    }

    @Test
    public void MissingBranchEndsTheSync() throws Exception {
        Commit("mail.raw", "secret");
        // The branch is changed after the commit, so the remote has only master.
        SettingsManager.Git git = (SettingsManager.Git) SettingsManager.GetVCS(context);
        git.SetBranch("refs/heads/nope");
        SettingsManager.SetVCS(context, git);
        GitPullActivity activity = Sync();
        assertTrue(Log(activity), Log(activity).contains("Branch refs/heads/nope not found on remote"));
        // Checked right after Sync(), so the sync has ended without a dialog.
        assertTrue(activity.findViewById(R.id.close_bt).isEnabled());
    }
}
