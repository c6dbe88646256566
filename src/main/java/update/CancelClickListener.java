package update;

import android.view.View;

/**
 * Runs the stored callback when the view is clicked.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final O.a_2 callback;

    public CancelClickListener(O.a_2 action) {
        this.callback = action;
    }

    @Override
    public final void onClick(View view) {
        this.callback.a();
    }
}
