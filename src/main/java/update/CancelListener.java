package update;

import android.content.DialogInterface;

/**
 * Runs the stored callback when the dialog is cancelled, like the click listener.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final O.a_2 callback;

    public CancelListener(O.a_2 action) {
        this.callback = action;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.callback.a();
    }
}
