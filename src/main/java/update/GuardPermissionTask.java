/*
 * Deferred action with two paths: it starts an install for a serial, or, when there is no serial,
 * launches a guard-permission ConnectTask on the activity's current setup session. The enable flag
 * chooses between granting and revoking, and it also picks the progress text.
 */
package update;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function0;

public final class GuardPermissionTask implements Function0 {
    public final String serial;
    public final MainActivity activity;
    public final boolean enable;

    public GuardPermissionTask(String serial, MainActivity activity, boolean enable) {
        this.serial = serial;
        this.activity = activity;
        this.enable = enable;
    }

    @Override
    public final Object invoke() {
        String serial = this.serial;
        MainActivity mainActivityFacade = this.activity;
        // A serial takes priority, so the permission flow is skipped and only the install starts.
        if (serial != null) {
            mainActivityFacade.startInstall(serial);
        } else {
            TvSetupController upd = mainActivityFacade.session;
            if (upd != null) {
                ScreenState state = upd.state;
                // If the session has no captured screen state, nothing is started and the task
                // simply returns.
                if (state != null) {
                    Edition edition = upd.edition;
                    boolean enable = this.enable;
                    upd.startTask(enable ? "正在配置守护权限" : "正在解除守护权限", new ConnectTask(upd, state, edition, enable, true));
                }
            } else {
                P.f_2.g("session");
                // A missing session is not tolerated: if the preceding call returns, throw null
                // raises a NullPointerException.
                throw null;
            }
        }
        return F.e_2.c;
    }
}
