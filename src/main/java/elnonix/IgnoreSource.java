package elnonix;

import java.util.List;

/** The lists of a mutation-ignore.json as read. */
public record IgnoreSource(List<String> ids, List<String> lines, List<String> sites) {
}
