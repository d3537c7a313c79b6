/*
 * Holds one process-wide IGPGStorage and builds it lazily on first use. The Context passed on that
 * first call is the one it keeps, and later calls ignore their argument. IGPGStorage is the
 * storage contract the GPG code uses: key presence, import, export, removal and parsed key
 * lookups.
 */
package info.lanrinix.pass.io.pgp;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class GPGStorageEngine {
    /**
     * Volatile, so a thread that reads a non-null value also sees the object fully built.
     */
    private static volatile IGPGStorage fDefaultEngine = null;

    public interface IGPGStorage {
        boolean HasGPGKey();
        boolean SetGPGKeyContent(InputStream inputStream);
        void ExportGPGKeyContent(OutputStream outputStream) throws IOException;
        @NonNull
        PGPSecretKeyRing GetGPGKeyRing() throws IOException;
        @NonNull
        PGPSecretKey GetGPGSecretKey() throws IOException;
        @NonNull
        PGPSecretKey GetGPGSecretKey(long keyID) throws IOException;
        void RemoveGpgKey();
    }

    public static IGPGStorage GetDefaultEngine(Context ctx) {
        if (fDefaultEngine == null) {
            synchronized (GPGStorageEngine.class) {
                // Checked again: another thread may have built it while this one waited.
                if (fDefaultEngine == null)
                    fDefaultEngine = new UberGPGStorage(ctx);
            }
        }
        return fDefaultEngine;
    }
}
