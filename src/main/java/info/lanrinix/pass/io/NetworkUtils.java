/*
 * Runs HTTP GET and POST requests on AsyncTask background threads and hands the body or an error
 * to an OnResponseListener, so listener methods run off the UI thread. DownloaderTask opens the
 * URL in doInBackground, passes the connection through the GetInputFilter hook, reads everything
 * and then calls the ManageResponse hook. Its subclasses override those hooks to inflate the body
 * and strip a header, or wrap the listener to turn the bytes into a String. PostTask sets headers
 * and basic authorization, lets the caller write the body through a callback, then reads the reply
 * in chunks. Each public static method builds and starts one task.
 */
package info.lanrinix.pass.io;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

import org.bouncycastle.util.io.Streams;

public class NetworkUtils {

    private static final Logger log = Logger.getLogger(NetworkUtils.class.getName());

    /**
     * GET task. fResp must be set before execute, by the three-argument constructor or by
     * SetResultHandler, because both the success path and the error path call it.
     */
    static class DownloaderTask extends AsyncTask<Void, Void, Integer> {
        private final URL fUrl;
        private final NetworkConfig fConfig;
        private OnResponseListener<byte[]> fResp;

        DownloaderTask(URL url, NetworkConfig config, OnResponseListener<byte[]> resp) {
            super();
            fUrl = url;
            fResp = resp;
            fConfig = config;
        }

        /**
         * Leaves fResp unset so that a subclass can install a wrapping listener through
         * SetResultHandler after calling super().
         */
        DownloaderTask(URL url, NetworkConfig config) {
            super();
            fUrl = url;
            fConfig = config;
        }

        void SetResultHandler(OnResponseListener<byte[]> resp) {
            fResp = resp;
        }

        /**
         * Hook that returns the raw response stream; subclasses override it to add decoding layers
         * on top.
         */
        protected InputStream GetInputFilter(URLConnection con) throws IOException {
            return con.getInputStream();
        }

        protected void ManageResponse(byte[] data) {
            fResp.OnResponse(data);
        }

        /**
         * Always returns 0; the outcome travels only through fResp. Any IOException from
         * connecting, filtering or reading is logged and reported as "SimpleName: message".
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                log.log(Level.INFO, "fetching " + fUrl.toString());
                URLConnection myConnection = fUrl.openConnection();
                if (fConfig.HasAuthentication()) {
                    // Authenticator.setDefault replaces the JVM-wide default, so these credentials
                    // answer authentication challenges from any later connection in the process,
                    // not only this one.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(fConfig.GetUser(), fConfig.GetPassword().toCharArray());
                        }
                    });
                }
                byte[] bytes;
                // try-with-resources closes the stream, wrapped or not, before ManageResponse
                // runs; the whole body is held in memory.
                try (InputStream filter = GetInputFilter(myConnection)) {
                    bytes = FileUtils.ReadAllStream(filter);
                }
                ManageResponse(bytes);
            } catch (IOException e) {
                log.log(Level.WARNING, e.getMessage(), e);
                fResp.OnError(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
            return 0;
        }
    }

    /**
     * Adapts a String listener: the bytes are converted with CharsetHelper.ByteArrayToString, and
     * errors are forwarded unchanged.
     */
    static class StringDownloaderTask extends DownloaderTask {
        private final OnResponseListener<String> onResp;

        StringDownloaderTask(URL url, NetworkConfig config, final OnResponseListener<String> onResp) {
            super(url, config);
            SetResultHandler(new OnResponseListener<byte[]>() {
                @Override
                public void OnResponse(byte[] resp) {
                    onResp.OnResponse(CharsetHelper.ByteArrayToString(resp));
                }

                @Override
                public void OnError(String e, Throwable ex) {
                    onResp.OnError(e, ex);
                }
            });
            this.onResp = onResp;
        }
    }

    /**
     * Expects a zlib-format body, the default for InflaterInputStream, inflates it while reading,
     * and hands on only the part after the first NUL byte.
     */
    static class DownloaderWithInflaterTask extends DownloaderTask {
        DownloaderWithInflaterTask(URL url, NetworkConfig config, OnResponseListener<byte[]> resp) {
            super(url, config, resp);
        }

        @Override
        protected InputStream GetInputFilter(URLConnection con) throws IOException {
            return new InflaterInputStream(super.GetInputFilter(con));
        }

        @Override
        protected void ManageResponse(byte[] data) {
            // drop everything up to and including the first NUL byte, if any
            int pos = 0;
            // E.g. inflated {0x61,0x62,0x00,0x63,0x64}: pos stops at 2, so the body length is
            // 5-2-1=2 and the body holds {0x63,0x64}. With no NUL, pos reaches data.length and the
            // data pass through whole; an empty array also takes that branch.
            while (pos < data.length && data[pos] != 0) {
                pos++;
            }
            if (pos != data.length) {
                byte[] body = new byte[data.length - pos - 1];
                System.arraycopy(data, pos + 1, body, 0, data.length - pos - 1);
                super.ManageResponse(body);
            } else {
                super.ManageResponse(data);
            }
        }
    }

