/*
 * Builds run identifiers by prefixing "run-" to the current epoch milliseconds.
 */
package elnonix;

public final class RunId {

    public static final String newRunId() {
        return "run-" + System.currentTimeMillis();
    }
}
