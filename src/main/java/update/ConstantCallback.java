package update;

import app.core.Unit;
import app.functions.Action;
import app.functions.ProgressListener;

/**
 * Calls the listener with the same fixed int every time it runs.
 */
public final class ConstantCallback implements Action {
    public final ProgressListener callback;
    public final int value;

    public ConstantCallback(ProgressListener callback, int value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object execute() {
        Integer constant = value;
        callback.invoke(constant);
        return Unit.INSTANCE;
    }
}
