/*
 * Contract for reading and writing one password file's text through callbacks, plus a creator type
 * the factory uses to build an interface per file.
 */
package info.lanrinix.pass.io;

import android.content.Context;

import java.io.File;

public interface IFileInterface {

	/**
	 * Extends Throwable, not Exception, so catch (Exception) does not catch it.
	 */
	class InvalidPasswordException extends Throwable {
		InvalidPasswordException(String message) {
			fWhat = message;
		}
		@Override
		public String getMessage() {
			return fWhat;
		}
		private final String fWhat;
	}

	void ReadFile(OnResponseListener<String> onGet);
	void WriteFile(String content, OnResponseListener<Void> onWrite) throws InvalidPasswordException;
	String GetMethodName();

	interface IFileInterfaceCreator {
		IFileInterface Create(Context context, FileInterfaceFactory.PasswordGetter passwordGetter, File file);
	}
}
