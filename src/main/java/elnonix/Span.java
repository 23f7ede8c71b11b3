/*
 * Handle for an open trace span; calling end finishes it.
 */
package elnonix;

public interface Span {
    void end();
}
