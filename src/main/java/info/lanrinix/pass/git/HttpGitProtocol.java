/*
 * Carries out the remote git operations over HTTP, using the URL and branch from a settings
 * object. Reads fetch loose objects by id from the repository's objects directory through PullHash
 * and NetworkUtils.protoInflateGet. FetchHead chains GetRefs, FetchCommit and FetchTree, and each
 * step starts inside the previous step's callback. Refs are cached after the first successful
 * listing. PushBlobs posts a pkt-line update command to git-receive-pack, followed by a pack
 * written by makePack.
 */
package info.lanrinix.pass.git;

import android.support.annotation.NonNull;

import info.lanrinix.pass.git.entities.GitCommit;
import info.lanrinix.pass.git.entities.GitObject;
import info.lanrinix.pass.git.entities.GitPackable;
import info.lanrinix.pass.git.entities.GitPackableUtil;
import info.lanrinix.pass.git.entities.GitRef;
import info.lanrinix.pass.io.CharsetHelper;
import info.lanrinix.pass.io.NetworkUtils;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.OnStreamResponseListener;
import info.lanrinix.pass.io.OutputStreamWithCheckSum;
import info.lanrinix.pass.settings.SettingsManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("SpellCheckingInspection")
class HttpGitProtocol implements GitInterface {
    private static final Logger log = Logger.getLogger(HttpGitProtocol.class.getName());

    private final SettingsManager.Git fConfig;
    /**
     * This is set by the first successful listing and never cleared, so later calls, including the
     * one in PushBlobs, see the refs from that first read.
     */
    private GitRef[] fRefsCache = null;

    HttpGitProtocol(@NonNull SettingsManager.Git config) {
        fConfig = config;
    }

    @Override
    public void GetRefs(@NonNull final OnResponseListener<GitRef[]> callback) {
        // A cached answer is delivered synchronously, with no network request.
        if (fRefsCache != null) {
            callback.OnResponse(fRefsCache);
            return;
        }

        try {
            NetworkUtils.protoGet(new URL(fConfig.GetUrl() + "/info/refs"), fConfig, new OnResponseListener<String>() {
                @Override
                public void OnResponse(String response) {
                    // Each line is split at its first tab into two trimmed parts for GitRef. A
                    // line without a tab leaves its slot null. String.split drops trailing empty
                    // strings, so a final newline adds no slot.
                    String[] data = response.split("\n");
                    fRefsCache = new GitRef[data.length];
                    for (int i = 0; i < data.length; ++i) {
                        String line = data[i];
                        for (int j = 0; j < line.length(); ++j) {
                            if (line.charAt(j) == '\t') {
                                fRefsCache[i] = new GitRef(line.substring(0, j).trim(), line.substring(j + 1).trim());
                                break;
                            }
                        }
                    }

                    callback.OnResponse(fRefsCache);
                }

                @Override
                public void OnError(String what, Throwable e) {
                    callback.OnError(what, e);
                }
            });
        } catch (MalformedURLException e) {
            callback.OnError(e.getMessage(), e);
        }
    }

    @Override
    public void FetchCommit(@NonNull final GitRef ref, @NonNull final OnResponseListener<GitCommit> response) {
        PullHash(ref.GetHash(), new OnResponseListener<byte[]>() {
            @Override
            public void OnResponse(byte[] result) {
                // The raw object bytes are decoded with the platform default charset before
                // GitCommit receives them.
                response.OnResponse(new GitCommit(ref.GetHash(), new String(result, Charset.defaultCharset())));
            }

            @Override
            public void OnError(String what, Throwable e) {
                response.OnError(what, e);
            }
        });
    }

