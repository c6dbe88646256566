/*
 * Adapts a one-argument callback into a no-argument function that always passes it the same boxed
 * integer fixed at construction.
 */
package update;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ConstantCallback implements Function0 {
    public final Function1 callback;
    public final int value;

    public ConstantCallback(Function1 callback, int value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        Integer constant = value;
        callback.invoke(constant);
        return Unit.INSTANCE;
    }
}
