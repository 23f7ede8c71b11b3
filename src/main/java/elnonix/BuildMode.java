/*
 * Defines two build modes, SPLIT and ALL, and caches their entries.
 */
package elnonix;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BuildMode {
    SPLIT,
    ALL;

    private static final EnumEntries<BuildMode> ENTRIES = EnumEntriesKt.enumEntries(values());
}
