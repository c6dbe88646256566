/*
 * Handles an install request for one APK on a TV device. In GUARD mode it calls startInstall at
 * once. In every other mode it opens a confirmation dialog whose title depends on the mode. The
 * dialog has a cancel button and a confirm button that runs a GuardPermissionTask for the device.
 * Its body is built by ApkInstallSheet from the same device, edition, URL, mode and APK.
 */
package update;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.collections.CollectionsKt;

// Confirms an install; guard mode starts it without asking.
public final class InstallConfirmAction implements Function0 {
    public final MainActivity activity;
    public final Edition edition;
    public final SetupMode mode;
    public final ApkIdentity source;
    /**
     * Screen state of the target TV. Only its model is read, and it must be non-null outside GUARD
     * mode because the dialog subtitle is built from it.
     */
    public final ScreenState session;
    public final String url;
    public final String deviceId;

    public InstallConfirmAction(SetupMode setupMode, MainActivity mainActivity, String deviceId, String url, ApkIdentity apkIdentity, ScreenState screenState, Edition channel) {
        this.mode = setupMode;
        this.activity = mainActivity;
        this.deviceId = deviceId;
        this.url = url;
        this.source = apkIdentity;
        this.session = screenState;
        this.edition = channel;
    }

    @Override
    public final Object invoke() {
        final MainActivity mainActivity = this.activity;
        final SetupMode mode = this.mode;
        final String deviceId = this.deviceId;
        final String url = this.url;
        final ApkIdentity source = this.source;
        if (mode == SetupMode.GUARD) {
            mainActivity.startInstall(true, deviceId, url, source);
        } else {
            final Edition edition = this.edition;
            String s;
            // DEFAULT asks to install and become the default desktop. Other modes name the edition
            // label; for example, label Pro gives "安装 CyteBex Pro？".
            if (mode == SetupMode.DEFAULT) {
                s = "安装并设为默认桌面？";
            } else {
                s = "安装 CyteBex " + edition.label + "？";
            }
            String subtitle = this.session.model.concat(" · 电视端安装");
            final SheetAction sheetAction = new SheetAction(4, null, "取消");
            String s2 = "安装并配置";
            // ONLY mode relabels the confirm button as a plain install confirmation. Other modes
            // keep the install-and-configure label.
            if (mode == SetupMode.ONLY) {
                s2 = "确认安装";
            }
            // Confirming installs this version: GuardPermissionTask with a version calls startInstall.
            SheetAction sheetAction2 = new SheetAction(2, new GuardPermissionTask(deviceId, mainActivity, true), s2);
            ThemedActivity.showDialogDefault(mainActivity, s, subtitle, 2130968587, null, CollectionsKt.listOf(new SheetAction[] { sheetAction, sheetAction2 }), new ApkInstallSheet(mainActivity, deviceId, edition, url, mode, source), 40);
        }
        return F.e_2.c;
    }
}
