/*
 * Receives a log event together with message text to report it.
 */
package elnonix;

public interface Reporter {

    void report(final LogEvent logEvent, final String message);
}
