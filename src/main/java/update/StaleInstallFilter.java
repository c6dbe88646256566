package update;

import java.io.File;
import java.io.FileFilter;

import kotlin.jvm.internal.Intrinsics;

public final class StaleInstallFilter implements FileFilter {
    // Accepts install files last modified more than a day ago
    @Override
    public final boolean accept(File file) {
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        // 86,400,000 ms = 24 × 60 × 60 × 1000. Names without the prefix are rejected at any age. A
        // lastModified of 0, which File returns when the time is unavailable, counts as stale.
        return name.startsWith("tv-install-") && file.lastModified() < System.currentTimeMillis() - 86400000L;
    }
}