    /**
     * POST task. fHeaders must be non-null because it is iterated unconditionally. onReadyWrite
     * must write the whole request body to the stream it is given before it returns, since the
     * response is read right afterwards.
     */
    static class PostTask extends AsyncTask<Void, Void, Integer> {
        private final URL fUrl;
        private final OnResponseListener<byte[]> fResp;
        private final NetworkConfig fConfig;
        private final OnResponseListener<OutputStream> fOnReadyWrite;
        private final Map<String, String> fHeaders;

        PostTask(URL url, NetworkConfig config, Map<String, String> headers, OnResponseListener<byte[]> resp, OnResponseListener<OutputStream> onReadyWrite) {
            super();
            fUrl = url;
            fResp = resp;
            fConfig = config;
            fOnReadyWrite = onReadyWrite;
            fHeaders = headers;
        }

        /**
         * On failure it logs a message built from the URL and the first value of the first header
         * list, or a fallback naming the URL. It then rethrows the original exception unchanged.
         */
        protected InputStream GetInputFilter(URLConnection con) throws IOException {
            try {
                return con.getInputStream();
            } catch (Throwable e) {
                Map<String, List<String>> headerFields = con.getHeaderFields();
                String errorMsg = null;
                if (!headerFields.values().isEmpty()) {
                    List<String> errorList = headerFields.values().iterator().next();
                    if (!errorList.isEmpty()) {
                        errorMsg = con.getURL().toString() + ": " + errorList.iterator().next();
                    }
                }
                if (errorMsg == null) {
                    errorMsg = "Tried to reach " + con.getURL().toString();
                }
                log.log(Level.SEVERE, errorMsg, e);
                throw e;
            }
        }

        protected void ManageResponse(byte[] data) {
            fResp.OnResponse(data);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                log.log(Level.INFO, "fetching " + fUrl.toString());
                HttpURLConnection myConnection = (HttpURLConnection) fUrl.openConnection();
                myConnection.setRequestMethod("POST");
                myConnection.setDoOutput(true);
                for (Map.Entry<String, String> entry : fHeaders.entrySet()) {
                    myConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                if (fConfig.HasAuthentication()) {
                    // Credentials are sent pre-emptively as user:password in Base64 without line
                    // breaks; e.g. user "a" and password "b" give "YTpi".
                    myConnection.setRequestProperty("Authorization",
                            "basic " + Base64.encodeToString((fConfig.GetUser() + ":" + fConfig.GetPassword()).getBytes(), Base64.NO_WRAP));
                }
                // getOutputStream connects the request; the callback writes the body into it, and
                // reading the input stream below then completes the exchange.
                fOnReadyWrite.OnResponse(myConnection.getOutputStream());
                List<byte[]> chunks = new ArrayList<>();
                // Reads in 1024-byte chunks, each filled whole unless the stream ends, so it stops at
                // end of stream. Each chunk gets a fresh array, so the list keeps all of them.
                int i = 1024, totalLength = 0, read;
                byte[] chunk = new byte[i];
                try (InputStream filter = GetInputFilter(myConnection)) {
                    while ((read = Streams.readFully(filter, chunk)) > 0) {
                        chunks.add(chunk);
                        chunk = new byte[i];
                        totalLength += read;
                        // E.g. a 2500-byte reply gives reads of 1024, 1024 and 452, and the short
                        // last read breaks the loop with totalLength 2500. A reply of exactly 2048
                        // bytes instead ends when the third read returns 0.
                        if (read < i) {
                            break;
                        }
                    }
                }
                if (totalLength >= 0) {
                    byte[] data = new byte[totalLength];
                    i = 0;
                    // Chunk k is copied into data at offset k*1024, skipping positions at or past
                    // totalLength, which are the unused tail of the last chunk. In the 2500-byte
                    // example the third chunk contributes only its first 452 bytes.
                    for (byte[] arr : chunks) {
                        for (int j = 0; j < arr.length; j++) {
                            if (i * 1024 + j < data.length) {
                                data[i * 1024 + j] = arr[j];
                            } else {
                                break;
                            }
                        }
                        i++;
                    }
                    ManageResponse(data);
                } else {
                    ManageResponse(new byte[0]);
                }
            } catch (IOException e) {
                log.log(Level.WARNING, e.getMessage(), e);
                fResp.OnError(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
            return 0;
        }
    }

    /**
     * execute returns at once; the inflated body minus its header reaches resp later, from the
     * background thread.
     */
    public static void protoInflateGet(URL url, NetworkConfig config, OnResponseListener<byte[]> resp) {
        new DownloaderWithInflaterTask(url, config, resp).execute();
    }

    /**
     * headers must not be null; the body is written through onReadyWrite, and the raw reply bytes
     * go to resp.
     */
    public static void ProtoPost(URL url, Map<String, String> headers, NetworkConfig config, OnResponseListener<byte[]> resp, OnResponseListener<OutputStream> onReadyWrite) {
        new PostTask(url, config, headers, resp, onReadyWrite).execute();
    }

    /**
     * The body reaches resp as a String through StringDownloaderTask.
     */
    public static void protoGet(URL url, NetworkConfig config, OnResponseListener<String> resp) {
        new StringDownloaderTask(url, config, resp).execute();
    }

    /**
     * Credential source. GetUser and GetPassword are read only when HasAuthentication returns
     * true.
     */
    public interface NetworkConfig {
        String GetUser();

        String GetPassword();

        boolean HasAuthentication();
    }
}
