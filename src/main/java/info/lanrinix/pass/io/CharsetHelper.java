/*
 * Converts between strings and bytes as UTF-8, falling back to the platform default charset and
 * logging if UTF-8 is reported unsupported. The two methods mirror each other, so bytes from
 * StringToByteArray decode back with ByteArrayToString.
 */
package info.lanrinix.pass.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.logging.Logger;

public class CharsetHelper {

    private static final Logger log = Logger.getLogger(CharsetHelper.class.getName());

    /**
     * Every Java platform must support UTF-8, so the fallback branches are not expected to run.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    public static String ByteArrayToString(byte[] bArray) {
        try {
            return new String(bArray, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            log.severe("Unsupported charset " + DEFAULT_CHARSET);
            //noinspection CharsetObjectCanBeUsed
            return new String(bArray, Charset.defaultCharset());
        }
    }

    public static byte[] StringToByteArray(String str) {
        try {
            return str.getBytes(DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            log.severe("Unsupported charset " + DEFAULT_CHARSET);
            //noinspection CharsetObjectCanBeUsed
            return str.getBytes(Charset.defaultCharset());
        }
    }
}
