/*
 * Re-encrypts password files by reading each through one file interface and writing the text
 * through another, all by callbacks. MigratePasswordToPassword walks every visible .pwd file under
 * the password directory one after another and rewrites each in place. Passwords typed for earlier
 * files are offered to later ones before the user is asked again. The next file starts only from
 * the previous file's callback, so at most one migration runs at a time.
 */
package info.lanrinix.pass.io;

import android.content.Context;

import java.io.File;
import java.util.ArrayDeque;

public class FileMigratoryUtils {

	public interface MigratePasswordCondition {
		boolean isRelevantForMigration(File pass);
	}


	/**
	 * Depth-first collection: hidden files and folders are skipped entirely, and a null condition
	 * adds nothing.
	 */
	private static void ListPasswords(File dir, MigratePasswordCondition canMigrateTest, ArrayDeque<File> out) {
		if (!dir.exists() || !dir.isDirectory()) return;
		for (File file: dir.listFiles()) {
			if (file.isHidden()) continue;
			if (file.isDirectory()) ListPasswords(file, canMigrateTest, out);
			else {
				if (canMigrateTest != null && canMigrateTest.isRelevantForMigration(file)) {
					out.add(file);
				}
			}
		}
	}

	private static ArrayDeque<File> ListPasswords(Context context, MigratePasswordCondition canMigrateTest) {
		ArrayDeque<File> files = new ArrayDeque<>();
		ListPasswords(new File(PathUtils.GetPassDir(context)), canMigrateTest, files);
		return files;
	}

	/**
	 * The write starts only after a successful read; an InvalidPasswordException from WriteFile
	 * reaches onDone.OnError just like a read failure.
	 */
	public static void MigratePassword(IFileInterface from, IFileInterface to, OnResponseListener<Void> onDone) {
		from.ReadFile(new OnResponseListener<String>() {
			@Override
			public void OnResponse(String pass) {
				try {
					to.WriteFile(pass, onDone);
				} catch (IFileInterface.InvalidPasswordException e) {
					OnError(e.getMessage(), e);
				}
			}
			@Override
			public void OnError(String error, Throwable err) {
				onDone.OnError(error, err);
			}
		});
	}

	public static void MigratePassword(
		final Context context,
		final File from,
		final File to,
		FileInterfaceFactory.PasswordGetter passwordGetter,
		OnResponseListener<Void> onDone,
		boolean deleteOldFile) {
			MigratePassword(
				FileInterfaceFactory.GetFileInterface(context, passwordGetter, from),
				FileInterfaceFactory.GetFileInterface(context, passwordGetter, to),
				!(from.getAbsolutePath().equals(to.getAbsolutePath())) && deleteOldFile ? new OnResponseListener<Void>() {
					@Override
					public void OnResponse(Void response) {
						from.delete();
						onDone.OnResponse(response);
					}
					@Override
					public void OnError(String error, Throwable err) {
						onDone.OnError(error, err);
					}
				} : onDone);
	}

	public static void MigratePasswordToPassword(final Context ctx, final FileInterfaceFactory.PasswordGetter passwordGetter) {
		final ArrayDeque<String> oldPasswords = new ArrayDeque<>();
		final ArrayDeque<File> oldPasswordFiles = FileMigratoryUtils.ListPasswords(ctx, pass -> pass.getName().endsWith(".pwd"));
		new Runnable() {

			private void NextFile() {
				if (oldPasswordFiles.isEmpty()) return;
				final File currentFile = oldPasswordFiles.poll();
				// Each file gets its own copy of the passwords known so far; the interface may
				// call GetPassword repeatedly, and each call polls the next candidate.
				final ArrayDeque<String> currentPasswordToTry = new ArrayDeque<>(oldPasswords);
				MigratePassword(
					ctx,
					currentFile,
					currentFile,
					new FileInterfaceFactory.PasswordGetter() {
						@Override
						public FileInterfaceFactory.PasswordGetter GetPassword(
							final FileInterfaceFactory.OnPasswordEnteredListener listener
						) {
							if (!currentPasswordToTry.isEmpty()) {
								listener.OnResponse(currentPasswordToTry.poll());
							} else {
								passwordGetter
									.SetFile(currentFile)
									.GetPassword(new FileInterfaceFactory.OnPasswordEnteredListener() {
										@Override
										public boolean OnResponse(String password) {
											// Stored before the listener checks it, so a wrong
											// entry is also tried on later files. A cancelled
											// prompt (null) is not stored: its file is skipped.
											if (password != null)
												oldPasswords.add(password);
											return listener.OnResponse(password);
										}

										@Override
										public void OnError(String error, Throwable err) {
											listener.OnError(error, err);
										}
									});
							}
							return this;
						}
						@Override
						public FileInterfaceFactory.PasswordGetter SetFile(File file) { return this; }
					},
					new OnResponseListener<Void>() {
						@Override
						public void OnResponse(Void response) {
							// Errors also move on, so one unreadable file does not stop the rest;
							// the chain ends when the queue is empty.
							NextFile();
						}
						@Override
						public void OnError(String error, Throwable err) {
							NextFile();
						}
					}, false);
			}

			@Override
			public void run() {
				NextFile();
			}
		}.run();
	}
}
