/*
 * Below API 30, the bar icons are made light by clearing the light status and navigation flags
 * from the decor view's system UI visibility bits.
 */
package compat;

import android.view.View;
import android.view.Window;

import app.security.SystemBarsController;

/** Below API 30 the bar icon colours are system UI visibility flags on the decor view. */
public final class SystemBarsControllerLegacy extends SystemBarsController {

    public SystemBarsControllerLegacy(Window window) {
        super(window);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void applyStatusBars() {
        View decor = window.getDecorView();
        // Reads the current flags and masks out only this bit, so other visibility flags already
        // set on the decor view survive.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void applyNavigationBars() {
        View decor = window.getDecorView();
        // The same read, mask and write as for the status bar, for the navigation bar bit.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
