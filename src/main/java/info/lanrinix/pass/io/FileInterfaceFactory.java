/*
 * Maps each password file to the reader and writer for its encryption type by file-name suffix. A
 * static table registers raw (.raw), GPG (.gpg) and password (.pwd) storage, each with a creator,
 * its type and a title string resource, and every lookup scans it in that order. The nested
 * interfaces define how a file interface asks for a master password, with a stepped variant for
 * changing it.
 */
package info.lanrinix.pass.io;

import android.content.Context;
import android.content.res.Resources;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.pgp.GPGFileInterface;
import info.lanrinix.pass.settings.SettingsManager;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

public class FileInterfaceFactory {

	private final static Logger log = Logger.getLogger(FileInterfaceFactory.class.getName());

	public interface PasswordGetter {
		/**
		 * Returns the getter itself so SetFile and GetPassword can be chained, as
		 * FileMigratoryUtils does.
		 */
		PasswordGetter GetPassword(OnPasswordEnteredListener onResponse);
		PasswordGetter SetFile(File file);
	}

	public interface OnPasswordEnteredListener extends OnErrorListener {
		boolean OnResponse(String password);
	}

	public interface ChangePasswordGetter extends PasswordGetter {
		enum eStep {
			eOldPassword,
			eNewPassword,
			eRetypePassword,
		}
		ChangePasswordGetter SetStep(eStep step);
	}

	private static class EncryptionMethodItem {
		EncryptionMethodItem(IFileInterface.IFileInterfaceCreator factory, SettingsManager.EncryptionType type, String suffix, int name) {
			fFactory = factory;
			fFileSuffix = suffix;
			fName = name;
			fEncryptionType = type;
		}
		final IFileInterface.IFileInterfaceCreator fFactory;
		final String fFileSuffix;
		final int fName;
		final SettingsManager.EncryptionType fEncryptionType;
	}

	/**
	 * Filled once in the static block; the raw entry's creator ignores the password getter.
	 */
	private final static ArrayDeque<EncryptionMethodItem> fEncryptionMethods = new ArrayDeque<>();
	static {
		fEncryptionMethods.add(new EncryptionMethodItem(
			(context, getter, file) -> new RawFileInterface(context.getResources(), file),
			SettingsManager.EncryptionType.TYPE_RAW,
			".raw",
			R.string.pref_enc_type_title_none));
		fEncryptionMethods.add(new EncryptionMethodItem(
			GPGFileInterface::new,
			SettingsManager.EncryptionType.TYPE_GPG,
			".gpg",
			R.string.pref_enc_type_title_gpg));
		fEncryptionMethods.add(new EncryptionMethodItem(
			PasswordFileInterface::new,
			SettingsManager.EncryptionType.TYPE_PASSWORD,
			".pwd",
			R.string.pref_enc_type_title_password));
	}

	protected static EncryptionMethodItem GetEncryptionMethod(File file) {
		String path = file.getName();
		// A hidden file's name goes through UnHiddenPath before matching, so a file moved to the
		// trash by TrashFile still resolves to its original type.
		if (PathUtils.IsHidden(file.getAbsolutePath())) {
			path = PathUtils.UnHiddenPath(path);
		}
		for (EncryptionMethodItem it : fEncryptionMethods) {
			if (path.endsWith(it.fFileSuffix)) return it;
		}
		log.severe("Unknown Interface for file type " + file.getAbsolutePath());
		//noinspection ConstantConditions
		throw new NoSuchMethodError();
	}

	public static SettingsManager.EncryptionType GetEncryptionType(File file) {
		return GetEncryptionMethod(file).fEncryptionType;
	}

	public static IFileInterface GetFileInterface(
		Context context,
		PasswordGetter getter,
		File file
	) {
		return GetEncryptionMethod(file).fFactory.Create(context, getter, file);
	}

	public static String GetExtension(SettingsManager.EncryptionType type) {
		for (EncryptionMethodItem it : fEncryptionMethods) {
			if (it.fEncryptionType.equals(type)) return it.fFileSuffix;
		}
		// Empty when the type has no registered entry, which yields a file name with no suffix.
		return "";
	}

	/**
	 * Entries follow the table order, pairing each type with its localized title.
	 */
	public static Collection<Map.Entry<SettingsManager.EncryptionType, String>> GetEncryptionMethodNames(Resources resources) {
		ArrayDeque<Map.Entry<SettingsManager.EncryptionType, String>> result =
			new ArrayDeque<>(fEncryptionMethods.size());
		for (EncryptionMethodItem it : fEncryptionMethods) {
			result.add(new AbstractMap.SimpleEntry<>(it.fEncryptionType, resources.getString(it.fName)));
		}
		return result;
	}
}
