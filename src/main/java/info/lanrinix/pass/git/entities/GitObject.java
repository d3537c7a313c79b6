/*
 * Models a git tree as an in-memory hierarchy of tree and blob nodes, each holding its parent,
 * mode, name and cached raw hash. A tree keeps its children in a map that stays null until
 * Initialize, so a tree can be known by hash before its contents are loaded;
 * FindNextNotInitializedTree finds the next one still unloaded. The path-based AddItem and Remove
 * edit the hierarchy and clear cached tree hashes along the way. A tree's GetHash then recomputes
 * lazily from GetPack, which lists its children in git order together with their own hashes. Blobs
 * built from a local File read that file again when packed.
 */
package info.lanrinix.pass.git.entities;

import android.support.annotation.NonNull;

import info.lanrinix.pass.git.GitSha1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

public abstract class GitObject implements Comparable<GitObject>, GitPackable {
    final GitTree fParent;
    final byte[] fMode;
    final String fName;
    /**
     * Raw hash bytes; on a tree, null after a change means the hash is recomputed on the next
     * GetHash.
     */
    byte[] fSha1;

    @Override
    public int compareTo(@NonNull GitObject other) {
        // git's tree order: names compared as they are, a folder's name ending in "/"
        return (fName + (this instanceof GitTree ? "/" : "")).compareTo(other.fName + (other instanceof GitTree ? "/" : ""));
    }

    private GitObject(GitTree parent, byte[] mode, String name, byte[] sha1) {
        fParent = parent;
        fMode = mode;
        fName = name;
        fSha1 = sha1;
    }

    /**
     * Modes starting with '4', such as "40000", become trees; every other mode, e.g. "100644" or
     * "100755", becomes a blob.
     */
    public static GitObject factory(GitTree parent, byte[] mode, String name, byte[] sha1) {
        return (mode[0] == '4') ? new GitTree(parent, mode, name, sha1) : new GitBlob(parent, mode, name, sha1);
    }

    public byte[] GetHash() { return fSha1; }

    public String GetFilename() { return fName; }

    /**
     * Paths start with "/" because the root's name is "": blob b in folder a gives "/a/b", and the
     * root itself gives "".
     */
    public String GetGitPath() {
        StringBuilder sb = new StringBuilder();
        GitTree git = fParent;

        sb.insert(0, fName);
        while (git != null) {
            sb.insert(0, git.fName + "/");
            git = git.fParent;
        }

        return sb.toString();
    }

    public GitTree GetParent() {
        return fParent;
    }

    public String GetMode() {
        return new String(fMode);
    }

    /**
     * The root has depth 1, so "/a/b" has depth 3.
     */
    public int GetDepth() {
        return fParent != null ? 1 + fParent.GetDepth() : 1;
    }

    public static class GitBlob extends GitObject {
        /**
         * Set only by the File constructor; GetPack reads this file.
         */
        private File fFile = null;

        private GitBlob(GitTree parent, byte[] mode, String name, byte[] sha1) {
            super(parent, mode, name, sha1);
        }

        private GitBlob(GitTree parent, GitBlob source) {
            this(parent, source.fMode, source.fName, source.fSha1);
        }

        GitBlob(GitTree parent, String name, File f) {
            // The hash is taken now while GetPack reads the file later, so the file must stay
            // unchanged until packing.
            this(parent, "100644".getBytes(), name, GitSha1.getRawSha1OfFile(f));
            fFile = f;
        }

        @Override
        public eType GetPackableType() {
            return eType.eType_Blob;
        }

        /**
         * Reads the whole file into memory in 1024-byte chunks; a read of 0 bytes simply loops
         * again.
         */
        public static byte[] GetFilePack(File f) throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try (InputStream is = new FileInputStream(f)) {
                int read = 0;
                while (read != -1) {
                    byte[] data = new byte[1024];
                    read = is.read(data);
                    if (read > 0) {
                        os.write(data, 0, read);
                    }
                }
            }
            return os.toByteArray();
        }


