package cat.aoc.scanner.bridge.util;

/**
 * Codificació Base64 estàndard (alfabet amb '+' i '/', amb farciment).
 */
public class Base64 {

    /**
     * Standard Base64, not the URL-safe alphabet, hence the name.
     */
    public static String encodeUrlUnsafe(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        // Throws IllegalArgumentException on text outside the standard alphabet, such as the
        // URL-safe '-' and '_'.
        return java.util.Base64.getDecoder().decode(data);
    }
}
