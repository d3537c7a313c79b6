/*
 * Builds fixed paths under the app's internal files directory, and marks a path as trashed by
 * adding or removing the ".trash" suffix.
 */
package info.lanrinix.pass.io;

import android.content.Context;

public class PathUtils {
    private static final String DATA_DIR_NAME = "pass";
    private static final String DATA_GIT_LOCAL = "gitfiles";
    private static final String DATA_FINGER_LOCAL = "fingerprint";
    private static final String DATA_GPG_FILE = "key";
    public static final String TRASH_SUFFIX = ".trash";

    private static String GetAppRootDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String GetPassDir(Context context) {
        return GetAppRootDir(context) + "/" + PathUtils.DATA_DIR_NAME;
    }

    public static String GetGitFile(Context context) {
        return GetAppRootDir(context) + "/" + PathUtils.DATA_GIT_LOCAL;
    }

    public static String GetFingerprintFile(Context context) {
        return GetAppRootDir(context) + "/" + PathUtils.DATA_FINGER_LOCAL;
    }

    public static String GetGPGKeyFile(Context context) {
        return GetAppRootDir(context) + "/" + PathUtils.DATA_GPG_FILE;
    }

    public static boolean IsHidden(String path) {
        return path.endsWith(TRASH_SUFFIX);
    }

    /**
     * E.g. "a.pwd.trash" becomes "a.pwd"; a path without the suffix is returned unchanged.
     */
    public static String UnHiddenPath(String path) {
        if (IsHidden(path)) {
            return path.substring(0, path.length() - TRASH_SUFFIX.length());
        }
        return path;
    }

    /**
     * E.g. "a.pwd" becomes "a.pwd.trash"; a path that already ends with the suffix is not suffixed
     * twice.
     */
    public static String HiddenPath(String path) {
        if (!IsHidden(path)) {
            return path + TRASH_SUFFIX;
        }
        return path;
    }
}
