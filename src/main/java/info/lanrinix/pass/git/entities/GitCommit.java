/*
 * Parses a stored commit's text into its tree hash, parent, author, committer and message, and
 * through Builder assembles a new commit on top of a loaded parent. Builder deep-copies the
 * parent's tree and applies file additions and removals to the copy. While doing so it records in
 * fToPack the path of every object that changed. PreparePack turns those paths into tree and blob
 * objects, deepest first with the commit last. Build attaches the copied tree to the new commit
 * and computes tree hashes in that order, after which GetPack can serialize the commit.
 */
package info.lanrinix.pass.git.entities;

import info.lanrinix.pass.git.GitSha1;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class GitCommit implements GitPackable {
    private final String fHash;
    private final String fMessage;
    private String fAuthor;
    private String fCommitter;
    private Date fTime;
    private String fParent;
    private byte[] fTreeHash;
    private GitObject.GitTree fTree;

    /**
     * Reads header lines by their leading word until the first empty line, then treats every later
     * line as message text; fTime is never set here and fTree stays null until InitializeTree.
     */
    public GitCommit(String hash, String commit) {
        int idx = commit.indexOf(0);
        String parentString = null;
        // Drops everything up to and including the first NUL character, such as a leading "commit
        // <length>" object header.
        if (idx >= 0) {
            commit = commit.substring(idx + 1);
        }

        StringBuilder sb = null;
        // Split drops trailing empty strings, so each kept message line gets one newline back: a
        // body of "hello" followed by two newlines becomes "hello\n".
        for (String line : commit.split("\n")) {
            if (sb != null) {
                sb.append(line);
                sb.append('\n');
            } else if ("".equals(line)) {
                sb = new StringBuilder();
            } else if (line.startsWith("tree")) {
                fTreeHash = GitSha1.StringToBytes(Util.RemoveHead(line));
            } else if (line.startsWith("parent")) {
                // With several parent lines, the last one wins.
                parentString = Util.RemoveHead(line);
            } else if (line.startsWith("author")) {
                fAuthor = Util.RemoveHead(line);
            } else if (line.startsWith("committer")) {
                fCommitter = Util.RemoveHead(line);
            }
        }

        fHash = hash;
        fMessage = sb == null ? "" : sb.toString();
        fParent = parentString;
        fTree = null;
    }

    /**
     * Builder creates its new commits through this: no hash yet, the parent taken from the given
     * commit's hash, and the time set to now.
     */
    protected GitCommit(GitCommit parent, String author, String committer, String message) {
        fAuthor = author;
        fCommitter = committer;
        fParent = parent.fHash;
        fMessage = message;
        fHash = null;
        fTime = new Date();
    }

    public String GetMessage() { return fMessage; }

    public GitObject.GitTree GetTree() { return fTree; }

    public byte[] GetTreeHash() { return fTreeHash; }

    /**
     * Replaces any current tree with a root built from the parsed tree hash; its items stay unset
     * until that tree's Initialize is called.
     */
    public GitObject.GitTree InitializeTree() {
        fTree = new GitObject.GitTree(GetTreeHash());
        return fTree;
    }

    public String GetAuthor() { return fAuthor; }

    public String GetCommitter() { return fCommitter; }

    public String GetParent() { return fParent; }

    public Date GetTime() { return fTime; }

    @Override
    public eType GetPackableType() {
        return eType.eType_Commit;
    }

    @Override
    public byte[] GetPack() {
        // Needs fTime and fTree set, as on a Builder-made commit after Build; the date is whole
        // seconds plus the zone offset, so 5000 ms in UTC gives "5 +0000".
        long dateSec = fTime.getTime() / 1000;
        String dateStr = dateSec + " " + new SimpleDateFormat("Z", Locale.US).format(fTime);
        // Author and committer share one date; the text is git's commit body without its object
        // header, encoded in the platform's default charset.
        return ("tree " + GitSha1.BytesToString(fTree.GetHash()) + "\n" +
                "parent " + GetParent() + "\n" +
                "author " + GetAuthor() + " " + dateStr + "\n" +
                "committer " + GetCommitter() + " " + dateStr + "\n" +
                "\n" + fMessage + "\n").getBytes();
    }

    /**
     * Builder for packed commits
     */
    public static class Builder {
        private final GitCommit newCommit;
        private final GitObject.GitTree fTree;
        private final Set<String> fToPack = new TreeSet<>();

        /**
         * Method to create a builder for commit
         *
         * @param parent commit's parent
         * @param name of the author or the committer
         * @param email of the author or the committer
         * @param message of the commit
         */
        public Builder(GitCommit parent, String name, String email, String message) {
            // The same "name <email>" identity is used as both author and committer.
            String user = name + " <" + email + ">";
            newCommit = new GitCommit(parent, user, user, message);
            // Deep copy of the parent's tree, so edits never reach the parent; the parent's tree
            // and every subtree must already have their items loaded, since the copy walks each
            // item map.
            fTree = new GitObject.GitTree(null, parent.GetTree());
        }

        /**
         * Hashes are computed deepest first, so when a parent tree packs itself, its children's
         * hashes are already cached.
         */
        public GitCommit Build() {
            newCommit.fTree = fTree;
            SortedSet<GitPackable> packSet = PreparePack();
            for (GitPackable packable : packSet) {
                if (packable instanceof GitObject.GitTree) {
                    ((GitObject.GitTree) packable).GetHash();
                }
            }
            return newCommit;
        }

        /**
         * Method to add or remove file from commit
         *
         * @param path of the file
         * @param file associated to the path, if it doesn't exist the path will be deleted if found.
         * @return this builder
         */
        public Builder AddFile(String path, File file) {
            // Adding records the new blob and every ancestor up to the root, whose path is "", so
            // all of them are repacked.
            GitObject obj;
            if (file.exists()) {
                obj = fTree.AddItem(path, file);
                while (obj != null) {
                    fToPack.add(obj.GetGitPath());
                    obj = obj.GetParent();
                }
            } else {
                // Removal drops the object and its path from fToPack, prunes parent folders left
                // empty, then marks the surviving ancestors for repacking.
                obj = fTree.GetObjectFullPath(path);
                if (obj != null) {
                    // remove the object, then every parent tree left empty (root excepted)
                    do {
                        obj.GetParent().Remove(obj.GetFilename());
                        fToPack.remove(obj.GetGitPath());
                        obj = obj.GetParent();
                    } while (obj != null && ((GitObject.GitTree) obj).fItems.size() == 0
                            && obj.GetParent() != null);
                }
                // Forgets pending entries that lay below the removed path, e.g. removing "/a"
                // drops "/a/x" and "/a/b/y".
                Iterator<String> it = fToPack.iterator();
                while (it.hasNext()) {
                    if (it.next().startsWith(path + "/")) {
                        it.remove();
                    }
                }
                // The first object left here is the nearest surviving tree; clearing fSha1 up to
                // the root forces each of those hashes to be recomputed.
                while (obj != null) {
                    fToPack.add(obj.GetGitPath());
                    obj.fSha1 = null;
                    obj = obj.GetParent();
                }
            }
            return this;
        }

        /**
         * Method to prepare pack for current change of commit
         *
         * @return sorted set of the objects to pack, with the commit
         */
        public SortedSet<GitPackable> PreparePack() {
            // The comparator puts deeper objects first and the commit last, e.g. "/a/b", "/a", "",
            // then the commit.
            SortedSet<GitPackable> set = new TreeSet<>(new GitPackableUtil.Comparator());
            for (String file : fToPack) {
                // The root's path is "", which GetObjectFullPath cannot take, so it maps straight
                // to fTree.
                set.add("".equals(file) ? fTree : fTree.GetObjectFullPath(file));
            }
            set.add(newCommit);
            return set;
        }
    }

}
