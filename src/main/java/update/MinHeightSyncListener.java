/*
 * Keeps a linear layout's minimum height equal to the height of the view this listener observes,
 * updating it after each layout pass.
 */
package update;

import android.view.View;
import android.widget.LinearLayout;

public final class MinHeightSyncListener implements View.OnLayoutChangeListener {
    public final LinearLayout layout;

    public MinHeightSyncListener(LinearLayout linearLayout) {
        this.layout = linearLayout;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        LinearLayout linearLayout = this.layout;
        // The check skips setMinimumHeight when nothing changed, because that call requests
        // another layout.
        if (linearLayout.getMinimumHeight() != v.getHeight()) {
            linearLayout.setMinimumHeight(v.getHeight());
        }
    }
}
