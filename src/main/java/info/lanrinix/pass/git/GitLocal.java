/*
 * Keeps a path-to-hash map that is loaded from a text file holding one "hash path" pair per line.
 * Callers can look up, set, list and remove the stored hash for a path. The file is read once in
 * the constructor, and nothing reaches disk until Write rewrites a file from the whole map.
 */
package info.lanrinix.pass.git;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GitLocal {
    private static final Logger log = Logger.getLogger(GitLocal.class.getName());

    /**
     * Keys are paths and values are hashes, the reverse of the order in which they appear on a
     * file line.
     */
    private final Map<String, String> cache;

    public GitLocal(File cacheFile) {
        cache = new HashMap<>();

        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(cacheFile));
        } catch (FileNotFoundException e) {
            // A missing file leaves the cache empty rather than failing.
            return;
        }

        String line;
        try (reader) {
            while ((line = reader.readLine()) != null) {
                int space_pos = line.indexOf(' ');
                // The split is at the first space, so "ab12 dir/my file" maps "dir/my file" to
                // "ab12". Lines without a space are skipped, and a repeated path keeps the hash
                // from its last line.
                if (space_pos > -1)
                    cache.put(line.substring(space_pos + 1), line.substring(0, space_pos));
            }
        } catch (IOException e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Falls back to defaultHash when the path has no entry.
     */
    public String GetHash(String path, String defaultHash) {
        String hash = cache.get(path);
        return hash == null ? defaultHash : hash;
    }

    public void SetHash(String key, String hash) {
        cache.put(key, hash);
    }

    /**
     * This is the map's key-set view, not a copy, so later changes to the cache show through it.
     */
    public Set<String> FileNames() {
        return cache.keySet();
    }

    public GitLocal remove(String key) {
        cache.remove(key);
        return this;
    }

    /**
     * Writes each entry back in the same "hash path" form the constructor reads, replacing the
     * file's contents.
     */
    public void Write(File cacheFile) {
        try {
            //noinspection ResultOfMethodCallIgnored
            cacheFile.createNewFile();
            try (FileWriter writer = new FileWriter(cacheFile)) {
                for (Map.Entry<String, String> entry : cache.entrySet()) {
                    writer.write(entry.getValue() + " " + entry.getKey() + "\n");
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Whether a hash is kept for the path.
     */
    public boolean HasHash(String path) {
        return cache.containsKey(path);
    }

}
