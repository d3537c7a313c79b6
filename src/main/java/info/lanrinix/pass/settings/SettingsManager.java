/*
 * Persists app settings in a private SharedPreferences file: the default encryption type as an
 * int, the version-control configuration as a name plus a JSON string, the encryption password and
 * a fingerprint flag. EncryptionType maps three fixed instances to ints and falls back to raw for
 * anything it does not know. VCS.factory rebuilds a Git object from the stored name and data. Git
 * serialises its six fields into a one-element JSON array in GetData and parses that array back in
 * its string constructor.
 */
package info.lanrinix.pass.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.MalformedJsonException;

import info.lanrinix.pass.io.NetworkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager for settings to persist between sessions.
 */
public class SettingsManager {

    private static final Logger log = Logger.getLogger(SettingsManager.class.getName());
    /**
     * Public, so other code can open the same preferences file.
     */
    public static final String SHARED_PREF_FILE = "pass_prefs";
    private static final String ENCRYPTION_PASSWORD = "encPasswd";
    private static final String FINGERPRINT_ACTIVE = "FingerprintEnabled";

    private static SharedPreferences GetPrefManager(Context context) {
        return context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Gets the default encryption type.
     *
     * @param context activity context
     * @return the default encryption type
     */
    public static EncryptionType GetDefaultEncryptionType(Context context) {
        // The preference key is the simple class name "EncryptionType". A missing or unknown
        // stored int yields TYPE_RAW.
        return EncryptionType.FromInt(GetPrefManager(context).getInt(EncryptionType.class.getSimpleName(), EncryptionType.TYPE_RAW.IntValue()));
    }

    public static void SetDefaultEncryptionType(Context context, EncryptionType encryptionType) {
        // apply() writes to disk asynchronously; the in-memory value is visible right away.
        GetPrefManager(context).edit().putInt(EncryptionType.class.getSimpleName(), encryptionType.IntValue()).apply();
    }

    public static VCS GetVCS(Context context) {
        SharedPreferences prefs = GetPrefManager(context);
        // Reads the keys "VCS" and "VCS_data". Any name other than "git", including a missing one,
        // gives null.
        return VCS.factory(prefs.getString(VCS.class.getSimpleName(), ""), prefs.getString(VCS.class.getSimpleName() + "_data", ""));
    }

    public static void SetVCS(Context context, VCS vcs) {
        SharedPreferences.Editor editor = GetPrefManager(context).edit();
        if (null != vcs) {
            editor.putString(VCS.class.getSimpleName(), vcs.GetName()).putString(VCS.class.getSimpleName() + "_data", vcs.GetData()).apply();
        } else {
            // Removes only the name key; the "_data" entry stays, but it is ignored because
            // factory returns null when the name is absent. commit() writes synchronously, unlike
            // apply().
            editor.remove(VCS.class.getSimpleName()).commit();
        }
    }

    public static boolean HasPassword(Context context){
        // An absent password and an empty one both count as no password.
        return !"".equals(GetPassword(context));
    }

    public static String GetPassword(Context context) {
        return GetPrefManager(context).getString(ENCRYPTION_PASSWORD, "");
    }

    public static void SetPassword(Context context, String encPass) {
        GetPrefManager(context).edit().putString(ENCRYPTION_PASSWORD, encPass).apply();
    }

    public static boolean IsFingerprintEnabled(Context context) {
        return GetPrefManager(context).getBoolean(FINGERPRINT_ACTIVE, false);
    }

    public static void SetFingerprintEnabled(Context context, boolean enabled) {
        GetPrefManager(context).edit().putBoolean(FINGERPRINT_ACTIVE, enabled).apply();
    }

    /**
     * A closed set of three instances; the private constructor prevents others, and equals
     * compares by the int value.
     */
    public static class EncryptionType {

        public static final EncryptionType TYPE_RAW = new EncryptionType(0);
        public static final EncryptionType TYPE_GPG = new EncryptionType(1);
        public static final EncryptionType TYPE_PASSWORD = new EncryptionType(2);
        private final int fType;

        private EncryptionType(int Type) {
            fType = Type;
        }

        @Override
        public boolean equals(Object o) {
            // The class check keeps instances of other types from comparing equal even when they
            // share an int.
            return null != o
                    && o.getClass().equals(getClass())
                    && fType == ((EncryptionType) o).fType;
        }

        public int IntValue() {
            return fType;
        }

        /**
         * Any other value maps to raw, so 5 gives TYPE_RAW, the same as the default.
         */
        public static EncryptionType FromInt(int value) {
            if (value == TYPE_RAW.fType) {
                return TYPE_RAW;
            } else if (value == TYPE_PASSWORD.fType) {
                return TYPE_PASSWORD;
            } else if (value == TYPE_GPG.fType) {
                return TYPE_GPG;
            } else {
                return TYPE_RAW;
            }
        }
    }

    public static abstract class VCS {
        static VCS factory(String VCSName, String VCSData) {
            // The comparison is case-sensitive, so "Git" yields null.
            if ("git".equals(VCSName)) {
                return new Git(VCSData);
            }
            return null;
        }

        public abstract String GetData();

        public abstract String GetName();
    }

    public static class Git extends VCS implements NetworkUtils.NetworkConfig {

        String fBranch;
        String fUser;
        String fPassword;
        String fUrl;
        String fUsername;
        String fUserEmail;

        /**
         * Expects an array whose first element is an object, as GetData writes. A key missing from
         * the object leaves its field null; for example, [{"url":"x"}] leaves fBranch null. An
         * empty array throws below and ends in reset().
         */
        Git(String GitConfig) {
            if (null == GitConfig || GitConfig.isEmpty()) {
                reset();

            } else {
                try {
                    JsonReader jsonReader = new JsonReader(new StringReader(GitConfig));
                    if (jsonReader.hasNext()) {
                        jsonReader.beginArray();
                        if (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                switch (jsonReader.nextName()) {
                                    case "url":
                                        fUrl = jsonReader.nextString();
                                        break;

                                    case "user":
                                        fUser = jsonReader.nextString();
                                        break;

                                    case "pass":
                                        fPassword = jsonReader.nextString();
                                        break;

                                    case "branch":
                                        fBranch = jsonReader.nextString();
                                        break;

                                    case "username":
                                        fUsername = jsonReader.nextString();
                                        break;

                                    case "email":
                                        fUserEmail = jsonReader.nextString();
                                        break;
                                }
                            }
                        } else {
                            // The array is empty, so there is no object to read.
                            throw new MalformedJsonException(GitConfig);
                        }
                    } else {
                        throw new MalformedJsonException(GitConfig);
                    }

                    jsonReader.close();
                } catch (MalformedJsonException e) {
                    log.log(Level.SEVERE, e.getMessage(), e);
                    // Any parse failure leaves every field empty rather than partly filled.
                    reset();
                } catch (IOException e) {
                    log.log(Level.SEVERE, e.getMessage(), e);
                    reset();
                }
            }
        }

        /**
         * Creates an empty configuration, for example before the user enters repository details.
         */
        public Git() {
            reset();
        }

        /**
         * Empty strings rather than null, so GetData and HasAuthentication work on a fresh object.
         */
        private void reset() {
            fUrl = "";
            fBranch = "";
            fUser = "";
            fPassword = "";
            fUsername = "";
            fUserEmail = "";
        }

        /**
         * A null URL is ignored and the current one is returned; the other setters store null as
         * given.
         */
        public String SetUrl(String Url) {
            if (null != Url) {
                fUrl = Url;
            }
            return fUrl;
        }

        public String GetUrl() {
            return fUrl;
        }

        public void SetPassword(String Password) {
            fPassword = Password;
        }

        public String GetPassword() {
            return fPassword;
        }

        public void SetUser(String User) {
            fUser = User;
        }

        public String GetUser() {
            return fUser;
        }

        public String GetUsername() {
            return fUsername;
        }

        public void SetUsername(String username) {
            fUsername = username;
        }

        public String GetUserEmail() {
            return fUserEmail;
        }

        public void SetUserEmail(String userEmail) {
            fUserEmail = userEmail;
        }

        public void SetBranch(String branch) {
            fBranch = branch;
        }

        public String GetBranch() {
            return fBranch;
        }

        @Override
        public boolean HasAuthentication() {
            // Only the user name decides this; a null user also returns true, because
            // "".equals(null) is false.
            return !"".equals(fUser);
        }

        @Override
        public String GetData() {
            // The key names and field order match the constructor's switch, so the output of
            // GetData parses back into an equal set of fields. For example, a url of a"b is
            // written as "a\"b".
            return "[{\"url\":\""   + jsonEscape(fUrl) +
                    "\",\"user\":\""    + jsonEscape(fUser) +
                    "\",\"pass\":\""    + jsonEscape(fPassword) +
                    "\",\"branch\":\"" + jsonEscape(fBranch) +
                    "\",\"username\":\"" + jsonEscape(fUsername) +
                    "\",\"email\":\"" + jsonEscape(fUserEmail) + "\"}]";
        }

        // Escapes a value for use inside a JSON string literal
        private static String jsonEscape(String value) {
            // Null is stored as the empty text, which is what an unset field reads back as.
            if (null == value) {
                return "";
            }
            StringBuilder escaped = new StringBuilder(value.length());
            // For example, C:\x becomes C:\\x, so the backslash survives parsing.
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') {
                    escaped.append('\\').append(c);
                } else if (c < 0x20) {
                    escaped.append(String.format("\\u%04x", (int) c));
                } else {
                    escaped.append(c);
                }
            }
            return escaped.toString();
        }

        @Override
        public String GetName() {
            // Must match the name that VCS.factory checks, or a stored Git configuration reads
            // back as null.
            return "git";
        }
    }

}
