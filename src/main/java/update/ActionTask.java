package update;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Publishes a failed task on the main thread: the message and the stage whose failure sheet the
 * screen shows next. hint: the connection is gone, so the state is dropped as well (StatusUpdate 1).
 */
public final class ActionTask implements Function0 {
    public final boolean hint;
    public final TvSetupController controller;
    public final String message;
    public final FailureStage stage;

    public ActionTask(boolean hint, TvSetupController controller, String message, FailureStage stage) {
        this.hint = hint;
        this.controller = controller;
        this.message = message;
        this.stage = stage;
    }

    @Override
    public final Object invoke() {
        new StatusUpdate(this.controller, this.message, this.hint ? 1 : 0).invoke();
        this.controller.queued = this.stage;
        return Unit.INSTANCE;
    }
}
