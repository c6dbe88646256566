/*
 * Wraps a Kotlin no-argument function as a dialog cancel listener, so cancelling the dialog runs
 * the stored callback and ignores the dialog argument.
 */
package update;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final Function0 callback;

    public CancelListener(Function0 action) {
        this.callback = action;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.callback.invoke();
    }
}
