/*
 * Builds a random password by concatenating the character groups the parameters ask for into one
 * alphabet. It then draws each of the requested number of characters uniformly from that alphabet,
 * using one SecureRandom shared by all calls.
 */
package info.lanrinix.pass.generator;

import java.security.SecureRandom;

public class PasswordGenerator {
    private static final SecureRandom random = new SecureRandom();

    private static String generateAlphabet(PasswordGeneratorParams params) {
        StringBuilder alphabet = new StringBuilder();
        if (params.hasSpecialChar()) {
            alphabet.append("&~#'{\"([-|`_\\^@)]=}+%*$?,.;/:/");
        }
        if (params.hasLetters()) {
            alphabet.append("abcdefghijklmnopqrstuvwxyz");
        }
        if (params.hasCapitalize()) {
            alphabet.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        // Digits are also added when no other group was chosen, so the alphabet is never empty and
        // generate always has a valid index to draw.
        if (params.hasNumbers() || alphabet.length() == 0) {
            alphabet.append("0123456789");
        }
        return alphabet.toString();
    }

    /**
     * nextInt throws for a bound of zero or below, so such a bound returns index 0 instead.
     */
    private static int rand(int maximum) {
        if (maximum <= 0) {
            return 0;
        }
        return random.nextInt(maximum);
    }

    public static String generate(PasswordGeneratorParams params) {
        String alphabet = generateAlphabet(params);

        StringBuilder pass = new StringBuilder();
        // A length of zero or below skips the loop and gives an empty string.
        for (int i = 0; i < params.length(); i++) {
            pass.append(alphabet.charAt(rand(alphabet.length())));
        }
        return pass.toString();
    }

    public interface PasswordGeneratorParams {
        boolean hasNumbers();

        boolean hasLetters();

        boolean hasCapitalize();

        boolean hasSpecialChar();

        int length();
    }
}
