/*
 * Reads and writes one file as a password-encrypted OpenPGP message. Reading runs ReadFile,
 * DecryptFile, then FindPassword, which asks the PasswordGetter for a password and re-prompts
 * while it is rejected. TryPassword opens the first encrypted packet and stores it in fEncrypted,
 * and DecryptFile unwraps the compressed and literal packets, checks integrity and returns the
 * text. Writing uses the password taken from settings at construction instead, and CryptFile wraps
 * the data in uncompressed-compressed and literal packets before AES-128 encryption with an
 * integrity packet.
 */
package info.lanrinix.pass.io;

import android.content.Context;

import info.lanrinix.pass.R;
import info.lanrinix.pass.settings.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPDataValidationException;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBEDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.util.io.Streams;

class PasswordFileInterface implements IFileInterface {
    public static final String PASSWORD_SUFFIX = ".pwd";
    protected final File fFile;
    protected final FileInterfaceFactory.PasswordGetter fPasswordGetter;
    /**
     * Encryption password copied from SettingsManager at construction; an empty array makes
     * WriteFile refuse to write.
     */
    private final char[] fPassword;
    private final String fMethodName;
    /**
     * The encrypted packet last opened by TryPassword, whose integrity DecryptFile checks.
     */
    private PGPPBEEncryptedData fEncrypted;

    PasswordFileInterface(Context context, FileInterfaceFactory.PasswordGetter passwordGetter, File file) {
        fFile = file;
        fPasswordGetter = passwordGetter;
        // Read once here, so later changes to the settings password do not reach this instance.
        fPassword = SettingsManager.GetPassword(context).toCharArray();
        fMethodName = context.getResources().getString(R.string.pref_enc_type_title_password);
    }

