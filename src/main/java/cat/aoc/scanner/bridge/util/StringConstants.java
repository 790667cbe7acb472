package cat.aoc.scanner.bridge.util;

/**
 * Result strings that report whether an operation succeeded or failed.
 */
public class StringConstants {

    /**
     * Result string when the operation is successful
     */
    public static final String SUCCESS = "success";

    /**
     * Result string when operation fails
     */
    public static final String FAILURE = "failure";
}
