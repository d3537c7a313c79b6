/*
 * Reads and writes one file as OpenPGP-encrypted text, using the key held by GPGStorageEngine's
 * default storage. ReadFile hands the file to GPGUtil.DecryptFile, which may ask for a passphrase
 * through the password getter, then turns the clear bytes into a String. WriteFile turns the
 * String into bytes and has GPGUtil.CryptFile encrypt them into the file. Results come back
 * through listener callbacks, which may fire only after the user enters a passphrase.
 * GetMethodName builds a label that shows the key state.
 */
package info.lanrinix.pass.io.pgp;

import android.content.Context;
import android.content.res.Resources;

import info.lanrinix.pass.R;
import info.lanrinix.pass.io.CharsetHelper;
import info.lanrinix.pass.io.FileInterfaceFactory;
import info.lanrinix.pass.io.IFileInterface;
import info.lanrinix.pass.io.OnResponseListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPGFileInterface implements IFileInterface {
    private final File fFile;
    private final Context fContext;
    private final FileInterfaceFactory.PasswordGetter fPasswordGetter;

    public GPGFileInterface(Context context, FileInterfaceFactory.PasswordGetter passwordGetter, File file) {
        fFile = file;
        fPasswordGetter = passwordGetter;
        fContext = context;
    }

    @Override
    public void ReadFile(final OnResponseListener<String> resp) {
        // An empty file reads as an empty string, with no key check and no passphrase prompt.
        if (fFile.length() == 0) {
            resp.OnResponse("");
            return;
        }
        try {
            if (!GPGStorageEngine.GetDefaultEngine(fContext).HasGPGKey()) {
                throw new FileNotFoundException("GPG key not set");
            }
            // SetFile's return value is used as the getter, so the file is bound to the getter
            // before any prompt.
            GPGUtil.DecryptFile(fContext, fPasswordGetter.SetFile(fFile), fFile, new OnResponseListener<byte[]>() {
                @Override
                public void OnResponse(byte[] result) {
                    resp.OnResponse(CharsetHelper.ByteArrayToString(result));
                }

                @Override
                public void OnError(String errMsg, Throwable cause) {
                    resp.OnError(errMsg, cause);
                }
            });
        } catch (Throwable e) {
            // Catches what fails before the callback chain starts, such as a missing key, an
            // unreadable file or a failed key lookup.
            resp.OnError(e.getMessage(), e);
        }
    }

    @Override
    public void WriteFile(String content, final OnResponseListener<Void> listener) {
        try {
            final GPGStorageEngine.IGPGStorage gpgStorage = GPGStorageEngine.GetDefaultEngine(fContext);
            // The key is checked before the FileOutputStream is opened, because opening it empties
            // the file.
            if (!gpgStorage.HasGPGKey()) {
                throw new FileNotFoundException("GPG key not set");
            }
            GPGUtil.CryptFile(fContext, new FileOutputStream(fFile), CharsetHelper.StringToByteArray(content), listener);
        } catch (Throwable e) {
            listener.OnError(e.getMessage(), e);
        }
    }

    @Override
    public String GetMethodName() {
        String keyState;
        Resources res = fContext.getResources();
        if (GPGStorageEngine.GetDefaultEngine(fContext).HasGPGKey()) {
            try {
                // An IOException from the key lookup puts its message in the label instead of a
                // state string.
                keyState = res.getString(GPGUtil.CheckIsPasswordProtected(fContext) ? R.string.protected_key : R.string.unprotected_key_short);
            } catch (IOException e) {
                keyState = e.getMessage();
            }
        } else {
            keyState = res.getString(R.string.unset_gpg_key);
        }
        return res.getString(R.string.pref_enc_type_title_gpg) + " (" + keyState + ")";
    }
}