    @Override
    public void FetchTree(@NonNull final GitCommit commit, @NonNull final OnStreamResponseListener<GitObject.GitTree> listener) {
        // A single walker is the listener for every tree request. After filling the current tree,
        // it asks the root for the next uninitialized tree and fetches it. Requests therefore run
        // one at a time, and the root is reported once none remain.
        class RecursiveFetchTreeWalker implements OnResponseListener<byte[]> {
            private final OnStreamResponseListener<GitObject.GitTree> fResponseListener;
            private final GitObject.GitTree fRoot;
            private GitObject.GitTree fCurrentTree;

            RecursiveFetchTreeWalker(GitCommit commit, OnStreamResponseListener<GitObject.GitTree> responseListener) {
                // The root comes from the commit's own InitializeTree, so the tree filled here
                // belongs to the commit passed in.
                fRoot = fCurrentTree = commit.InitializeTree().Initialize();
                fResponseListener = responseListener;
            }

            public void run() {
                PullHash(commit.GetTreeHash());
            }

            @Override
            public void OnResponse(byte[] result) {
                FillTree(fCurrentTree, result);
                fCurrentTree = fRoot.FindNextNotInitializedTree();

                if (fCurrentTree != null) {
                    // Initialize is called on each tree before its hash is requested, just as it
                    // is for the root in the constructor.
                    PullHash(fCurrentTree.Initialize().GetHash());
                } else {
                    fResponseListener.OnResponse(fRoot);
                }
            }

            @Override
            public void OnError(String what, Throwable e) {
                fResponseListener.OnError(what, e);
            }

            private void PullHash(String hash) {
                fResponseListener.OnMsg("Reading tree " + hash);
                HttpGitProtocol.this.PullHash(hash, this);
            }

            private void PullHash(byte[] hash) {
                PullHash(GitSha1.BytesToString(hash));
            }

            /**
             * Parses repeated tree entries of the form "<mode> <name>", NUL, then a 20-byte id.
             * For "100644 a.txt" followed by NUL and 20 id bytes, the mode is 6 bytes and pos
             * advances by 7, then 6, then 20, for 33 in all.
             */
            private void FillTree(GitObject.GitTree tree, byte[] data) {
                int pos = 0;
                while (pos < data.length) {
                    // Read mode
                    byte[] perm = null;
                    // The mode must end in a space within 8 bytes; otherwise perm stays null and
                    // parsing of this tree stops.
                    for (int i = 0; pos + i < data.length && i < 8; ++i) {
                        if (data[pos + i] == ' ') {
                            perm = new byte[i];
                            System.arraycopy(data, pos, perm, 0, i);
                            pos += ++i;
                            break;
                        }
                    }
                    if (perm == null) {
                        break; // read failed
                    }
                    // Read name
                    int i = 0;
                    // The name runs up to the NUL byte, or to the end of the data if there is
                    // none; the extra increment below skips the NUL.
                    while (pos + i < data.length && data[pos + i] != 0) {
                        ++i;
                    }
                    byte[] name = new byte[i];
                    System.arraycopy(data, pos, name, 0, i);
                    pos += ++i;

                    // A truncated id ends parsing, keeping the entries already added.
                    if (pos + 20 > data.length) {
                        break; // read failed
                    }
                    byte[] hash = new byte[20];
                    System.arraycopy(data, pos, hash, 0, 20);
                    pos += 20;

                    tree.AddItem(GitObject.factory(tree, perm, CharsetHelper.ByteArrayToString(name), hash));
                }
            }
        }

        new RecursiveFetchTreeWalker(commit, listener).run();
    }

    @Override
    public void FetchBlob(@NonNull GitObject.GitBlob blob, @NonNull OnResponseListener<byte[]> listener) {
        // The loose-object path needs the id as hex text.
        PullHash(GitSha1.BytesToString(blob.GetHash()), listener);
    }

    @Override
    public void FetchHead(@NonNull final OnStreamResponseListener<GitCommit> response) {
        GetRefs(new OnResponseListener<GitRef[]>() {

            @Override
            public void OnResponse(@NonNull GitRef[] refs) {
                response.OnMsg("Found refs: ");

                // If several refs match the configured branch, the last one wins.
                GitRef headRef = null;
                for (GitRef ref : refs) {
                    response.OnMsg("\t> " + ref.GetBranch());
                    if (ref.GetBranch().equals(fConfig.GetBranch())) {
                        headRef = ref;
                    }
                }

                if (headRef != null) {
                    response.OnMsg("Checking out branch " + headRef.GetBranchName() + " revision " + headRef.GetHash());

                    FetchCommit(headRef, new OnResponseListener<GitCommit>() {
                        @Override
                        public void OnResponse(final GitCommit result) {
                            response.OnMsg("Finished read commit");
                            response.OnMsg(result.GetMessage());

                            response.OnMsg("Reading tree #" + GitSha1.BytesToString(result.GetTreeHash()));
                            FetchTree(result, new OnStreamResponseListener<GitObject.GitTree>() {
                                @Override
                                public void OnMsg(String msg) {
                                    response.OnMsg(msg);
                                }

                                @Override
                                public void OnResponse(GitObject.GitTree tree) {
                                    response.OnMsg("Finished reading tree");
                                    // The caller receives the commit, whose tree FetchTree has
                                    // just filled.
                                    response.OnResponse(result);
                                }

                                @Override
                                public void OnError(String what, Throwable e) {
                                    response.OnError(what, e);
                                }
                            });
                        }

                        @Override
                        public void OnError(String what, Throwable e) {
                            response.OnError(what, e);
                        }
                    });
                } else {
                    // No exception exists here, so the throwable is null.
                    response.OnError("Branch " + fConfig.GetBranch() + " not found on remote", null);
                }
            }

            @Override
            public void OnError(String what, Throwable e) {
                response.OnError(what, e);
            }

        });
    }

    private void PullHash(@NonNull String hash, @NonNull OnResponseListener<byte[]> listener) {
        URL url;
        try {
            // The first two hex digits name the directory and the rest name the file, so "ab12..."
            // becomes "/objects/ab/12...".
            url = new URL(fConfig.GetUrl() + "/objects/" + hash.substring(0, 2) + "/" + hash.substring(2));
        } catch (MalformedURLException e) {
            listener.OnError(e.getClass().getName() + ": " + e.getMessage(), e);
            return;
        }
        NetworkUtils.protoInflateGet(url, fConfig, listener);
    }

