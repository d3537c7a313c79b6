/*
 * Converts between hex text and raw SHA-1 bytes, and computes git object ids by hashing a
 * packable's type string, data length and data. An empty array, or an empty string from
 * getSha1OfPackable, marks an id that could not be computed.
 */
package info.lanrinix.pass.git;

import android.support.annotation.NonNull;

import info.lanrinix.pass.git.entities.GitObject;
import info.lanrinix.pass.git.entities.GitPackable;
import info.lanrinix.pass.git.entities.GitPackableUtil;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GitSha1 {
    @NonNull
    public static byte[] StringToBytes(@NonNull String sha1) {
        byte[] bytes = new byte[20];
        // Each pair of hex digits becomes one byte, so "0aff" gives 0x0a and 0xff. Input is
        // expected to hold at most 40 digits: an odd last digit is ignored, and shorter input
        // leaves trailing zero bytes.
        for (int item = 0, idx = 0; idx + 1 < sha1.length(); idx += 2, item++) {
            bytes[item] = (byte) Integer.parseInt(sha1.substring(idx, idx + 2), 16);
        }
        return bytes;
    }

    @NonNull
    public static String BytesToString(@NonNull byte[] sha1) {
        StringBuilder sb = new StringBuilder();
        // Adding 0x100 forces three hex digits, so dropping the first one keeps a zero-padded
        // pair: 0x0a gives 266, then "10a", then "0a".
        for (byte b : sha1)
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        return sb.toString();
    }

    @NonNull
    public static byte[] getRawSha1OfFile(final File f) {
        return getRawSha1OfPackable(new GitPackable() {
            @Override
            @NonNull
            public eType GetPackableType() {
                return eType.eType_Blob;
            }

            @Override
            public byte[] GetPack() {
                try {
                    return GitObject.GitBlob.GetFilePack(f);
                } catch (IOException ignored) {
                    // A read failure yields null, which getRawSha1OfPackable turns into an empty
                    // array.
                    return null;
                }
            }
        });
    }

    @NonNull
    public static byte[] getRawSha1OfPackable(final GitPackable pack) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
            byte[] packed_data = pack.GetPack();
            if (packed_data == null) {
                // Pack data unavailable
                return new byte[0];
            }
            // The git object id is the SHA-1 of "<type> <byte count>", a NUL byte, and then the
            // data itself.
            digest.update((GitPackableUtil.GetObjTypeString(pack.GetPackableType()) + " " + packed_data.length).getBytes());
            digest.update(new byte[]{0}); // NUL separator between header and data
            digest.update(packed_data);
            return digest.digest();
        } catch (NoSuchAlgorithmException ignored) {
            // The empty array reports failure; getSha1OfPackable maps it to an empty string.
            return new byte[0];
        }
    }

    public static String getSha1OfPackable(final GitPackable pack) {
        byte[] rawSha1 = getRawSha1OfPackable(pack);
        if (rawSha1.length == 0) {
            return "";
        }

        return BytesToString(rawSha1);
    }
}
