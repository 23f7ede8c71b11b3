/*
 * Starts a trace span for a set of names and returns its handle.
 */
package elnonix;

import java.util.Set;

public interface Tracer {

    Span begin(Set<String> names);
}
