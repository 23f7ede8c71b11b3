/*
 * Maps each deployment target to the platforms it covers and a lowercase label: ANDROID and IOS
 * cover one platform each, and BOTH covers both. Callers should test isMultiPlatform before
 * calling getSinglePlatform, which succeeds only for the two single-platform targets.
 */
package elnonix;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DeployTarget {
    ANDROID(CollectionsKt.listOf(Platform.ANDROID), "android"),
    IOS(CollectionsKt.listOf(Platform.IOS), "ios"),
    BOTH(CollectionsKt.listOf(new Platform[]{Platform.ANDROID, Platform.IOS}), "both");

    private final List<Platform> platforms;
    private final String label;
    private static final EnumEntries<DeployTarget> ENTRIES = EnumEntriesKt.enumEntries(values());

    private DeployTarget(List<? extends Platform> list, String label) {
        // The wildcard-typed list is cast and kept as the same object.
        this.platforms = (List<Platform>) list;
        this.label = label;
    }

    public final List<Platform> getPlatforms() {
        return this.platforms;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isMultiPlatform() {
        return this.platforms.size() > 1;
    }

    // Throws unless the target covers exactly one platform.
    public final Platform getSinglePlatform() {
        // Calling this on BOTH throws because it holds two platforms.
        return CollectionsKt.single(this.platforms);
    }

    public static EnumEntries<DeployTarget> getEntries() {
        return ENTRIES;
    }
}
