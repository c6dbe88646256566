package update;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The controller's session steps. Kind 0 (main, after every task): the task is over. Kind 1 (main,
 * before a connect): what was read from the old connection goes. Kind 3 (executor, "refresh"): the
 * TV's state is read again and handed to main as kind 2.
 */
public final class SessionTask implements Function0 {
    public final TvSetupController controller;
    public final ScreenState state;
    public final int kind;

    public SessionTask(TvSetupController controller, int kind) {
        this(controller, null, kind);
    }

    public SessionTask(TvSetupController controller, ScreenState state, int kind) {
        this.controller = controller;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        TvSetupController controller = this.controller;
        switch (this.kind) {
            case 0:
                controller.progressText = null;
                break;
            case 1:
                controller.clearSession();
                controller.state = null;
                controller.report = null;
                controller.recommendation = null;
                break;
            case 2:
                controller.state = this.state;
                break;
            default:
                HomeGuardManager profile = controller.profile;
                if (profile == null) {
                    throw sneakyThrow(new IOException("请重新连接电视"));
                }
                ScreenState state;
                try {
                    state = profile.readDeviceState();
                } catch (Exception e) {
                    throw sneakyThrow(e);
                }
                controller.postToMain(new SessionTask(controller, state, 2));
                break;
        }
        return Unit.INSTANCE;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
