/*
 * Wraps a Kotlin no-argument function as a view click listener, so each click runs the stored
 * callback and ignores the clicked view.
 */
package update;

import android.view.View;
import kotlin.jvm.functions.Function0;

public final class CancelClickListener implements View.OnClickListener {
    public final Function0 callback;

    public CancelClickListener(Function0 action) {
        this.callback = action;
    }

    @Override
    public final void onClick(View view) {
        this.callback.invoke();
    }
}
