package update;

import java.io.File;
import java.io.IOException;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The install that MainActivity.startInstall starts on the controller's thread: the checked APK
 * (pendingFile, or else the official release's download) goes onto the TV through
 * HomeGuardManager.installPackage; then, as the setup mode asks, it becomes the desktop (DEFAULT)
 * or gets its guard permissions (GUARD, whose report goes to PERMISSION_RESULT). An install
 * failure stays on the install screen (TaskRunner); once the install is verified, the outcome
 * shows on RESULT (UpdateTask kind 6).
 */
public final class InstallTask implements Function0 {
    public final TvSetupController session;
    public final ScreenState before;

    public InstallTask(TvSetupController session, ScreenState before) {
        this.session = session;
        this.before = before;
    }

    @Override
    public final Object invoke() {
        try {
            TvSetupController session = this.session;
            HomeGuardManager guard = session.profile;
            if (guard == null) {
                throw new IOException("请重新连接电视");
            }
            // Progress (download percent, push percent, then the wait for the TV's prompt) goes to
            // showProgress.
            ActionRunner progress = new ActionRunner(1, session, TvSetupController.class, "showProgress", "showProgress(Ljava/lang/String;)V", 0, 0, 17);
            // The APK picked on the phone (UpdateTask's default branch) or the official release's,
            // downloaded and checked before it is installed.
            ReadyApk apk = session.pendingFile != null ? session.pendingFile : download(session, guard.packageReader, progress);
            if (apk == null) {
                throw new IOException("安装包尚未就绪，请重新读取电视配置。");
            }
            Edition edition = apk.app.edition;
            String text;
            try {
                text = guard.installPackage(this.before, apk, progress);
            } finally {
                // A downloaded release is on the TV now or fails; only the picked APK stays for
                // another try.
                if (apk != session.pendingFile) {
                    apk.file.delete();
                }
            }
            Object outcome = text;
            try {
                if (session.mode == SetupMode.GUARD) {
                    session.buildReport(guard, guard.readDeviceState(), edition, true, true);
                    return Unit.INSTANCE;
                }
                if (session.mode == SetupMode.DEFAULT) {
                    outcome = text + "。" + guard.setAsHome(guard.readDeviceState(), edition);
                }
            } catch (Exception e) {
                outcome = new Result.Failure(e);
            }
            ScreenState after;
            try {
                after = guard.readDeviceState();
            } catch (Exception e) {
                after = null;
            }
            session.postToMain(new UpdateTask(session, after, outcome, 6));
            return Unit.INSTANCE;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The chosen edition's APK of the official release, downloaded into tv-install-*.apk and
     * checked against the release and the TV's profile (ApkVerifier.verify, signer pin included);
     * null without a release or profile.
     */
    private static ReadyApk download(TvSetupController session, ApkVerifier reader, ActionRunner progress) throws Exception {
        TvRelease release = session.deviceInfo;
        TvProfile profile = session.selector;
        Edition edition = session.edition;
        ReleaseApk asset = release != null ? release.packages.get(edition) : null;
        if (asset == null || profile == null) {
            return null;
        }
        File file = File.createTempFile("tv-install-", ".apk", session.context.getCacheDir());
        try {
            UpdateFetcher.downloadAsset(asset, file, "请稍后重试。", progress);
            return reader.verify(file, profile, edition, release);
        } catch (Throwable t) {
            file.delete();
            throw t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
