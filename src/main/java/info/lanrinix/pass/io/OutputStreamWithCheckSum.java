/*
 * Writes bytes to a wrapped stream while keeping a running SHA-1 over them, and can append that
 * 20-byte digest after the data. Write calls return this, so they can be chained.
 */
package info.lanrinix.pass.io;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutputStreamWithCheckSum {
    private static final Logger log = Logger.getLogger(OutputStreamWithCheckSum.class.getName());
    private final OutputStream fOutput;
    private MessageDigest fDigest;

    public OutputStreamWithCheckSum(OutputStream wrapped) {
        fOutput = wrapped;
        try {
            // A missing SHA1 algorithm is logged and rethrown unchecked, so an instance never
            // exists without a digest.
            fDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public OutputStreamWithCheckSum write(byte[] data) throws IOException {
        fDigest.update(data);
        fOutput.write(data);
        return this;
    }

    public OutputStreamWithCheckSum write(String data) throws IOException {
        return write(CharsetHelper.StringToByteArray(data));
    }

    /**
     * digest() also resets the digest, so bytes written afterwards start a new checksum; e.g.
     * write(new byte[]{1,2}) then writeSha1 emits 2 bytes followed by 20.
     */
    public OutputStreamWithCheckSum writeSha1() throws IOException {
        fOutput.write(fDigest.digest());
        return this;
    }
}
