/*
 * Checks that StaleInstallFilter accepts a file only when its name starts with tv-install- and its
 * modification time lies more than a day back.
 */
package update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public final class StaleInstallFilterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, long ageMillis) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[]{1});
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMillis));
        return file;
    }

    @Test
    public void onlyInstallFilesOlderThanADayAreStale() throws Exception {
        StaleInstallFilter filter = new StaleInstallFilter();
        // 25 h is 90,000,000 ms, past the one-day mark; 23 h stays under it; the identify- file is
        // as old but has the wrong prefix.
        assertTrue(filter.accept(file("tv-install-old.apk", 25L * 3600_000L)));
        assertFalse(filter.accept(file("tv-install-new.apk", 23L * 3600_000L)));
        assertFalse(filter.accept(file("identify-old.apk", 25L * 3600_000L)));
    }
}
