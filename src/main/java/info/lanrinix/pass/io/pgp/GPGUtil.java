/*
 * Performs OpenPGP operations with the key in GPGStorageEngine's default storage: decrypting a
 * file, encrypting bytes into a stream, changing the key's passphrase, and naming, generating and
 * probing that key. Decryption and passphrase change are driven by callbacks. FindPassword first
 * tries the empty passphrase, then asks the PasswordGetter until one opens the secret key, and
 * only then continues. Results can therefore arrive after the public method has returned. The
 * opened private key travels with its passphrase in PGPPrivateKeyAndPass, so nested packets and
 * re-encryption can reuse both. Most failures reach a listener's OnError, but errors raised before
 * the first callback is set up are thrown.
 */
package info.lanrinix.pass.io.pgp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.OnResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

@SuppressWarnings("WeakerAccess")
public class GPGUtil {
    private static final Logger log = Logger.getLogger(GPGUtil.class.getName());

    /**
     * Wraps another throwable and takes both getCause and getMessage from it, so the message is
     * the cause's message.
     */
    public static class MalformedKeyException extends IOException {
        final Throwable fCause;
        MalformedKeyException(Throwable cause) {
            fCause = cause;
        }

        @Override
        public synchronized Throwable getCause() {
            return fCause;
        }

        @Override
        public String getMessage() {
            return fCause.getMessage();
        }
    }

    /**
     * Pairs an opened private key with the passphrase that opened it, which later serves as the
     * old passphrase or for passphrase-encrypted packets.
     */
    private static class PGPPrivateKeyAndPass {
        final PGPPrivateKey fPrivateKey;
        final String fPass;
        PGPPrivateKeyAndPass(PGPPrivateKey privateKey, String pass) {
            fPrivateKey = privateKey;
            fPass = pass;
        }
    }

    /**
     * Builds a JCE decryptor for the secret key's passphrase, using the JCA provider named "BC"
     * for both the digest and the cipher.
     */
    private static PBESecretKeyDecryptor CreateDecryptor(final char[] passwd) throws PGPException {
        return new JcePBESecretKeyDecryptorBuilder(new JcaPGPDigestCalculatorProviderBuilder().setProvider("BC").build()).setProvider("BC").build(passwd);
    }

    /**
     * Returns null when the passphrase does not open the key, and logs the PGPException at INFO
     * level.
     */
    private static PGPPrivateKeyAndPass TryPassword(PGPSecretKey pgpSecKey, String password) {
        try {
            return TryPasswordUnsafe(pgpSecKey, password);
        } catch (PGPException e) {
            log.log(Level.INFO, e.getMessage() + " (wrong password ?)", e);
        }
        return null;
    }

    /**
     * Throws PGPException on a wrong passphrase, and keeps the passphrase that worked alongside
     * the extracted key.
     */
    @NonNull
    private static PGPPrivateKeyAndPass TryPasswordUnsafe(PGPSecretKey pgpSecKey, String password) throws PGPException {
        return new PGPPrivateKeyAndPass(pgpSecKey.extractPrivateKey(CreateDecryptor(password.toCharArray())), password);
    }

    /**
     * Delivers the opened key to resp once and stops asking; a null passphrase ends the search
     * with OnError("Invalid password").
     */
    private static void FindPassword(final FileInterfaceFactory.PasswordGetter passwordGetter, final PGPSecretKey pgpSecKey, final OnResponseListener<PGPPrivateKeyAndPass> resp) {
        // The empty passphrase is tried first, so a key generated by Generate opens without any
        // prompt.
        PGPPrivateKeyAndPass key = TryPassword(pgpSecKey, "");
        if (key != null) {
            resp.OnResponse(key);
            return;
        }

        passwordGetter.GetPassword(new FileInterfaceFactory.OnPasswordEnteredListener() {
            @Override
            public boolean OnResponse(String password) {
                if (password == null) {
                    resp.OnError("Invalid password", null);
                    return false;
                }
                PGPPrivateKeyAndPass key = TryPassword(pgpSecKey, password);
                if (key != null) {
                    resp.OnResponse(key);
                    return true;
                }
                // A wrong passphrase asks again with this same listener, so prompting repeats
                // until a passphrase works or null is entered. OnResponse returns true only for
                // the attempt that opened the key.
                passwordGetter.GetPassword(this);
                return false;
            }

            @Override
            public void OnError(String errMsg, Throwable cause) {
                resp.OnError(errMsg, cause);
            }
        });
    }

