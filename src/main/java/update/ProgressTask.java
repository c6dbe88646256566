package update;

import adb.AdbStream;
import android.app.Dialog;
import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


/**
 * Small jobs chosen by kind, each reading first and second as its own types. invoke() runs the
 * actions (kinds 3, 7, 9, 10, 11, 14, 15); invoke(x) fills a sheet body (2, 8), reports upload
 * progress (12) or pulls a file (13).
 */
public final class ProgressTask implements Function0, Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public ProgressTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 3: {
                // A row of the "选择管理版别" sheet: that identity's edition is managed from now on.
                MainActivity activity = (MainActivity) this.first;
                activity.dismissDialog();
                TvSetupController session = activity.session;
                session.setEdition(((ApkIdentity) this.second).edition);
                activity.updateUi();
                break;
            }
            case 7: {
                // "打开电视设置" for one guard item: TvSetupTask kind 5 opens the page on the TV, off
                // the main thread. Without a read TV state there is nothing to check it against.
                TvSetupController session = ((MainActivity) this.first).session;
                if (session.state != null) {
                    session.startTask("正在打开电视设置", new TvSetupTask(session, session.state, session.edition, this.second, 5));
                }
                break;
            }
            case 9: {
                // A sheet button: the sheet closes before its action runs.
                ((Dialog) this.first).dismiss();
                ((SheetAction) this.second).perform.invoke();
                break;
            }
            case 10: {
                // Paired: the TV accepts this phone now, and the next step is connecting to it.
                TvSetupController session = (TvSetupController) this.first;
                session.lastDevice = (Endpoint) this.second;
                session.currentScreen = WizardStep.CONNECT;
                break;
            }
            case 11: {
                // An APK from the phone passed every check and waits for the user to install it.
                TvSetupController session = (TvSetupController) this.first;
                session.pendingFile = (ReadyApk) this.second;
                session.ready = true;
                break;
            }
            case 14: {
                // The download passed its checks; the page then offers the system installer.
                UpdateManager manager = (UpdateManager) this.first;
                manager.apkFile = (File) this.second;
                manager.state = UpdateState.READY;
                manager.statusMessage = "安装包已核对，可以安装新版本。";
                break;
            }
            default: {
                // 15: a download progress text; the page reads its "NN%".
                UpdateManager manager = (UpdateManager) this.first;
                manager.statusMessage = (String) this.second;
                break;
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object arg) {
        switch (this.kind) {
            case 12: {
                // Percent of the APK pushed to the TV, reported through the controller's progress
                // callback.
                Function1 progress = (Function1) this.first;
                progress.invoke("正在向电视传送 CyteBex " + ((Edition) this.second).label + " · " + arg + "%");
                break;
            }
            case 13: {
                // The sync stream of HomeGuardManager.identifyPackage: the TV's APK at first is
                // copied into the file second.
                try {
                    ConnectionConfig.pull((AdbStream) arg, (String) this.first, (File) this.second);
                } catch (IOException e) {
                    // Passed on unwrapped, so the caller sees the IOException itself.
                    throw ProgressTask.<RuntimeException>sneakyThrow(e);
                }
                break;
            }
            default: {
                // 2: the release notes of the assistant update; 8: the text of showMessage.
                ThemedActivity activity = (ThemedActivity) this.first;
                ThemedActivity.addWithTopMargin(activity, (LinearLayout) arg, ThemedActivity.makeTextViewDefault(activity, (String) this.second, 13.5f, activity.C_SUBTEXT, 8), 0, 0, 14);
                break;
            }
        }
        return Unit.INSTANCE;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
