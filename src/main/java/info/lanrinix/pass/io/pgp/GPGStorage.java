/*
 * Keeps one PGP secret key ring in a password-protected BouncyCastle UBER keystore file whose path
 * comes from PathUtils.GetGPGKeyFile. SetGPGKeyContent parses imported bytes with FindSecretKey,
 * stores the ring's encoding as a secret-key entry in a fresh keystore and writes it over the
 * file, replacing any earlier key. Reads reverse this: GetGPGKeyContent reloads the file and
 * returns the entry's bytes, which GetGPGKeyRing parses back into a ring and ExportGPGKeyContent
 * copies out unchanged. RemoveGpgKey deletes the file, after which HasGPGKey reports false.
 */
package info.lanrinix.pass.io.pgp;

import android.content.Context;
import android.support.annotation.NonNull;

import info.lanrinix.pass.io.FileUtils;
import info.lanrinix.pass.io.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public class GPGStorage {

    private final static Logger log = Logger.getLogger(GPGStorage.class.getName());
    /**
     * The single alias every read and write uses, so only one key can be stored at a time.
     */
    private final static String KEY_NAME = GPGStorage.class.getName() + "_PGP_PRIVATE";
    /**
     * Used both as the password of the whole keystore file and as the password of the entry, so
     * changing it makes existing key files unreadable.
     */
    private final static String KEY_PASS = GPGStorage.class.getName() + "___PASSWORD";

    private GPGStorage() {
    }

    /**
     * Parses content, armored or binary, as a secret key ring collection and keeps the first ring
     * whole, subkeys included. Its encoding is wrapped in a SecretKeySpec so the keystore can hold
     * it as a secret-key entry; the "AES" name only labels the spec. A PGPException becomes
     * MalformedKeyException, and an empty collection throws NoSuchElementException.
     */
    static SecretKey FindSecretKey(@NonNull byte[] content) throws IOException {
        PGPSecretKeyRingCollection secretRing;
        try {
            // getDecoderStream detects ASCII armor and strips it, so armored and binary exports
            // both parse here.
            secretRing = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(content)), new JcaKeyFingerprintCalculator());
        } catch (PGPException e) {
            throw new GPGUtil.MalformedKeyException(e);
        }
        Iterator<PGPSecretKeyRing> iter = secretRing.getKeyRings();
        if (!iter.hasNext()) {
            throw new NoSuchElementException("GPG key not found");
        }
        return new SecretKeySpec(iter.next().getEncoded(), "AES");
    }

    // Loads the keystore from the key file when load is set, otherwise creates an empty one; null on failure
    private static KeyStore GetKeystore(Context context, boolean load) {
        KeyStore ks = null;
        try {
            // Throws NoSuchProviderException, which is caught below, unless the BC provider is
            // registered; every caller then sees a null keystore and fails.
            KeyStore instance = KeyStore.getInstance("UBER", "BC");
            if (load) {
                File keyFile = new File(PathUtils.GetGPGKeyFile(context));
                // A missing file is an IOException and is caught below, so HasGPGKey turns "no
                // file" into false instead of an error.
                if (!keyFile.exists()) {
                    throw new FileNotFoundException(keyFile.getName());
                }
                try (FileInputStream in = new FileInputStream(keyFile)) {
                    instance.load(in, KEY_PASS.toCharArray());
                }
            } else {
                // A KeyStore must be loaded before setEntry; loading null gives an empty,
                // initialized store.
                instance.load(null, null);
            }
            ks = instance;
        } catch (KeyStoreException | NoSuchProviderException | IOException | CertificateException | NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "Cannot retreive KeyStore", e);
        }
        return ks;
    }

    // False when the key file could not be written
    private static boolean SaveKeystore(Context context, KeyStore keyStore) {
        try {
            File keyFile = new File(PathUtils.GetGPGKeyFile(context));
            if (!keyFile.exists() && !keyFile.createNewFile()) {
                throw new FileNotFoundException(keyFile.getName());
            }
            try (FileOutputStream out = new FileOutputStream(keyFile)) {
                // store rewrites the whole file; FileOutputStream truncates it first, so no bytes
                // from an older key remain.
                keyStore.store(out, KEY_PASS.toCharArray());
            }
            return true;
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            log.log(Level.SEVERE, "Cannot save keystore", e);
            return false;
        }
    }

    public static boolean HasGPGKey(Context context) {
        try {
            KeyStore keyStore = GetKeystore(context, true);
            // A null keystore, whether the file is missing, corrupt or read with the wrong
            // password, counts as no key.
            return keyStore != null && keyStore.containsAlias(KEY_NAME);
        } catch (KeyStoreException e) {
            log.log(Level.SEVERE, "KeyStore Exception: " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean SetGPGKeyContent(Context context, InputStream gpgKey) {
        // Starts empty rather than loading the file, so saving discards whatever key was stored
        // before.
        KeyStore keyStore = GetKeystore(context, false);
        if (keyStore == null) {
            return false;
        }
        try {
            SecretKey secretKey = FindSecretKey(FileUtils.ReadAllStream(gpgKey));
            KeyStore.SecretKeyEntry sse = new KeyStore.SecretKeyEntry(secretKey);
            // A secret key entry needs a password: the entry is stored with the keystore's own,
            // which getKey reads it back with, so both must change together.
            keyStore.setEntry(KEY_NAME, sse, new KeyStore.PasswordProtection(KEY_PASS.toCharArray()));
            // False when the key file could not be written.
            return SaveKeystore(context, keyStore);
        } catch (KeyStoreException | IOException | NoSuchElementException e) {
            log.log(Level.SEVERE, "Cannot set GPG key content", e);
            return false;
        }
    }

    @NonNull
    private static InputStream GetGPGKeyContent(Context context) throws FileNotFoundException {
        // This check loads the file once and the next step loads it again; each failure reaches
        // the caller as FileNotFoundException.
        if (!HasGPGKey(context)) {
            throw new FileNotFoundException("GPG key");
        }
        KeyStore keyStore = GetKeystore(context, true);
        if (keyStore == null) {
            throw new FileNotFoundException("GPG key store");
        }
        try {
            // getKey returns the SecretKeySpec built at import, so getEncoded yields the ring's
            // binary encoding, not the armored text that may have been imported.
            return new ByteArrayInputStream(keyStore.getKey(KEY_NAME, KEY_PASS.toCharArray()).getEncoded());
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.log(Level.SEVERE, "KeyStore Exception: " + e.getMessage(), e);
            throw new FileNotFoundException("GPG key store");
        }
    }

    public static void ExportGPGKeyContent(Context context, OutputStream out) throws IOException {
        // Writes binary ring bytes; a caller wanting armored output must wrap out itself.
        FileUtils.pipe(GetGPGKeyContent(context), out);
    }

    @NonNull
    public static PGPSecretKeyRing GetGPGKeyRing(Context context) throws IOException {
        PGPSecretKeyRingCollection secretRing;
        try {
            // The stored bytes are binary, so the decoder stream passes them through unchanged.
            InputStream secretIn = PGPUtil.getDecoderStream(GetGPGKeyContent(context));
            secretRing = new PGPSecretKeyRingCollection(secretIn, new JcaKeyFingerprintCalculator());
        } catch (PGPException e) {
            throw new GPGUtil.MalformedKeyException(e);
        }
        Iterator<PGPSecretKeyRing> iter = secretRing.getKeyRings();
        if (!iter.hasNext()) {
            throw new NoSuchElementException("GPG key not found");
        }
        // Only one ring was stored, so the first ring is the imported one.
        return iter.next();
    }

    @NonNull
    public static PGPSecretKey GetGPGSecretKey(Context context) throws IOException {
        // getSecretKey on a ring gives its master key, not a subkey.
        return GetGPGKeyRing(context).getSecretKey();
    }

    public static void RemoveGpgKey(Context context) {
        File keyFile = new File(PathUtils.GetGPGKeyFile(context));
        // A missing file is a no-op; a failed delete is only logged, and the caller is not told.
        if (keyFile.exists() && !keyFile.delete()) {
            log.severe("Cannot remove GPG file");
        }
    }

}