    /**
     * Walks the packet stream and descends into compressed and encrypted layers, returning the
     * data stream of the first literal packet it reaches, or null if there is none. Packets of
     * other kinds are skipped. A nested layer that holds no literal data lets the search go on
     * with the next object.
     */
    @Nullable
    private static InputStream getFirstLiteralDataInputStream(InputStream in, PGPPrivateKeyAndPass key) throws IOException, PGPException {
        PGPObjectFactory pgpF = new PGPObjectFactory(in, new JcaKeyFingerprintCalculator());
        Object o;
        InputStream isf;
        while ((o = pgpF.nextObject()) != null) {
            if (o instanceof PGPCompressedData) {
                isf = getFirstLiteralDataInputStream(((PGPCompressedData) o).getDataStream(), key);
                if (isf != null)
                    return isf;
            } else if (o instanceof PGPLiteralData) {
                return ((PGPLiteralData) o).getDataStream();
            } else if (o instanceof PGPEncryptedDataList) {
                for (Iterator it = ((PGPEncryptedDataList) o).getEncryptedDataObjects(); it.hasNext(); ) {
                    PGPEncryptedData pbe = (PGPEncryptedData) it.next();
                    if (pbe instanceof PGPPublicKeyEncryptedData) {
                        isf = getFirstLiteralDataInputStream(((PGPPublicKeyEncryptedData) pbe).getDataStream(new BcPublicKeyDataDecryptorFactory(key.fPrivateKey)), key);
                        if (isf != null)
                            return isf;
                    } else if (pbe instanceof PGPPBEEncryptedData) {
                        // Passphrase-encrypted packets are opened with the same passphrase that
                        // unlocked the secret key.
                        isf = getFirstLiteralDataInputStream(((PGPPBEEncryptedData) pbe).getDataStream(new BcPBEDataDecryptorFactory(key.fPass.toCharArray(), new BcPGPDigestCalculatorProvider())), key);
                        if (isf != null)
                            return isf;
                    } else {
                        // An encrypted-data object that is neither public-key nor passphrase based
                        // stops the whole search.
                        throw new IOException("Unknown encryption packet");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the clear literal data fully into memory, then reports either an error or the bytes
     * through the listener, never both.
     */
    private static void DoDecryptFile(PGPPrivateKeyAndPass key, PGPEncryptedData encrypted, InputStream in, OnResponseListener<byte[]> listener) {
        byte[] result;
        try {
            InputStream inputStream = getFirstLiteralDataInputStream(in, key);
            if (inputStream == null) {
                listener.OnError("No literal GPG data found", null);
                return;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            Streams.pipeAll(inputStream, out);
            out.close();
            // Once all is read, the integrity packet tells whether the data was changed.
            if (encrypted.isIntegrityProtected() && !encrypted.verify()) {
                listener.OnError("Integrity check failed", null);
                return;
            }
            result = out.toByteArray();
        } catch (PGPException | IOException e) {
            listener.OnError(e.getMessage(), e);
            return;
        }
        listener.OnResponse(result);
    }

    /**
     * Returns a copy of the ring whose secret keys are decrypted with the old passphrase and
     * re-encrypted under AES-256 with the new one; a wrong old passphrase throws PGPException.
     */
    private static PGPSecretKeyRing DoChangePassword(PGPSecretKeyRing secretKeyring, String oldPassword, String newPassword) throws PGPException {

        PBESecretKeyDecryptor pbeSKD = CreateDecryptor(oldPassword.toCharArray());
        PBESecretKeyEncryptor pbeSKE = new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).setProvider("BC").build(newPassword.toCharArray());

        return PGPSecretKeyRing.copyWithNewPassword(secretKeyring, pbeSKD, pbeSKE);
    }

    /**
     * Encrypted-data entries are taken as public-key encrypted. The method returns once
     * FindPassword is started, so resp may be called later, after passphrase entry. IOException
     * from reading the file or looking up the last recipient's key is thrown, not reported to
     * resp.
     */
    public static void DecryptFile(Context ctx, final FileInterfaceFactory.PasswordGetter passwordGetter, File file, final OnResponseListener<byte[]> resp) throws IOException {
        // The file is read whole and closed at once, as decryption may wait for a password.
        byte[] content;
        try (InputStream in = new FileInputStream(file)) {
            content = Streams.readAll(in);
        }
        // getDecoderStream accepts both ASCII-armored and binary input.
        PGPObjectFactory enc = new PGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(content)), new JcaKeyFingerprintCalculator());
        Object o = enc.nextObject();
        // The first object can be a PGP marker packet, in which case the encrypted-data list is
        // the object after it.
        PGPEncryptedDataList dlist = o instanceof PGPEncryptedDataList ? (PGPEncryptedDataList) o : (PGPEncryptedDataList) enc.nextObject();

        for (Iterator it = dlist.getEncryptedDataObjects(); it.hasNext(); ) {
            final PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData) it.next();
            // Throws FileNotFoundException when the recipient's key ID is not in the stored ring:
            // the next recipient is then tried, and the last one's error is passed on.
            PGPSecretKey fetchedKey;
            try {
                fetchedKey = GPGStorageEngine.GetDefaultEngine(ctx).GetGPGSecretKey(pbe.getKeyID());
            } catch (FileNotFoundException e) {
                if (it.hasNext())
                    continue;
                throw e;
            }
            // Only the key for this recipient's ID is opened, and its private key decrypts this
            // entry's session data.
            FindPassword(passwordGetter, fetchedKey, new OnResponseListener<PGPPrivateKeyAndPass>() {
                @Override
                public void OnResponse(PGPPrivateKeyAndPass key) {
                    try {
                        final InputStream clear = pbe.getDataStream(new BcPublicKeyDataDecryptorFactory(key.fPrivateKey));
                        DoDecryptFile(key, pbe, clear, resp);
                    } catch (PGPException e) {
                        OnError(e.getMessage(), e);
                    }
                }

                @Override
                public void OnError(String errMsg, Throwable cause) {
                    resp.OnError(errMsg, cause);
                }
            });
            // The first recipient whose key is stored opens the file; the others are not tried.
            return;
        }


    }

    /**
     * Encrypts the bytes to the public part of the stored default secret key and writes them to
     * out, then closes out. Success calls OnResponse(null); key lookup and stream failures go to
     * OnError.
     */
    public static void CryptFile(Context ctx, OutputStream out, byte[] contentAsBytes, final OnResponseListener<Void> listener) {
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // The literal packet is wrapped in a compressed-data packet using the UNCOMPRESSED
            // algorithm, so the layering is kept while the size does not shrink.
            PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(PGPCompressedData.UNCOMPRESSED);
            OutputStream cos = comData.open(bOut);
            PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
            OutputStream pOut = lData.open(cos, // the compressed output stream
                    PGPLiteralData.BINARY,
                    PGPLiteralData.CONSOLE,  // "filename" to store info
                    contentAsBytes.length,  // length of clear data
                    new Date()  // current time
            );
            pOut.write(contentAsBytes);
            // The literal stream is closed before the compressed one so that the inner packet is
            // complete when the outer one ends.
            pOut.close();
            comData.close();
            byte[] compressedData = bOut.toByteArray();
            final ArmoredOutputStream aOut = new ArmoredOutputStream(out);
            final PGPSecretKey fetchedKey = GPGStorageEngine.GetDefaultEngine(ctx).GetGPGSecretKey();

            // The symmetric cipher is AES-128 with an integrity packet, which DoDecryptFile checks
            // on reading.
            PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_128).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()).setProvider("BC"));

            encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(fetchedKey.getPublicKey()).setProvider("BC"));

            try {
                // The length given must equal the bytes written, which is the whole in-memory
                // compressed packet.
                OutputStream encOut = encGen.open(out, compressedData.length);
                encOut.write(compressedData);
                encOut.close();
                aOut.close();
                out.close();
                listener.OnResponse(null);
            } catch (IOException | PGPException e) {
                listener.OnError(e.getMessage(), e);
            }
        } catch (IOException e) {
            listener.OnError(e.getMessage(), e);
        }

    }

    /**
     * First asks for the current passphrase, through the old-password step, until it opens the
     * ring's master key. Then it asks for a new one, re-encrypts the whole ring and replaces the
     * stored key content, calling onDone once at the end. An IOException from loading the ring is
     * thrown before any prompt.
     */
    public static void ChangePassword(final Context ctx, final FileInterfaceFactory.ChangePasswordGetter passwordGetter, final OnResponseListener<Void> onDone) throws IOException {
        final PGPSecretKeyRing secretKeyring = GPGStorageEngine.GetDefaultEngine(ctx).GetGPGKeyRing();
        PGPSecretKey fetchedKey = secretKeyring.getSecretKey();
        // Because FindPassword tries the empty passphrase first, a key without a passphrase skips
        // the old-password prompt.
        FindPassword(passwordGetter.SetStep(FileInterfaceFactory.ChangePasswordGetter.eStep.eOldPassword), fetchedKey, new OnResponseListener<PGPPrivateKeyAndPass>() {
            @Override
            public void OnResponse(final PGPPrivateKeyAndPass sKey) {
                passwordGetter.SetStep(FileInterfaceFactory.ChangePasswordGetter.eStep.eNewPassword).GetPassword(new FileInterfaceFactory.OnPasswordEnteredListener() {
                    @Override
                    public boolean OnResponse(String newPassword) {
                        // A null new passphrase returns false and does not call onDone.
                        if (newPassword == null) {
                            return false;
                        }
                        try {
                            ArrayList<PGPSecretKeyRing> l = new ArrayList<>();
                            // The re-encrypted ring is written as a one-ring collection, the same
                            // form Generate produces, and stored in place of the previous content.
                            l.add(DoChangePassword(secretKeyring, sKey.fPass, newPassword));
                            ByteArrayOutputStream rawInput = new ByteArrayOutputStream();
                            new PGPSecretKeyRingCollection(l).encode(rawInput);
                            GPGStorageEngine.GetDefaultEngine(ctx).SetGPGKeyContent(new ByteArrayInputStream(rawInput.toByteArray()));
                            onDone.OnResponse(null);
                            return true;
                        } catch (PGPException | IOException e) {
                            OnError(e.getMessage(), e);
                            return false;
                        }
                    }

                    @Override
                    public void OnError(String errMsg, Throwable cause) {
                        onDone.OnError(errMsg, cause);
                    }
                });
            }

            @Override
            public void OnError(String errMsg, Throwable cause) {
                onDone.OnError(errMsg, cause);
            }
        });
    }

    /**
     * Returns the key's first user ID, or its key ID if it has none; on failure it logs and
     * returns "".
     */
    @NonNull
    public static String GetGPGKeyName(Context ctx) {
        final PGPSecretKey key;
        try {
            key = GPGStorageEngine.GetDefaultEngine(ctx).GetGPGSecretKey();
            Iterator<String> ids = key.getUserIDs();
            String keyName;
            if (ids.hasNext()) {
                keyName = ids.next();
            } else {
                // The long key ID is printed in signed decimal, so an ID with its top bit set
                // shows as a negative number.
                keyName = "" + key.getKeyID();
            }
            return keyName;
        } catch (IOException | NoSuchElementException e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return "";
        }

    }

    /**
     * Creates a new RSA key ring for userName and returns its encoded bytes as a one-ring
     * collection, or null after logging a failure.
     */
    public static byte[] Generate(String userName) {
        try {
            final Date akNow = new Date();
            RSAKeyPairGenerator akKeyPairGen = new RSAKeyPairGenerator();
            // Public exponent 0x101 (257), a 2048-bit modulus, and 12 as the certainty for prime
            // testing.
            akKeyPairGen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x101), new SecureRandom(), 2048, 12));
            final PGPKeyPair akMasterKeyPair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, akKeyPairGen.generateKeyPair(), akNow);
            PGPSignatureSubpacketGenerator akSigSubpackets = new PGPSignatureSubpacketGenerator();
            // The self-signature marks the key for encrypting communications and storage only.
            akSigSubpackets.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
            // The secret key is locked under the empty passphrase, so CheckIsPasswordProtected
            // reports false until ChangePassword sets one.
            final PBESecretKeyEncryptor akEncryptorBuilder =
                    new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256)
                            .setProvider("BC")
                            .build("".toCharArray());
            final PGPKeyRingGenerator akKeyRingGenerator = new PGPKeyRingGenerator(
                    PGPSignature.POSITIVE_CERTIFICATION,
                    akMasterKeyPair,
                    userName,
                    new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1),
                    akSigSubpackets.generate(),
                    null,
                    new BcPGPContentSignerBuilder(akMasterKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1),
                    akEncryptorBuilder);

            ArrayList<PGPSecretKeyRing> l = new ArrayList<>();
            l.add(akKeyRingGenerator.generateSecretKeyRing());
            ByteArrayOutputStream rawInput = new ByteArrayOutputStream();
            new PGPSecretKeyRingCollection(l).encode(rawInput);
            return rawInput.toByteArray();
        } catch (IOException | PGPException e) {
            log.log(Level.SEVERE, "Cannot generate new key", e);
            return null;
        }
    }

    /**
     * True when the empty passphrase does not open the stored default key; with no stored key, the
     * lookup throws IOException.
     */
    public static boolean CheckIsPasswordProtected(Context ctx) throws IOException {
        return TryPassword(GPGStorageEngine.GetDefaultEngine(ctx).GetGPGSecretKey(), "") == null;
    }
}
