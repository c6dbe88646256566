/*
 * On dismissal, clears the owner's current-dialog reference only if it still points at this
 * dialog, so a newer dialog shown meanwhile stays tracked.
 */
package update;

import android.app.Dialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ThemedActivity owner;
    public final Dialog dialog;

    public DialogDismissListener(ThemedActivity owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (owner.dialog == this.dialog) {
            owner.dialog = null;
        }
    }
}
