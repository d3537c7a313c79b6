/*
 * Static file helpers for recursive deletion, reading streams and text files, copying streams,
 * trimming short extensions, and moving files into or out of the hidden state used as a trash.
 */
package info.lanrinix.pass.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class.getName());

    /**
     * Deletes children depth-first before the directory itself, since File.delete refuses a
     * non-empty directory.
     */
    public static void rmdir(File f) {
        if (!f.isDirectory()) {
            f.delete();
        } else {
            for (File c: f.listFiles()) rmdir(c);
            f.delete();
        }
    }

    public static byte[] ReadAllStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        pipe(inputStream, result);
        return result.toByteArray();
    }

    /**
     * Lines are joined with \n and no trailing newline, so a file ending in a newline reads the
     * same as one without.
     */
    public static String ReadAllFile(File file) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;
        StringBuilder result = new StringBuilder();

        while ((line = br.readLine()) != null) {
            if (result.length() > 0) result.append("\n");
            result.append(line);
        }
        br.close();
        return result.toString();
    }

    /**
     * Copies in 1 KiB chunks until read returns no bytes; the output stream is left open.
     */
    public static void pipe(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        do {
            bytesRead = inputStream.read(buffer, 0, buffer.length);
            if (bytesRead > 0) outputStream.write(buffer, 0, bytesRead);
        } while (bytesRead > 0);
    }

    public static String TrimExtension(String path) {
        // Trim a short extension (up to 4 characters after the dot)
        int end = path.lastIndexOf('.');
        // The dot must lie within the last five characters: "file.txt" (length 8) has its dot at
        // 4, which is at least 3, and gives "file", while "notes.backup" (length 12) keeps its
        // name because its dot at 5 is below 7; with no dot, -1 never passes.
        if (end >= Math.max(path.length() - 5, 0)) return path.substring(0, end);
        return path;
    }

    /**
     * Trashing a visible file renames it to its hidden path, while a file already hidden is
     * deleted for good. Failures are only logged.
     */
    public static void TrashFile(File origin) {
        if (PathUtils.IsHidden(origin.getAbsolutePath())) {
            if (!origin.delete()) log.severe("Cannot remove file " + origin.getAbsolutePath());
        } else {
            String newPath = PathUtils.HiddenPath(origin.getAbsolutePath());
            if (!origin.renameTo(new File(newPath))) {
                log.severe("Cannot rename file " + origin.getAbsolutePath() + " to " + newPath);
            }
        }
    }

    /**
     * Only hidden files are renamed back; a visible file is left alone.
     */
    public static void RestoreFile(File origin) {
        if (PathUtils.IsHidden(origin.getAbsolutePath())) {
            String newPath = PathUtils.UnHiddenPath(origin.getAbsolutePath());
            if (!origin.renameTo(new File(newPath))) {
                log.severe("Cannot rename file " + origin.getAbsolutePath() + " to " + newPath);
            }
        }
    }
}