    @SuppressWarnings("deprecation")
    public boolean makePack(@NonNull final SortedSet<GitPackable> commitChanges, @NonNull final OutputStream outputStream) throws IOException {
        final OutputStreamWithCheckSum os = new OutputStreamWithCheckSum(outputStream);


        // Write Header
        //
        // 4-byte signature:
        //       The signature is: {'P', 'A', 'C', 'K'}
        //
        // 4-byte version number (network byte order):
        //       Git currently accepts version number 2 or 3 but
        //       generates version 2 only.
        //
        // 4-byte number of objects contained in the pack (network byte order)
        os.write("PACK")
                .write(new byte[]{0, 0, 0, 2})
                .write(ByteBuffer.allocate(4).putInt(commitChanges.size()).array());

        // Write Objects
        for (GitPackable blob : commitChanges) {
            // The object count in the header is the set size, so every entry must produce data for
            // the pack to match its header.
            byte[] packedData = blob.GetPack();
            if (packedData == null) {
                return false;
            }

            // The header carries the uncompressed length, while the body is the deflated data.
            os
                    .write(GitPackableUtil.getObjHeader(blob.GetPackableType(), packedData.length))
                    .write(GitPackableUtil.deflate(packedData));

            log.info("Writing pack "
                            + blob.GetPackableType() + ", "
                            + GitSha1.getSha1OfPackable(blob)
            );
        }

        // End Pack:
        // 20-byte SHA-1 checksum of all of the above.
        os.writeSha1();

        return true;
    }

    @Override
    public void PushBlobs(final GitCommit.Builder commit, @NonNull final OnStreamResponseListener<Void> response) {
        GetRefs(new OnResponseListener<GitRef[]>() {
            @Override
            public void OnResponse(GitRef[] result) {
                GitRef headRef = null;
                for (GitRef ref : result) {
                    if (ref.GetBranch().equals(fConfig.GetBranch())) {
                        headRef = ref;
                    }
                }

                if (headRef != null) {
                    response.OnMsg("Pushing over " + headRef.GetBranch() + " revision " + headRef.GetHash());
                    try {
                        // The content type tells the receive-pack endpoint to expect a command
                        // list and a pack.
                        HashMap<String, String> httpHeaders = new HashMap<>();
                        httpHeaders.put("Content-Type", "application/x-git-receive-pack-request");

                        // This is copied into a final local so the anonymous stream callback can
                        // read it.
                        final GitRef finalHeadRef = headRef;
                        NetworkUtils.ProtoPost(
                                new URL(fConfig.GetUrl() + "/git-receive-pack"),
                                httpHeaders,
                                fConfig,
                                new OnResponseListener<byte[]>() {
                                    @Override
                                    public void OnResponse(byte[] result) {
                                        // The reply body is ignored; a Void listener gets null on
                                        // success.
                                        response.OnResponse(null);
                                    }

                                    @Override
                                    public void OnError(String what, Throwable e) {
                                        log.log(Level.SEVERE, "git-receive-pack error", e);
                                        response.OnError(what, e);
                                    }
                                },
                                new OnResponseListener<OutputStream>() {
                                    @Override
                                    public void OnResponse(OutputStream result) {
                                        // The command is "<old id> <new id> <branch>". The old id
                                        // is the remote head just listed, and the new id is the
                                        // SHA-1 of the built commit.
                                        byte[] command = (finalHeadRef.GetHash() + " " + GitSha1.BytesToString(GitSha1.getRawSha1OfPackable(commit.Build())) + " " + finalHeadRef.GetBranch()).getBytes();
                                        try {
                                            // The pkt-line length is four hex digits and counts
                                            // itself, so a 100-byte command gets the prefix
                                            // "0068".
                                            result.write(String.format(Locale.US, "%04X", command.length + 4).getBytes());
                                            result.write(command);
                                            // A flush packet ends the command list before the pack
                                            // data starts.
                                            result.write("0000".getBytes());

                                            // A failed pack goes to this callback's own OnError,
                                            // which forwards it to the caller.
                                            if (!makePack(commit.PreparePack(), result)) {
                                                OnError("Pack error", null);
                                                return;
                                            }

                                            // Closing the stream ends the request body so the POST
                                            // can complete.
                                            result.close();
                                        } catch (IOException e) {
                                            log.log(Level.SEVERE, "Cannot git-upload-pack: " + e.getMessage(), e);
                                            OnError(e.getMessage(), e);
                                        }
                                    }

                                    @Override
                                    public void OnError(String what, Throwable e) {
                                        response.OnError(what, e);
                                    }
                                }
                        );
                    } catch (IOException e) {
                        response.OnError(e.getMessage(), e);
                    }
                } else {
                    response.OnError("Branch " + fConfig.GetBranch() + " not found on remote for pushing", null);
                }
            }

            @Override
            public void OnError(String what, Throwable e) {
                response.OnError(what, e);
            }
        });
    }
}
