/*
 * Pairs a commit hash with the full ref name that points to it.
 */
package info.lanrinix.pass.git.entities;

import android.support.annotation.NonNull;

public class GitRef {
    protected final String fHash;
    protected final String fBranch;
    public GitRef(String hash, String branch) {
        fHash = hash;
        fBranch = branch;
    }
    public String GetBranch() {
        return fBranch;
    }
    public String GetHash() {
        return fHash;
    }

    /**
     * Last path segment of the ref, e.g. "refs/heads/main" gives "main"; a name without "/" is
     * returned whole.
     */
    public String GetBranchName() {
        int idx = fBranch.lastIndexOf('/');
        return (idx == -1 ? fBranch : fBranch.substring(idx + 1));
    }

    @NonNull
    @Override
    public String toString() {
        return "ref {" + fHash + "} for branch {" + fBranch + "}";
    }
}
