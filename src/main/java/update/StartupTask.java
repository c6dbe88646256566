package update;

import java.io.File;

/**
 * The controller's first job on its executor: install files copied from the phone
 * ("tv-install-*.apk" in the cache) that are older than a day are deleted.
 */
public final class StartupTask implements Runnable {
    public final TvSetupController controller;

    /** kind 0 is the only kind. */
    public StartupTask(TvSetupController controller, int kind) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        File[] stale = this.controller.context.getCacheDir().listFiles(new StaleInstallFilter());
        if (stale != null) {
            for (File file : stale) {
                file.delete();
            }
        }
    }
}
