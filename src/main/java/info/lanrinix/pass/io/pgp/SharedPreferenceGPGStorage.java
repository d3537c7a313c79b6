/*
 * Keeps the GPG key ring in the app's private SharedPreferences file, as a Base64 string under one
 * entry. Each lookup reads the string again, decodes it and parses a fresh PGPSecretKeyRing, so a
 * change made by SetGPGKeyContent is seen by the next call. Content that is missing or cannot be
 * parsed shows up as FileNotFoundException, which GPGUtil.DecryptFile relies on to move past
 * recipients whose key is absent. Removal and replacement both go through the same preferences
 * entry.
 */
package info.lanrinix.pass.io.pgp;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;

import info.lanrinix.pass.io.FileUtils;
import info.lanrinix.pass.settings.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public class SharedPreferenceGPGStorage implements GPGStorageEngine.IGPGStorage {
    private static final String GPG_KEY_FILE = "GPGKeyFile";
    private static final Logger log = Logger.getLogger(SharedPreferenceGPGStorage.class.getName());
    private final Context fContext;

    SharedPreferenceGPGStorage(Context ctx) {
            fContext = ctx;
    }

    private SharedPreferences GetPrefManager() {
        return fContext.getSharedPreferences(SettingsManager.SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public boolean HasGPGKey() {
        return GetPrefManager().contains(GPG_KEY_FILE);
    }

    /**
     * A null stream clears the stored key and returns false. Otherwise the stream is read to its
     * end and stored, returning true. A read failure removes any stored key and returns false.
     */
    @Override
    public boolean SetGPGKeyContent(InputStream inputStream) {
        if (inputStream == null) {
            GetPrefManager().edit().remove(GPG_KEY_FILE).apply();
            return false;
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int size = 1024;
            byte[] buffer = new byte[size];
            // size is reused to hold the count each read returns, and only that many bytes are
            // copied.
            while ((size = inputStream.read(buffer)) != -1) {
                b.write(buffer, 0, size);
            }

            // The raw bytes are stored without checking that they form a key ring.
            // GetGPGKeyContent decodes with the same flag.
            GetPrefManager().edit().putString(GPG_KEY_FILE, Base64.encodeToString(b.toByteArray(), Base64.DEFAULT))
                    .apply();

            return true;
        } catch (IOException e) {
            log.log(Level.SEVERE, "Cannot read file", e);
            RemoveGpgKey();
        }
        return false;
    }

    @Override
    public void ExportGPGKeyContent(OutputStream outputStream) throws IOException {
        // With no stored key, nothing is written to the stream.
        final InputStream input = GetGPGKeyContent();
        if (input != null) {
            FileUtils.pipe(input, outputStream);
        }
    }

    @NonNull
    public PGPSecretKeyRing GetGPGKeyRing() throws IOException {
        try {
            final InputStream input = GetGPGKeyContent();
            if (input == null) {
                log.log(Level.WARNING, "Cannot read key stream input");
                throw new FileNotFoundException();
            }
            return new PGPSecretKeyRing(PGPUtil.getDecoderStream(input), new JcaKeyFingerprintCalculator());
        } catch (PGPException e) {
            log.log(Level.WARNING, "Cannot create Keyring: " + e.getMessage(), e);
        }
        throw new FileNotFoundException();
    }

    @NonNull
    public PGPSecretKey GetGPGSecretKey() throws IOException {
        // The no-argument lookup returns the ring's master key.
        return GetGPGKeyRing().getSecretKey();
    }

    @NonNull
    public PGPSecretKey GetGPGSecretKey(long keyID) throws IOException {
        PGPSecretKey key = GetGPGKeyRing().getSecretKey(keyID);
        if (key == null) {
            // The ID appears in uppercase hex, so ID 255 gives "key FF".
            throw new FileNotFoundException(String.format("key %X", keyID));
        }
        return key;
    }

    @Override
    public void RemoveGpgKey() {
        GetPrefManager().edit().remove(GPG_KEY_FILE).apply();
    }

    private InputStream GetGPGKeyContent() {
        // A null result means the entry is absent, so callers treat it as having no key.
        final String s = GetPrefManager().getString(GPG_KEY_FILE, null);
        if (s != null) {
            return new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT));
        }
        return null;
    }

}
