/*
 * Pulls remote password-store changes and pushes local ones, using three hashes per file: the one
 * recorded at the last sync (`GitLocal`), the remote blob's hash, and the hash of the file on
 * disk. `onCreate` fetches the head commit into `fHeadCommit`. `OnTreeStructureFetched` sorts
 * paths into pull, push and conflict sets, and the user settles conflicts in a dialog. `SyncFiles`
 * then downloads blobs one at a time from a stack, deleting removed files as it goes, and pushes
 * one commit. Only on success does it write the recorded hashes and prune empty folders.
 */
package info.lanrinix.pass.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.lanrinix.pass.R;
import info.lanrinix.pass.git.GitInterface;
import info.lanrinix.pass.git.GitInterfaceFactory;
import info.lanrinix.pass.git.GitLocal;
import info.lanrinix.pass.git.GitSha1;
import info.lanrinix.pass.git.entities.GitCommit;
import info.lanrinix.pass.git.entities.GitObject;
import info.lanrinix.pass.io.FileUtils;
import info.lanrinix.pass.io.OnResponseListener;
import info.lanrinix.pass.io.OnStreamResponseListener;
import info.lanrinix.pass.io.PathUtils;
import info.lanrinix.pass.settings.SettingsManager;
import info.lanrinix.pass.ui.alertPrompt.AlertPrompt;
import info.lanrinix.pass.ui.alertPrompt.AlertPromptGenerator;
import info.lanrinix.pass.ui.alertPrompt.views.ConflictView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GitPullActivity extends AppCompatActivity
{
	final static Logger log = Logger.getLogger(GitPullActivity.class.getName());
	public final static String COMMIT_MSG = "Android pass sync";
	/**
	 * Assigned in `onCreate` and read when the change list is built and when the final hashes are
	 * written, so it must be set before either runs.
	 */
	public static String LOCAL_GIT_HASH_VERSION_FILE;

	GitInterface fGitInterface;
	/**
	 * Set by the `FetchHead` callback; it is the remote side of every comparison and the parent of
	 * the commit built in `PushBlobs`.
	 */
	GitCommit fHeadCommit;

	/**
	 * Logs the message and appends it to `logView` on the UI thread, so background callbacks can
	 * call it directly.
	 */
	final void OnMsg(final String msg)
	{
		log.info(msg);
		runOnUiThread(() -> {
			TextView v = findViewById(R.id.logView);
			v.append(msg + "\n");
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final SettingsManager.VCS vcs = SettingsManager.GetVCS(this);
		setContentView(R.layout.activity_git_pull);
		setTitle(R.string.pref_vcs_git_pull);

		// Without Git settings the screen closes before any field is set or any request starts.
		if(!(vcs instanceof SettingsManager.Git))
		{
			finish();
			return;
		}
		LOCAL_GIT_HASH_VERSION_FILE = PathUtils.GetGitFile(this);
		fGitInterface = GitInterfaceFactory.factory((SettingsManager.Git) vcs);

		// Fetch commits
		if(fGitInterface != null)
			fGitInterface.FetchHead(new OnStreamResponseListener<GitCommit>()
				{
					@Override
					public void OnMsg(String msg)
					{
						GitPullActivity.this.OnMsg(msg);
					}

					@Override
					public void OnResponse(GitCommit resp)
					{
						fHeadCommit = resp;
						// Posted to the UI thread only after `fHeadCommit` is assigned, because
						// `OnTreeStructureFetched` reads it at once.
						runOnUiThread(GitPullActivity.this::OnTreeStructureFetched);

					}

					@Override
					public void OnError(final String msg, Throwable e)
					{
						// A failed fetch fills the progress bar (max 1, progress 1) and enables
						// the close button; no files are touched.
						runOnUiThread(() -> {
							ProgressBar p = findViewById(R.id.progressBar);
							p.setIndeterminate(false);
							p.setMax(1);
							p.setProgress(1);
							((TextView) findViewById(R.id.logView)).append(msg + "\n");
							findViewById(R.id.close_bt).setEnabled(true);
						});
					}
				});

		findViewById(R.id.close_bt).setOnClickListener(view -> finish());
	}

	protected void OnTreeStructureFetched()
	{
		final GitLocal localVersion = new GitLocal(new File(LOCAL_GIT_HASH_VERSION_FILE));
		final HashMap<String, GitObject.GitBlob> toPull = new HashMap<>();
		final Set<String> toPush = new HashSet<>();
		final HashMap<String, GitObject.GitBlob> conflicting = new HashMap<>();

		OnMsg("Done reading remote tree");
		OnMsg("Building change list");

		// For example, with recorded `a`, remote `b` and disk `a` the file is pulled. With `a`,
		// `a` and disk `c` it is pushed. With `a`, `b` and disk `c` it conflicts, but with disk
		// `b` it is pulled so that its recorded hash is refreshed. When all three match, nothing
		// happens.
		for(Map.Entry<String, GitObject.GitBlob> e : fHeadCommit.GetTree().FindAllBlobs().entrySet())
		{
			// The `""` default for paths with no record makes any remote hash count as a remote
			// change.
			String localVersionHash = localVersion.GetHash(e.getKey(), "");
			String remoteVersionHash = GitSha1.BytesToString(e.getValue().GetHash());
			String actualHash = GitSha1.BytesToString(GitSha1.getRawSha1OfFile(new File(PathUtils.GetPassDir(this) + e.getKey())));
			boolean remoteChange = !localVersionHash.equals(remoteVersionHash);
			boolean localChange = !localVersionHash.equals(actualHash);

			if(remoteChange && localChange)
			{
				if(actualHash.equals(remoteVersionHash))
				{
					// Local file already matches remote
					toPull.put(e.getKey(), e.getValue());
				}
				else
					conflicting.put(e.getKey(), e.getValue());
			}
			else if(remoteChange)
				toPull.put(e.getKey(), e.getValue());

			else if(localChange)
				toPush.add(e.getKey());
		}
		// A second pass covers paths recorded at the last sync that are now missing from the
		// remote tree; a null blob marks such an entry as a deletion.
		for(String l : localVersion.FileNames())
		{
			if(fHeadCommit.GetTree().GetObjectFullPath(l) == null)
			{
				// File was removed on remote
				log.finer("removed from remote " + l);
				String actualHash = GitSha1.BytesToString(GitSha1.getRawSha1OfFile(new File(PathUtils.GetPassDir(this) + l)));
				// A file unchanged since the last sync is deleted locally. An edited one becomes a
				// conflict whose remote side is a deletion.
				if(actualHash.equals(localVersion.GetHash(l, "")) || "".equals(actualHash))
				{
					toPull.put(l, null); // Remove that file from repo
				}
				else
					conflicting.put(l, null); // Conflict!
			}
		}
		// Paths are built as `"/"` plus each name (e.g. `"/web/site.gpg"`), so they must take the
		// same form as tree and `GitLocal` keys for the `contains` checks to match. The key-set
		// views pass the pull and conflict maps' current keys.
		CheckNewFiles(localVersion, new File(PathUtils.GetPassDir(this)), "", toPull.keySet(), toPush, conflicting.keySet());
		if(conflicting.isEmpty())
			SyncFiles(localVersion, toPull, toPush);
		else
			// Conflict -> ask local or remote
			AskForConflicts(localVersion, toPull, conflicting, toPush);
	}

	/**
	 * Walks the folder recursively, skipping hidden entries, and adds to `toPush` each file with
	 * no recorded hash that is not already pulled or conflicting; it returns how many it added.
	 */
	int CheckNewFiles(GitLocal localVersion, File currentDir, String currentPath, Set<String> toPull, Set<String> toPush, Set<String> conflicting)
	{
		int count=0;
		for(File l : currentDir.listFiles())
			if (!PathUtils.IsHidden(l.getAbsolutePath()))
			{
				if(l.isDirectory())
					count += CheckNewFiles(localVersion, l, currentPath + "/" + l.getName(), toPull, toPush, conflicting);
				else if(l.isFile())
				{
					String fullPath = currentPath + "/" + l.getName();
					if(!localVersion.HasHash(fullPath) && !toPull.contains(fullPath) && !conflicting.contains(fullPath))
					{
						toPush.add(fullPath);
						++count;
					}
				}
			}
		return count;
	}

	/**
	 * OK adds the files chosen as theirs to `toPull` with their remote blob, which may be null for
	 * a deletion, and adds the ones chosen as mine to `toPush`, then syncs. A conflict picked in
	 * neither list is left out. Cancel closes the screen without syncing.
	 */
	void AskForConflicts(GitLocal localVersion, HashMap<String, GitObject.GitBlob> toPull, HashMap<String, GitObject.GitBlob> conflicting, Set<String> toPush)
	{
		final GitPullActivity context = this;
		runOnUiThread(() -> {
			AlertPrompt p = AlertPromptGenerator.StaticMake(context)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel, (dialogInterface, view) -> context.finish())
					.setPositiveButton(R.string.ok, (dialogInterface, view) -> {
						ConflictView v = (ConflictView) view;
						ConflictView.ConflictViewResult result = v.GetResult();
						for(String l : result.fUseTheir)
							toPull.put(l, conflicting.get(l));
						toPush.addAll(result.fUseMine);
						SyncFiles(localVersion, toPull, toPush);
					})
					.setTitle(R.string.conflictingFiles);

			ConflictView v = new ConflictView(context, p, conflicting.keySet());
			p.setView(v)
					.show();
			v.UpdateButtonState();
		});
	}

	/**
	 * A folder is checked before its children, so a parent that becomes empty only after its
	 * children are removed stays until a later call; the root is never deleted.
	 */
	void RmEmptyDirs(File currentDir, boolean isRoot)
	{
		File l[] = currentDir.listFiles();
		if(l == null || l.length == 0)
		{
			if(!isRoot)
				currentDir.delete();
		}
		else
		{
			for(File f : l)
			{
				if(f.isDirectory())
					RmEmptyDirs(f, false);
			}
		}
	}

	/**
	 * Order is pull, then push, then finish. A download error skips the push and goes straight to
	 * `allDone.OnError`.
	 */
	void SyncFiles(final GitLocal localVersion, HashMap<String, GitObject.GitBlob> toPull, final Set<String> toPush)
	{
		final OnStreamResponseListener<Void> allDone = new OnStreamResponseListener<Void>()
		{
			@Override
			public void OnResponse(Void resp)
			{
				runOnUiThread(() -> {
					ProgressBar p = findViewById(R.id.progressBar);
					p.setIndeterminate(false);
					p.setMax(1);
					p.setProgress(1);
					// Hashes updated by `WriteFile`, removals and `PushBlobs` reach the file only
					// here, on the success path.
					localVersion.Write(new File(LOCAL_GIT_HASH_VERSION_FILE));
					RmEmptyDirs(new File(PathUtils.GetPassDir(GitPullActivity.this)), true);
					findViewById(R.id.close_bt).setEnabled(true);
				});
			}

			@Override
			public void OnError(final String msg, Throwable e)
			{
				runOnUiThread(() -> {
					ProgressBar p = findViewById(R.id.progressBar);
					p.setIndeterminate(false);
					p.setMax(1);
					p.setProgress(1);

					findViewById(R.id.close_bt).setEnabled(true);
				});
			}

			@Override
			public void OnMsg(String msg)
			{
				GitPullActivity.this.OnMsg(msg);
			}
		};

		final Runnable afterFetching = () -> {
			if(toPush.size() > 0)
			{
				OnMsg("Updating remote repository");
				PushBlobs(toPush, localVersion, allDone);
			}
			else
			{
				OnMsg("Nothing to push");
				allDone.OnResponse(null);
			}
		};

		// Fetch files
		if(toPull.isEmpty())
		{
			OnMsg("Nothing to pull");
			afterFetching.run();
		}
		else
		{
			OnMsg("Updating local repository");
			DownloadBlobs(toPull, localVersion, new OnResponseListener<Void>()
			{
				@Override
				public void OnResponse(Void resp)
				{
					afterFetching.run();
				}

				@Override
				public void OnError(String msg, Throwable e)
				{
					allDone.OnError(msg, e);
				}
			});
		}
	}

	/**
	 * Entries go on a stack and are handled one at a time. Each fetch callback writes the file,
	 * pops the entry and starts the next, so the top of the stack is always the blob in flight.
	 */
	void DownloadBlobs(final Map<String, GitObject.GitBlob> toPull, final GitLocal local, OnResponseListener<Void> doneListener)
	{
		if(toPull.size() == 0)
		{
			doneListener.OnResponse(null);
			return;
		}

		final TextView view = findViewById(R.id.logView);
		view.append(toPull.size() + " files to update locally\n");
		for(String l : toPull.keySet())
			view.append(" > " + l + "\n");

		final Stack<Map.Entry<String, GitObject.GitBlob>> stack = new Stack<>();
		stack.addAll(toPull.entrySet());

		DownloadNext(stack, local, new OnResponseListener<byte[]>()
		{
			@Override
			public void OnResponse(final byte[] pResp)
			{
				// Key and blob are read here, before the work is posted to the UI thread.
				final String file = stack.peek().getKey();
				final GitObject.GitBlob blob = stack.peek().getValue();
				runOnUiThread(() -> {
					WriteFile(file, local, blob, pResp);
					view.append("Done fetching " + stack.peek().getValue().GetFilename() + "\n");
					// Popping after the write keeps `peek` on the current entry for the log line
					// above.
					stack.pop();
					DownloadNext(stack, local, this, doneListener);
				});
			}

			@Override
			public void OnError(final String msg, Throwable e)
			{
				log.log(Level.SEVERE, msg, e);
				// The name is taken before the pop, which runs before the UI thread shows it.
				final String name = stack.peek().getValue().GetFilename();
				runOnUiThread(() -> view.append("Error while fetching " + name + ": " + msg));
				stack.pop();
				// The next entry, a removed file or the end of the list included, goes on as usual.
				DownloadNext(stack, local, this, doneListener);
			}
		}, doneListener);
	}

	/**
	 * An empty stack ends the download. A null blob trashes the file, drops its record and moves
	 * on synchronously. Otherwise the top blob is fetched, and its result returns to
	 * `blobListener`.
	 */
	void DownloadNext(final Stack<Map.Entry<String, GitObject.GitBlob>> stack, final GitLocal local, final OnResponseListener<byte[]> blobListener, final OnResponseListener<Void> doneListener)
	{
		if(stack.empty())
			doneListener.OnResponse(null);
		else
		{
			if(stack.peek().getValue() == null)
			{
				// Delete removed file
				String name = stack.pop().getKey();
				FileUtils.TrashFile(new File(PathUtils.GetPassDir(this) + name));
				local.remove(name);
				DownloadNext(stack, local, blobListener, doneListener);
				log.info("Removed file " + name);
			}
			else
				fGitInterface.FetchBlob(stack.peek().getValue(), blobListener);
		}
	}

	/**
	 * Writes the bytes in 1024-byte chunks; 2500 bytes give ceil(2.44) = 3 writes of 1024, 1024
	 * and 452. Zero bytes give no writes and an empty file.
	 */
	void WriteFile(String file, GitLocal local, final GitObject.GitBlob blob, byte[] resp)
	{
		final File fileHandler = new File(PathUtils.GetPassDir(this) + file);
		// Creates parent folders for nested paths such as `"/a/b.gpg"`.
		fileHandler.getParentFile().mkdirs();
		final int chunkLength = 1024;
		int chunkCount = (int) Math.ceil(((double) resp.length) / chunkLength);

		try(OutputStream w = new FileOutputStream(fileHandler))
		{
			for(int i = 0; i < chunkCount; ++i)
			{
				w.write(resp, i * chunkLength, Math.min(chunkLength, resp.length - i * chunkLength));
			}
		}
		catch(IOException e)
		{
			log.log(Level.SEVERE, e.getMessage(), e);
			return;
		}
		// The recorded hash comes from the blob, not from the written file, and is set only after
		// the write succeeds.
		String hash = GitSha1.BytesToString(blob.GetHash());
		local.SetHash(file, hash);
	}

	/**
	 * Builds one commit on top of `fHeadCommit`, adding each local file to push. The cast relies
	 * on the Git settings checked in `onCreate`.
	 */
	void PushBlobs(final Set<String> toPush, final GitLocal localVersion, final OnStreamResponseListener<Void> resp)
	{
		if(toPush.isEmpty())
		{
			resp.OnMsg("Nothing to commit");
			resp.OnResponse(null);
			return;
		}
		SettingsManager.Git gitSettings = (SettingsManager.Git) SettingsManager.GetVCS(this);
		final GitCommit.Builder commit = new GitCommit.Builder(fHeadCommit, gitSettings.GetUsername(), gitSettings.GetUserEmail(), GitPullActivity.COMMIT_MSG);

		for(String p : toPush)
			commit.AddFile(p, new File(PathUtils.GetPassDir(this) + p));

		fGitInterface.PushBlobs(commit, new OnStreamResponseListener<Void>()
		{
			@Override
			public void OnMsg(String msg)
			{
				resp.OnMsg(msg);
			}

			@Override
			public void OnResponse(Void pResp)
			{
				// After the push, each pushed path takes its hash from the commit's tree, and a
				// path the tree lacks is dropped from the record.
				final GitObject.GitTree head = commit.Build().GetTree();
				for(String p : toPush)
				{
					if(head.GetObjectFullPath(p) == null)
						localVersion.remove(p);
					else
						localVersion.SetHash(p, GitSha1.BytesToString(head.GetObjectFullPath(p).GetHash()));
				}
				OnMsg("Done");
				resp.OnResponse(pResp);
			}

			@Override
			public void OnError(String msg, Throwable e)
			{
				log.log(Level.SEVERE, msg, e);
				resp.OnError(msg, e);
			}
		});
	}
}
