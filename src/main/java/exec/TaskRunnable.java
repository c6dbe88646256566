package exec;

import android.os.Build;

import kotlin.Unit;

import update.AssistantRelease;
import update.FailureCallback;
import update.UpdateChecker;
import update.UpdateManager;
import update.UpdateState;

/**
 * Background job run on an executor. Kind 2 (the only one) is UpdateManager's check for a newer
 * assistant release; both outcomes go back to the main thread through postToMain.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        UpdateManager manager = (UpdateManager) this.target;
        try {
            AssistantRelease release = UpdateChecker.INSTANCE.fetchLatestUpdate();
            // The page looks for these texts: "官方尚未发布…" (null: every source answered 404),
            // "发现新版本…" (offers the update) and "已是最新版本。" (also for a release that is not
            // newer, whatever its minSdk).
            manager.postToMain(() -> {
                manager.info = release;
                manager.state = UpdateState.IDLE;
                manager.statusMessage = release == null ? "官方尚未发布手机助手更新。"
                        : manager.isUpdateAvailable() ? "发现新版本 " + release.name
                        : release.code > 18L && release.minSdk > Build.VERSION.SDK_INT ? "新版本 " + release.name + " 需要更高的 Android 版本。"
                        : "已是最新版本。";
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            // An interrupt from shutdownNow lands here too; the manager is then pending and drops it.
            manager.postToMain(new FailureCallback(manager, e, 0));
        }
    }
}
