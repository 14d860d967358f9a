/*
 * Holds three fixed string sets, filled once at class load, and returns the same set instances on
 * every getter call.
 */
package richpush.eval;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class StyleSets {
    private static final Set<String> COMPACT_STYLES;
    private static final Set<String> FULL_STYLES;
    private static final Set<String> VENDOR_BLOCKLIST;

    static {
        VENDOR_BLOCKLIST = SetsKt.setOf("VIVO");
        // Every entry here also appears in the full set.
        COMPACT_STYLES = SetsKt.setOf(new String[]{"stylizedBasic","imageBanner","timer","timerWithProgressbar"});
        // A superset of the compact styles, adding two styles: imageCarousel and imageBannerText.
        FULL_STYLES = SetsKt.setOf(new String[]{"stylizedBasic","imageCarousel","imageBanner","imageBannerText","timer","timerWithProgressbar"});
    }

    public static final Set<String> getVendorSet() {
        return VENDOR_BLOCKLIST;
    }

    public static final Set<String> getCompactStyles() {
        return COMPACT_STYLES;
    }

    public static final Set<String> getFullStyles() {
        return FULL_STYLES;
    }
}
