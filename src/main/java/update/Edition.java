package update;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The TV app's editions. Each is its own package; variant is the name part of its release asset
 * and the value of its "app.cytebex.update.variant" meta-data. GUARD has no desktop of its own: it
 * keeps the TV's desktop and guards it through its accessibility service.
 */
public enum Edition {
    STANDARD("app.cytebex.tv", "标准版", "standard", "app.orchard.tv.HomeActivity"),
    GUARD("app.cytebex.tv.guard", "守护版", "guard", null),
    LITE("app.cytebex.tv.lite", "Lite", "lite", "app.orchard.tv.HomeActivity");

    // Several callers name the entries and the package names differently; each name is kept.
    public static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final EnumEntries all = ENTRIES;
    public static final EnumEntries editions = ENTRIES;
    public static final Set<String> knownPackages = new LinkedHashSet<String>(Arrays.asList(STANDARD.packageName, GUARD.packageName, LITE.packageName));
    public static final Set<String> packageNames = knownPackages;
    /** Kotlin's companion object, which ApkVerifier touches before reading packageNames. */
    public static final Object Companion = new Object();

    public final String packageName;
    public final String label;
    public final String variant;
    /** The accessibility service's class, the same in every edition. */
    public final String accessibilityService = "app.orchard.tv.guard.HomeGuardService";
    final String homeActivity;

    Edition(String packageName, String label, String variant, String homeActivity) {
        this.packageName = packageName;
        this.label = label;
        this.variant = variant;
        this.homeActivity = homeActivity;
    }

    /** The desktop activity as "package/class"; null for GUARD. */
    public final String homeComponent() {
        return this.homeActivity == null ? null : this.packageName + "/" + this.homeActivity;
    }

    /** The accessibility service as enabled_accessibility_services lists it. */
    public final String componentName() {
        return this.packageName + "/" + this.accessibilityService;
    }

    public final String serviceName() {
        return componentName();
    }

    public final String component() {
        return componentName();
    }
}
