/*
 * Declares remote git operations driven by callbacks. Each method returns nothing and gives its
 * result or error to the listener it receives. Stream listeners also get progress messages.
 */
package info.lanrinix.pass.git;

import info.lanrinix.pass.git.entities.GitCommit;
import info.lanrinix.pass.git.entities.GitObject;
import info.lanrinix.pass.git.entities.GitRef;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.OnStreamResponseListener;

public interface GitInterface {
    void GetRefs(OnResponseListener<GitRef[]> callback);

    void FetchCommit(GitRef ref, OnResponseListener<GitCommit> response);

    void FetchTree(GitCommit commit, OnStreamResponseListener<GitObject.GitTree> response);

    void FetchBlob(GitObject.GitBlob blob, OnResponseListener<byte[]> readBlobListener);

    void FetchHead(OnStreamResponseListener<GitCommit> response);

    void PushBlobs(GitCommit.Builder commit, OnStreamResponseListener<Void> listener);
}
