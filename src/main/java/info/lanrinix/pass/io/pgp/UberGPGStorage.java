/*
 * Keeps one PGP secret keyring in a Bouncy Castle "UBER" key store file, whose path comes from
 * PathUtils, by storing the keyring's encoded bytes as a secret key entry under a single alias.
 * SetGPGKeyContent parses the incoming keyring, keeps its first ring, puts it into a fresh
 * in-memory key store and writes that store over the file. The readers reopen the file, fetch the
 * entry and parse its bytes back into a keyring, from which secret keys are looked up. The key
 * store and the entry share one fixed password. The constructor registers the provider, so it must
 * run before any key store is opened.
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
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public class UberGPGStorage implements GPGStorageEngine.IGPGStorage {

    private static final Logger log = Logger.getLogger(UberGPGStorage.class.getName());
    private final Context fContext;
    /**
     * Alias of the single entry; HasGPGKey treats its presence as "a key is stored".
     */
    private static final String KEY_NAME = "sbcKey";
    /**
     * Used both as the key store file password and as the entry password, so GetKeystore(true),
     * SaveKeystore, SetGPGKeyContent and GetGPGKeyContent must all use this same value.
     */
    private static final String KEY_PASS = UberGPGStorage.class.getName() + "___PASSWORD";

    UberGPGStorage(Context context) {
        fContext = context;
        // The UBER key store and GPGUtil's "BC" builders need this library's provider, which
        // replaces Android's platform provider of the same name.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Reads the keyring collection contained in {@code buffer}, armored or binary.
     * @param buffer keyring to read keys from
     * @return keyring collection read from the buffer
     * @throws IOException unable to read buffer or malformed key
     */
    private PGPSecretKeyRingCollection FindKeyring(@NonNull byte[] buffer) throws IOException {
        try {
            // getDecoderStream detects ASCII armor and strips it, so armored and binary keyrings
            // both parse here.
            return new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(buffer)), new JcaKeyFingerprintCalculator());
        } catch (PGPException e) {
            throw new GPGUtil.MalformedKeyException(e);
        }
    }


    /**
     * Keeps only the first keyring in the buffer. Its full encoding becomes the raw bytes of a
     * SecretKeySpec, which only serves as a container for the key store entry; the "AES" label is
     * never used as a cipher here. Returns null when the buffer holds no keyring.
     */
    private KeyStore.SecretKeyEntry FindSecretKey(@NonNull byte[] buffer) throws IOException {
        final PGPSecretKeyRingCollection KeyRingCollection = FindKeyring(buffer);

        for (PGPSecretKeyRing keyRing : KeyRingCollection) {
            // Returns inside the first iteration, so any further keyrings are dropped.
            return new KeyStore.SecretKeyEntry(new SecretKeySpec(keyRing.getEncoded(), "AES"));
        }

        return null;
    }

    /**
     * With read true, loads the existing file; a missing file throws FileNotFoundException, which
     * is caught below like every other failure. With read false, returns an empty store. Callers
     * must handle a null result.
     */
    private KeyStore GetKeystore(final boolean read) {
        try {
            KeyStore keyStore = KeyStore.getInstance("UBER", "BC");
            if (read) {
                final File keystoreFile = new File(PathUtils.GetGPGKeyFile(fContext));
                if (!keystoreFile.exists()) {
                    throw new FileNotFoundException(keystoreFile.getName());
                }
                try (FileInputStream in = new FileInputStream(keystoreFile)) {
                    keyStore.load(in, KEY_PASS.toCharArray());
                }
            } else {
                // Initialising with null creates an empty store; a KeyStore must be loaded before
                // setEntry can be called.
                keyStore.load(null, null);
            }

            return keyStore;
        } catch (KeyStoreException | NoSuchProviderException | IOException | CertificateException | NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "Cannot retreive KeyStore", e);
        }
        return null;
    }

    /**
     * Creates the file if it is absent. A failure is logged and returns false.
     */
    private boolean SaveKeystore(KeyStore keyStore) {
        try {
            final File keystoreFile = new File(PathUtils.GetGPGKeyFile(fContext));
            // Creates the file on first save; a failed creation is reported through the same
            // catch.
            if (!keystoreFile.exists() && !keystoreFile.createNewFile()) {
                throw new FileNotFoundException(keystoreFile.getName());
            }

            // FileOutputStream truncates the file, so it ends up holding only the newly stored key
            // store.
            try (FileOutputStream out = new FileOutputStream(keystoreFile)) {
                keyStore.store(out, KEY_PASS.toCharArray());
            }
            return true;
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            log.log(Level.SEVERE, "Cannot save keystore", e);
        }
        return false;
    }

    @Override
    public boolean HasGPGKey() {
        try {
            final KeyStore keyStore = GetKeystore(true);
            // A null store, from a missing or unreadable file, counts as having no key.
            return (null != keyStore && keyStore.containsAlias(KEY_NAME));
        } catch (KeyStoreException e) {
            log.log(Level.SEVERE, "KeyStore Exception: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean SetGPGKeyContent(final InputStream keyStream) {
            // Starts from an empty store, so saving replaces any key that was stored earlier.
            final KeyStore keyStore = GetKeystore(false);
            if (null == keyStore)
                return false;

        try {
            // A secret key entry needs a password: the entry is stored with the keystore's own,
            // which GetGPGKeyContent reads it with. The two must change together.
            final KeyStore.SecretKeyEntry entry = FindSecretKey(FileUtils.ReadAllStream(keyStream));
            // Null when the stream holds no keyring at all.
            if (null == entry)
                return false;
            keyStore.setEntry(KEY_NAME, entry, new KeyStore.PasswordProtection(KEY_PASS.toCharArray()));
            // False when the key store could not be written.
            return SaveKeystore(keyStore);
        } catch (KeyStoreException | IOException e) {
            log.log(Level.SEVERE, "Cannot set GPG key content", e);
        }
        return false;
    }

    @Override
    public void ExportGPGKeyContent(OutputStream outputStream) throws IOException {
        try {
            // Wraps the stored ring in a one-element collection and writes its binary encoding,
            // without armor. An IOException from GetGPGKeyRing, such as when no key is stored,
            // propagates to the caller.
            PGPSecretKeyRingCollection collection = new PGPSecretKeyRingCollection(Collections.singleton(GetGPGKeyRing()));
            collection.encode(outputStream);
        } catch (PGPException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private KeyStore.SecretKeyEntry GetGPGKeyContent() throws FileNotFoundException {
        // HasGPGKey loads the file once and the next line loads it again.
        if (HasGPGKey()) {
            final KeyStore keyStore = GetKeystore(true);
            if (null == keyStore)
                throw new FileNotFoundException("GPG key store");

            try {
                // The cast relies on SetGPGKeyContent always storing a SecretKeyEntry under this
                // alias.
                return (KeyStore.SecretKeyEntry)keyStore.getEntry(KEY_NAME, new KeyStore.PasswordProtection(KEY_PASS.toCharArray()));
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
                log.log(Level.SEVERE, "KeyStore Exception: " + e.getMessage(), e);
                throw new FileNotFoundException("GPG key store");
            }
        }
        // Reached when the file is missing or lacks the alias.
        throw new FileNotFoundException("GPG key");
    }

    @Override
    @NonNull
    public PGPSecretKeyRing GetGPGKeyRing() throws IOException {
        final KeyStore.SecretKeyEntry SecretEntry = GetGPGKeyContent();
        try {
            // These are the keyring bytes that FindSecretKey put into the SecretKeySpec.
            ByteArrayInputStream secretStream = new ByteArrayInputStream(SecretEntry.getSecretKey().getEncoded());
            PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(secretStream), new JcaKeyFingerprintCalculator());
            for (PGPSecretKeyRing ring : rings) {
                return ring;
            }
        } catch (PGPException e) {
            log.log(Level.WARNING, "Cannot load key: " + e.getMessage(), e);
            throw new GPGUtil.MalformedKeyException(e);
        }
        // Reached when the stored bytes parse to an empty collection; this exception is unchecked,
        // unlike the others thrown here.
        throw new NoSuchElementException("GPG key not found");
    }

    @Override
    @NonNull
    public PGPSecretKey GetGPGSecretKey() throws IOException {
        // The no-argument lookup returns the ring's master secret key.
        final PGPSecretKey SecretKey = GetGPGKeyRing().getSecretKey();
        if (null == SecretKey)
            throw new FileNotFoundException("Key");

        return SecretKey;
    }

    @Override
    @NonNull
    public PGPSecretKey GetGPGSecretKey(long KeyId) throws IOException {
        final PGPSecretKey SecretKey = GetGPGKeyRing().getSecretKey(KeyId);
        // With %X, a KeyId of 0x1A2B gives "Key 1A2B", and a negative id prints as its 16-digit
        // two's-complement hex.
        if (null == SecretKey)
            throw new FileNotFoundException(String.format("Key %X", KeyId));

        return SecretKey;
    }

    @Override
    public void RemoveGpgKey() {
        // A missing file is not an error. After removal, HasGPGKey returns false.
        final File keystoreFile = new File(PathUtils.GetGPGKeyFile(fContext));
        if (keystoreFile.exists() && !keystoreFile.delete()) {
            log.severe("Cannot remove GPG file");
        }
    }
}