        @Override
        public byte[] GetPack() {
            try {
                // A missing file gives null; other read errors are printed and also give null.
                return GetFilePack(fFile);
            } catch (FileNotFoundException e) {
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class GitTree extends GitObject {
        /**
         * Null means the tree's contents are not loaded yet; GetObject and the walks below need it
         * set.
         */
        HashMap<String, GitObject> fItems = null;

        /**
         * New empty folder with mode "40000" and no hash until one is first computed.
         */
        private GitTree(GitTree parent, String name) {
            super(parent, "40000".getBytes(), name, null);
        }

        private GitTree(GitTree parent, byte[] mode, String name, byte[] sha1) {
            super(parent, mode, name, sha1);
        }

        /**
         * Root tree with no parent, empty mode and name "", which is why child paths start with
         * "/".
         */
        GitTree(byte[] sha1) {
            super(null, new byte[]{}, "", sha1);
        }

        /**
         * Deep copy of a loaded tree whose subtrees must all be loaded too; copied blobs keep the
         * source's mode, name and hash but get no File, and hash arrays are shared rather than
         * copied.
         */
        GitTree(GitTree parent, GitTree tree) {
            this(parent, tree.fMode, tree.fName, tree.fSha1);
            Initialize();
            for (Map.Entry<String, GitObject> entry : tree.fItems.entrySet()) {
                final GitObject git;
                final GitObject current = entry.getValue();
                if (current instanceof GitTree) {
                    git = new GitTree(this, (GitTree) current);
                } else {
                    git = new GitBlob(this, (GitBlob) current);
                }
                fItems.put(entry.getKey(), git);
            }

        }

        public GitTree Initialize() {
            fItems = new HashMap<>();
            return this;
        }

        boolean IsInitialized() {
            return fItems != null;
        }

        public GitObject GetObject(String name) {
            return fItems.get(name);
        }

        /**
         * Strips one leading "/", then resolves one segment per level, e.g. "/a/b" looks up "a"
         * here and "b" inside a; gives null when a segment is missing or a blob sits mid-path, and
         * the path must not be empty.
         */
        public GitObject GetObjectFullPath(String path) {
            if ('/' == path.charAt(0)) {
                path = path.substring(1);
            }
            int idx = path.indexOf('/');
            GitObject ret = GetObject(idx == -1 ? path : path.substring(0, idx));
            if (ret == null || ret instanceof GitBlob && idx != -1) {
                return null;
            } else if (idx == -1) {
                return ret;
            } else {
                return ((GitTree) ret).GetObjectFullPath(path.substring(idx + 1));
            }
        }

        /**
         * Keyed by name, replacing any entry of the same name; unlike the path-based AddItem, it
         * leaves the cached hash untouched.
         */
        public GitTree AddItem(GitObject item) {
            fItems.put(item.fName, item);
            return this;
        }

        /**
         * Depth-first, checking this tree before its children, with sibling order following
         * HashMap iteration; gives null once every reachable tree is loaded.
         */
        public GitTree FindNextNotInitializedTree() {
            if (!IsInitialized()) {
                return this;
            } else {
                for (GitObject git : fItems.values()) {
                    GitTree tree;
                    if (!(git instanceof GitTree)) {
                        continue;
                    }
                    tree = ((GitTree) git).FindNextNotInitializedTree();
                    if (tree != null) {
                        return tree;
                    }
                }
                return null;
            }
        }

        /**
         * Sorted copy in git's tree order via compareTo.
         */
        public Iterable<GitObject> GetObjects() {
            return new TreeSet<>(fItems.values());
        }

        public Iterable<GitBlob> GetBlobs() {
            SortedSet<GitBlob> list = new TreeSet<>();
            for (GitObject git : fItems.values()) {
                if (git instanceof GitBlob) {
                    list.add((GitBlob) git);
                }
            }
            return list;
        }

        public Iterable<GitTree> GetTrees() {
            SortedSet<GitTree> list = new TreeSet<>();
            for (GitObject git : fItems.values()) {
                if (git instanceof GitTree) {
                    list.add((GitTree) git);
                }
            }
            return list;
        }

        /**
         * The root gives "/", and folder a under it gives "/a/".
         */
        public String GetPath() {
            return (fParent != null ? fParent.GetPath() + GetFilename() + "/" : GetFilename() + "/");
        }

        private void FindAllBlobs(HashMap<String, GitBlob> out) {
            String path = GetPath();
            for (GitBlob blob : GetBlobs()) {
                out.put(path + blob.GetFilename(), blob);
            }

            for (GitTree tree : GetTrees()) {
                tree.FindAllBlobs(out);
            }
        }

        /**
         * Keys are full paths like "/a/file"; every subtree must be loaded.
         */
        public HashMap<String, GitBlob> FindAllBlobs() {
            HashMap<String, GitBlob> ret = new HashMap<>();
            FindAllBlobs(ret);
            return ret;
        }

        public boolean IsRoot() {
            return fParent == null;
        }

        /**
         * Creates missing folders along the path and returns the new blob; an existing last
         * segment, tree or blob, is replaced by a new blob. Each tree level passed clears its
         * hash, so every ancestor is rehashed.
         */
        public GitObject AddItem(String path, File file) {
            GitObject newObject;
            if ('/' == path.charAt(0)) {
                path = path.substring(1);
            }
            int idx = path.indexOf('/');
            String shortName = (idx == -1 ? path : path.substring(0, idx));
            GitObject existingObject = GetObject(shortName);
            if (existingObject == null) {
                if (idx != -1) {
                    GitTree newTree = new GitTree(this, shortName).Initialize();
                    newObject = newTree.AddItem(path.substring(idx + 1), file);
                    fItems.put(shortName, newTree);
                } else {
                    newObject = new GitBlob(this, shortName, file);
                    fItems.put(shortName, newObject);
                }
            } else if (idx == -1) {
                Remove(shortName);
                newObject = new GitBlob(this, shortName, file);
                fItems.put(shortName, newObject);
            } else {
                newObject = ((GitTree) existingObject).AddItem(path.substring(idx + 1), file);
            }
            fSha1 = null;
            return newObject;
        }

        /**
         * Takes a direct child's name, not a multi-segment path.
         */
        public GitTree Remove(String path) {
            fItems.remove(path);
            fSha1 = null;
            return this;
        }

        @Override
        public eType GetPackableType() {
            return eType.eType_Tree;
        }

        @Override
        public byte[] GetPack() {
            // Each entry is "<mode> <name>", a zero byte, then the child's raw hash; asking a
            // subtree for its hash may compute it recursively.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ByteArrayOutputStream's write(byte[]) inherits a checked IOException declaration,
            // hence the empty catch.
            try {
                for (GitObject git : GetObjects()) {
                    out.write((git.GetMode() + " ").getBytes());
                    if (git.fName.equals("")) {
                        Logger.getLogger(GitObject.class.getName()).severe("out file in tree " + git.GetGitPath() + "$" + GitSha1.BytesToString(git.GetHash()));
                    }
                    out.write(git.GetFilename().getBytes());
                    out.write(new byte[]{0});
                    out.write(git.GetHash());
                }
            } catch (IOException ignored) {
            }
            return out.toByteArray();
        }

        @Override
        public byte[] GetHash() {
            // Cached until a change sets fSha1 to null; blobs instead keep the hash given at
            // creation.
            return (fSha1 != null ? fSha1 : (fSha1 = GitSha1.getRawSha1OfPackable(this)));
        }
    }
}
