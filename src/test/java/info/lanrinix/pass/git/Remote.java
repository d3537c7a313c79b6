package info.lanrinix.pass.git;

import static org.junit.Assert.assertEquals;

import githost.GitHttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A bare repository made with Debian's git, with a clone to commit from, served by the stub git
 * host.
 */
public class Remote {
    public final File fBare;
    final File fWork;
    public final GitHttpServer fServer;

    public Remote(File dir) throws Exception {
        fBare = new File(dir, "store.git");
        fWork = new File(dir, "work");
        Git(dir, "init", "-q", "--bare", "-b", "master", fBare.getPath());
        Git(dir, "clone", "-q", fBare.getPath(), fWork.getPath());
        Git(fWork, "config", "user.name", "Remote");
        Git(fWork, "config", "user.email", "remote@example.com");
        fServer = new GitHttpServer(fBare, 0);
    }

    public static String Git(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process git = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", command) + ": " + output, 0, git.waitFor());
        return output;
    }

    /**
     * Commits on top of master and pushes to the branch: pairs of path and text, a null text
     * removes the file.
     */
    public void Commit(String branch, String... pathsAndTexts) throws Exception {
        if (new File(fBare, "refs/heads/master").exists()) {
            Git(fWork, "pull", "-q", "--ff-only", "origin", "master");
        }
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            File file = new File(fWork, pathsAndTexts[i]);
            if (pathsAndTexts[i + 1] == null) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Git(fWork, "add", "-A");
        Git(fWork, "commit", "-q", "-m", "remote change");
        Git(fWork, "push", "-q", "origin", "HEAD:" + branch);
        Git(fBare, "update-server-info");
    }

    /** A file of the master branch. */
    public String Show(String path) throws Exception {
        return Git(fBare, "show", "master:" + path);
    }
}