    /**
     * Returns false only when the password is rejected through PGPDataValidationException. On
     * success it passes the decrypted stream to resp and returns true; on other I/O or PGP
     * failures it reports through resp.OnError and still returns true, which also ends the prompt
     * loop. The file closes when this method returns, so resp must consume the stream inside
     * OnResponse.
     */
    private boolean TryPassword(String pass, final OnResponseListener<InputStream> resp) {
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(fFile))) {
            JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(in);
            PGPEncryptedDataList enc;
            Object o = pgpF.nextObject();

            //
            // the first object might be a PGP marker packet.
            //
            if (o instanceof PGPEncryptedDataList) {
                enc = (PGPEncryptedDataList) o;
            } else {
                enc = (PGPEncryptedDataList) pgpF.nextObject();
            }

            // Only the first entry of the list is tried. It is stored in fEncrypted before
            // decrypting, so DecryptFile can verify this same packet after reading it.
            PGPPBEEncryptedData pbe = fEncrypted = (PGPPBEEncryptedData) enc.get(0);
            resp.OnResponse(pbe.getDataStream(
                    new JcePBEDataDecryptorFactoryBuilder(
                            new JcaPGPDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build())
                            .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(pass.toCharArray())));
            return true;
        } catch (PGPDataValidationException e) {
            return false;
        } catch (IOException | PGPException e) {
            resp.OnError(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Prompt loop: a null password ends with an "Invalid password" error, and a rejected one
     * requests another password using the same listener and returns false. It returns true once
     * TryPassword has delivered the stream or reported an error.
     */
    private void FindPassword(final OnResponseListener<InputStream> onResponse) {
        FileInterfaceFactory.OnPasswordEnteredListener o = new FileInterfaceFactory.OnPasswordEnteredListener() {

            @Override
            public boolean OnResponse(String pass) {
                if (pass == null) {
                    onResponse.OnError("Invalid password", null);
                    return false;
                }
                if (!TryPassword(pass, onResponse)) {
                    fPasswordGetter.GetPassword(this);
                    return false;
                }
                return true;
            }

            @Override
            public void OnError(String error, Throwable e) {
                onResponse.OnError(error, e);
            }
        };
        fPasswordGetter.SetFile(fFile).GetPassword(o);
    }

    /**
     * The casts assume the layout CryptFile writes: a compressed-data packet that holds a single
     * literal-data packet.
     */
    private void DecryptFile(final OnResponseListener<byte[]> resp) {
        FindPassword(new OnResponseListener<InputStream>() {
            @Override
            public void OnResponse(InputStream stream) {
                try {
                    PGPCompressedData cData = (PGPCompressedData) new JcaPGPObjectFactory(stream).nextObject();
                    PGPLiteralData ld = (PGPLiteralData) new JcaPGPObjectFactory(cData.getDataStream()).nextObject();
                    byte[] clear = Streams.readAll(ld.getInputStream());
                    // Once all is read, the integrity packet tells whether the data was changed.
                    if (fEncrypted.isIntegrityProtected() && !fEncrypted.verify()) {
                        resp.OnError("Integrity check failed", null);
                        return;
                    }
                    resp.OnResponse(clear);
                } catch (IOException | PGPException e) {
                    resp.OnError(e.getMessage(), e);
                }
            }

            @Override
            public void OnError(String error, Throwable e) {
                resp.OnError(error, e);
            }
        });
    }

    /**
     * The full packet chain is built in memory first, because the encrypted stream is opened with
     * a fixed length, bytes.length.
     */
    private void CryptFile(OutputStream out, byte[] data) throws IOException, PGPException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // UNCOMPRESSED still emits a compressed-data packet, so the PGPCompressedData cast on the
        // reading side matches.
        PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator(PGPCompressedData.UNCOMPRESSED);

        OutputStream cos = comData.open(bOut);
        PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();

        OutputStream pOut = lData.open(
                cos, // the compressed output stream
                PGPLiteralData.BINARY,
                PGPLiteralData.CONSOLE,  // "filename" to store
                data.length, // length of clear data
                new Date()  // current time
        );

        pOut.write(data);

        // Closing pOut and then comData finishes the literal and compressed packets, so bOut is
        // complete before toByteArray is called.
        pOut.close();

        comData.close();

        byte[] bytes = bOut.toByteArray();

        OutputStream output = new ArmoredOutputStream(out);

        //
        // this object generates individual encrypted keys.
        //
        PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_128)
                        .setWithIntegrityPacket(true)
                        .setSecureRandom(new SecureRandom()).setProvider(BouncyCastleProvider.PROVIDER_NAME));

        // The session key is protected by a key derived from fPassword, so reading needs the same
        // password.
        JcePBEKeyEncryptionMethodGenerator encP = new JcePBEKeyEncryptionMethodGenerator(fPassword);
        cPk.addMethod(encP.setProvider(BouncyCastleProvider.PROVIDER_NAME));

        OutputStream encryptOut = cPk.open(out, bytes.length);

        encryptOut.write(bytes);

        // encryptOut is closed before the outer streams so that the encrypted packet, including
        // its integrity data, is completely written first.
        encryptOut.close();

        output.close();

        out.close();
    }

    public void ReadFile(final OnResponseListener<String> resp) {
        // Replaces any registered BouncyCastle provider with a fresh instance, since every builder
        // here looks it up by PROVIDER_NAME.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.addProvider(new BouncyCastleProvider());
        // A zero-length file reads as an empty string without asking for a password.
        if (fFile.length() == 0) {
            resp.OnResponse("");
            return;
        }
        try {
            DecryptFile(new OnResponseListener<byte[]>() {
                @Override
                public void OnResponse(byte[] bytes) {
                    resp.OnResponse(CharsetHelper.ByteArrayToString(bytes));
                }

                @Override
                public void OnError(String error, Throwable e) {
                    resp.OnError(error, e);
                }
            });
        } catch (Throwable e) {
            // Also turns runtime exceptions thrown while the decrypt chain starts into an OnError
            // call on the same listener.
            resp.OnError(e.getMessage(), e);
        }
    }

    public void WriteFile(String contents, OnResponseListener<Void> resp) throws IFileInterface.InvalidPasswordException {
        // An empty settings password is reported by throwing an exception, not through resp.
        if (fPassword.length == 0) {
            throw new IFileInterface.InvalidPasswordException("Password not set. Please set password first");
        }
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.addProvider(new BouncyCastleProvider());
        // FileOutputStream truncates fFile before encryption starts, so the old contents are gone
        // even if CryptFile then fails. A failure goes to OnError, and success calls
        // OnResponse(null) only after the stream has closed.
        try (OutputStream out = new FileOutputStream(fFile)) {
            CryptFile(out, CharsetHelper.StringToByteArray(contents));
        } catch (Throwable e) {
            resp.OnError(e.getMessage(), e);
            return;
        }
        resp.OnResponse(null);
    }

    @Override
    public String GetMethodName() {
        return fMethodName;
    }
}
