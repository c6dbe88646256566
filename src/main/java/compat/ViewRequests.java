/*
 * Asks the framework for a fresh insets pass, which reaches listeners set by ViewListeners.attach.
 */
package compat;

import android.view.View;

/** Stands for androidx's ViewCompat.requestApplyInsets. */
public final class ViewRequests {
    private ViewRequests() {
    }

    public static void send(View view) {
        view.requestApplyInsets();
    }
}
