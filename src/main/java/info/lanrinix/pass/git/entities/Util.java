/*
 * Drops a line's first space-separated word, keeping the rest unchanged.
 */
package info.lanrinix.pass.git.entities;

public class Util {
    public static String RemoveHead(String line) {
        int index = line.indexOf(' ');
        return index >= 0 ? line.substring(index + 1) :  line;
    }
}
